/*
 * Runs parameterised SQL on the shared connection from ConfigurationHandler: select feeds every
 * result row to a callback, and modify returns the update count. Both retry once after
 * re-initialising the database when the first attempt fails with a connection-class SQL state; any
 * other error, or a failure of the retry, propagates.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.exception.InitializationException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Query {

	/**
	 * Arguments are bound in order to placeholders 1 to n via setObject; statement and result set
	 * are closed, but the connection itself is left open.
	 */
	private static void selectInternal(String stmt, ThrowableConsumer<ResultSet,SQLException> func, Object[] args)
			throws SQLException {
		try (PreparedStatement ps = ConfigurationHandler.getInstance().getConnection().prepareStatement(stmt)) {
			for (int i = 0; i < args.length; ++i) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					func.accept(rs);
				}
			}
		}
	}

	public static void select(String stmt, ThrowableConsumer<ResultSet,SQLException> func, Object ...args)
			throws SQLException, InitializationException {
		try {
			selectInternal(stmt,func,args);
		}catch (SQLException ex) {
			// SQL state class 08 (connection exception): reconnect and retry once
			if (ex.getSQLState() == null || !ex.getSQLState().startsWith("08")) {
				throw ex;
			}
			// The retry runs the whole query again, so rows already handed to func before the
			// failure are delivered a second time.
			ConfigurationHandler.getInstance().initDB();
			selectInternal(stmt, func, args);
		}
	}

	private static int modifyInternal(String stmt, Object[] args) throws SQLException {
		try (PreparedStatement ps = ConfigurationHandler.getInstance().getConnection()
				.prepareStatement(stmt)) {
			for (int i = 0; i < args.length; ++i) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	public static int modify(String stmt, Object ...args)
			throws InitializationException, SQLException {
		try {
			return modifyInternal(stmt,args);
		}catch (SQLException ex) {
			// SQL state class 08 (connection exception): reconnect and retry once
			if (ex.getSQLState() == null || !ex.getSQLState().startsWith("08")) {
				throw ex;
			}
			ConfigurationHandler.getInstance().initDB();
			return modifyInternal(stmt, args);
		}
	}
}
