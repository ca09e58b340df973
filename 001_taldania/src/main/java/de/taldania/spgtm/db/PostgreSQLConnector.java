/*
 * Opens a PostgreSQL connection via DriverManager, passing user, password and currentSchema as
 * driver properties and building the URL from server, port and database name. Each of these six
 * keys is mandatory, and a missing one raises InitializationException.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.exception.InitializationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class PostgreSQLConnector implements DBConnector {

	@Override
	public Connection getConnection(Properties properties) throws SQLException, InitializationException{
		
		Properties pgsql_props = new Properties();

		pgsql_props.setProperty("user" ,getMandatoryString(properties,"db-user"));
		pgsql_props.setProperty("password",getMandatoryString(properties,"db-pwd"));
		pgsql_props.setProperty("currentSchema", getMandatoryString(properties,"db-schema"));

		String url = "jdbc:postgresql://"+getMandatoryString(properties,"db-server")+":"+getMandatoryString(properties,"db-port")+"/"+getMandatoryString(properties,"db-name");

		return DriverManager.getConnection(url, pgsql_props);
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
