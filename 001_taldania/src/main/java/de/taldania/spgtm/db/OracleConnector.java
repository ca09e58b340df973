/*
 * Opens an Oracle connection through a lazily created thin-driver data source, then sets the
 * session's current schema. Database name, user, password and schema are mandatory, and the server
 * is set only when non-empty. If an LDAP context and a first LDAP host and port are all given, an
 * explicit LDAP URL is set on the data source, with an optional second LDAP entry appended.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.exception.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

public class OracleConnector implements DBConnector {
	OracleDataSource ods;
	
	private static String getMandatoryString(Properties properties, String name)
			throws InitializationException {
			String s = properties.getProperty(name);
			if (s == null) {
				throw new InitializationException("missing property: " + name);
			}
			return s;
		}

	@Override
	public Connection getConnection(Properties properties) throws SQLException, InitializationException {

		if (ods == null) {
			ods = new OracleDataSource();
		}
		ods.setDriverType("thin");
		String dbname = getMandatoryString(properties, "db-name");
		String server = properties.getProperty("db-server");
		String sPort = properties.getProperty("db-port");
		ods.setDatabaseName(dbname);
		if ((server != null) && (!"".equals(server))) {
			ods.setServerName(server);
		}
		int port;
		try {
			// A missing db-port gives null here, which parseInt rejects with
			// NumberFormatException, so it surfaces as the "must be numeric" error too.
			port = Integer.parseInt(sPort);
		} catch (NumberFormatException ex) {
			throw new InitializationException("property db-port must be numeric", ex);
		}
		ods.setPortNumber(port);
		ods.setUser(getMandatoryString(properties, "db-user"));
		ods.setPassword(getMandatoryString(properties, "db-pwd"));
		String schema = getMandatoryString(properties, "db-schema");

		String ldap1 = (String) properties.get("db-ldap1");
		String ldapPort1 = (String) properties.get("db-ldapport1");
		String ldapCtx = (String) properties.get("db-ldapctx");
		if ((ldapCtx != null) && (!"".equals(ldapCtx))) {
			if ((ldap1 != null) && (!"".equals(ldap1)) && (ldapPort1 != null) && (!"".equals(ldapPort1))) {
				String connectionString = "jdbc:oracle:thin:@ldap://";
				connectionString = connectionString + ldap1 + ":" + ldapPort1 + "/" + dbname + "," + ldapCtx;
				String ldap2 = (String) properties.get("db-ldap2");
				String ldapPort2 = (String) properties.get("db-ldapport2");
				// The second entry is checked only for null, not for empty strings as the first
				// one is.
				if ((ldap2 != null) && (ldapPort2 != null)) {
					connectionString = connectionString + " ldap://" + ldap2 + ":" + ldapPort2 + "/" + dbname + ","
							+ ldapCtx;
				}
				ods.setURL(connectionString);
			}
		}
		Connection con = ods.getConnection();
		Statement stmt = null;
		try {
			stmt = con.createStatement();

			stmt.execute("ALTER SESSION SET CURRENT_SCHEMA = " + schema);
			stmt.close();
		} catch (SQLException e) {
			// without its schema the connection is of no use
			if (stmt != null) {
				stmt.close();
			}
			con.close();
			throw e;
		}
		return con;
	}
}
