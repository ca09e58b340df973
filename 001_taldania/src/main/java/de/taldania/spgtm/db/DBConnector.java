/*
 * Contract for building a JDBC connection from configuration properties; implementations raise
 * InitializationException for missing or invalid keys.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.exception.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface DBConnector {
	
	Connection getConnection(Properties properties) throws SQLException, InitializationException;
}
