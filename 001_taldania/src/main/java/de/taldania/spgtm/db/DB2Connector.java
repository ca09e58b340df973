/*
 * Opens a DB2 connection through one data source held per instance. Before each connect it fills
 * in the type 4 driver, database, server, port, user, password and schema from mandatory
 * properties. A missing key, or a port that is not an integer, raises InitializationException
 * before any connection attempt.
 */
package de.taldania.spgtm.db;

import com.ibm.db2.jcc.DB2SimpleDataSource;

import de.taldania.spgtm.exception.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class DB2Connector implements DBConnector {
	private DB2SimpleDataSource dataSource = new DB2SimpleDataSource();
	@Override
	public Connection getConnection(
			Properties properties) throws SQLException, InitializationException {
			// The settings are written anew on each call, so a later call with other properties
			// overrides the earlier ones on the shared data source.
			dataSource.setDriverType(4);
			dataSource.setDatabaseName(getMandatoryString(properties, "db-name"));
			dataSource.setServerName(getMandatoryString(properties, "db-server"));
			String sPort = getMandatoryString(properties, "db-port");
			int port;
			try {
				port = Integer.parseInt(sPort);
			} catch (NumberFormatException ex) {
				throw new InitializationException("property db-port must be numeric", ex);
			}
			dataSource.setPortNumber(port);
			dataSource.setUser(getMandatoryString(properties, "db-user"));
			dataSource.setPassword(getMandatoryString(properties, "db-pwd"));
			dataSource.setCurrentSchema(getMandatoryString(properties, "db-schema"));
		return dataSource.getConnection();
	}
	private static String getMandatoryString(Properties properties, String name)
			throws InitializationException {
		String s = properties.getProperty(name);
		if (s == null) {
			throw new InitializationException("missing property: " + name);
		}
		return s;
	}
}
