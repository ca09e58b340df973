/*
 * Keeps a byte block per terminal and transaction in spatable. getSpa returns the stored block or
 * builds a fresh 16384-byte one. insertSpa reads the transaction name from bytes 6 to 13 of the
 * block and inserts or updates that row, or deletes all the terminal's rows when the name is
 * blank. deleteSpa removes all rows of a terminal.
 */
package de.taldania.spgtm.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpaTable {

	private static final String EIGHT_BLANKS = "        ";
	private static Logger LOG = Logger.getLogger(SpaTable.class.getPackage().getName());

	public static byte[] getSpa(Connection connection, String terminal, String transaction, short spaLen)
			throws SQLException {
		byte[] res;
		LOG.log(Level.INFO, "called with terminal (" + terminal + ") transaction (" + transaction + ") spaLen (" + spaLen + ")");
		// Closing the statement closes its result set too.
		try (PreparedStatement ps = connection
				.prepareStatement("select spa from spatable where terminal=? and transaction=?")) {
			ps.setString(1, terminal);
			// Pads or cuts the name to exactly eight characters, e.g. "ABC" becomes "ABC" plus
			// five blanks, matching the key that insertSpa extracts.
			transaction = transaction.concat(EIGHT_BLANKS).substring(0, 8);
			ps.setString(2, transaction);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				byte[] newSpa = new byte[16384];
				LOG.log(Level.INFO, "no result - create new SPA");
				// The length is stored big-endian in the first two bytes: spaLen 300 gives 0x01
				// and 0x2C, while bytes 2 to 5 stay zero.
				newSpa[0] = (byte)((spaLen >> 8) & 0xFF);
				newSpa[1] = (byte)(spaLen & 0xFF);
				for (int i = 0; i < 8; ++i) {
					newSpa[6 + i] = (i < transaction.length()) ? transaction.getBytes()[i] : 0x20;
				}
				res = newSpa;
			} else {
				res = rs.getBytes(1);
			}
		}
		return res;
	}

	public static void insertSpa(Connection connection, String terminal, byte[] spa)
			throws SQLException {
		// The block must be at least 14 bytes long; the eight bytes are decoded with the platform
		// default charset.
		String trx = new String(spa,6,8);
		if (trx.equals(EIGHT_BLANKS)) {
			try (PreparedStatement pi = connection.prepareStatement("delete from spatable where terminal=?")) {
				pi.setString(1, terminal);
				pi.executeUpdate();
			}
			return;
		}
		boolean exists;
		try (PreparedStatement ps = connection
				.prepareStatement("select spa from spatable where terminal=? and transaction=?")) {
			ps.setString(1, terminal);
			ps.setString(2, trx);
			ResultSet rs = ps.executeQuery();
			// exists is true when any row matches; only the first row is looked at.
			exists = rs.next();
		}
		if (!exists) {
			try (PreparedStatement pi = connection.prepareStatement("insert into spatable (terminal, transaction, spa) values (?, ?, ?)")) {
				pi.setString(1, terminal);
				pi.setString(2, trx);
				pi.setBytes(3, spa);
				pi.executeUpdate();
			}
		}
		else {
			try (PreparedStatement pu = connection.prepareStatement("update spatable set spa=? where terminal=? and transaction=?")) {
				pu.setBytes(1,spa);
				pu.setString(2,terminal);
				pu.setString(3,trx);
				pu.executeUpdate();
			}
		}
}
	public static void deleteSpa(Connection connection, String terminal)
			throws SQLException {
			try (PreparedStatement pi = connection.prepareStatement("delete from spatable where terminal=?")) {
				pi.setString(1, terminal);
				pi.executeUpdate();
			}
}
}
