/*
 * Caches the stagetable rows in a map keyed by the upper-cased transaction name, giving
 * case-insensitive lookup of program, SPA size and class. init builds the single instance and
 * loads it, and getInstance calls init on first use if it has not run. insertEntry, updateEntry
 * and deleteEntry write only to the database and leave the map as loaded, while loadEntry reads a
 * fresh list without touching the map.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.exception.InitializationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StageTable {

	private static StageTable instance;
	private static Logger logger;
	private Map<String, StageTableEntry> transactions;

	private StageTable() {
		transactions = new HashMap<>();
	}
	
	private static Logger getLogger() {
		if (logger==null)
		{
			logger = Logger.getLogger(ConfigurationHandler.class.getName());
		}
		return logger;  
	}

	public static StageTable getInstance() {
		if (instance == null) {
			getLogger().log(Level.WARNING,"StageTable nicht initializiert");
			try {
				StageTable.init();
			} catch (InitializationException e) {
				getLogger().log(Level.SEVERE, "StageTable Initialisierung fehlerhaft.", e);
			}
		}
		return instance;
	}

	public static void init() throws InitializationException {
		// The instance is assigned before loading, so if load fails, getInstance still returns it
		// holding the rows read up to the error.
		instance = new StageTable();
		try {
			instance.load();
		} catch (SQLException ex) {
			throw new InitializationException("can't load stage table",ex);
		}
	}
	
	private void load() throws SQLException, InitializationException {
		Query.select("select transaction, program, spasize, class from stagetable",rs -> {
			// Names that differ only in case share a key, and the row read last replaces the
			// earlier one; the entry keeps the name in its stored case.
			StageTableEntry entry = transactions.put(rs.getString(1).toUpperCase(),
					new StageTableEntry(
							rs.getString(1),
							rs.getString(2),
							rs.getShort(3),
							rs.getShort(4)));
		});

	}

	public int insertEntry(StageTableEntry entry) throws SQLException, InitializationException {
		return Query.modify("insert into stagetable (program, transaction, SPASIZE, CLASS) values(?,?,?,?)", entry.getProgramName(), entry.getTrxName(), entry.getSpaSize(), entry.getKlasse());

	}

	public int updateEntry(StageTableEntry entry) throws SQLException, InitializationException {
		return Query.modify("update stagetable set program=?, spasize=?, class=? where transaction=?",  entry.getProgramName(), entry.getSpaSize(), entry.getKlasse(), entry.getTrxName());
	}

	public int deleteEntry(StageTableEntry selectedStageTableEntry) throws SQLException, InitializationException {
		return Query.modify("delete from stagetable where transaction = ?", selectedStageTableEntry.getTrxName());
	}

	/**
	 * A null name returns null instead of failing on toUpperCase.
	 */
	public StageTableEntry getStageTableEntry(String transaction) {
		if (transaction == null) {
			return null;
		}
		return transactions.get(transaction.toUpperCase()); 
	}

	public String getProgramName(String transaction) {
		StageTableEntry ste = getStageTableEntry(transaction);
		return ste == null ? null : ste.getProgramName();
	}

	/**
	 * An unknown transaction gives 0 here and in getKlasse, so it cannot be told apart from a
	 * stored 0.
	 */
	public short getSpaSize(String transaction) {
		StageTableEntry ste = getStageTableEntry(transaction);
		return ste == null ? 0 : ste.getSpaSize();
	}

	public int getKlasse(String transaction) {
		StageTableEntry ste = getStageTableEntry(transaction);
		return ste == null ? 0 : ste.getKlasse();
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<StageTableEntry> getAllTransactions() {
		return this.transactions.values();
	}
	
	/**
	 * Unlike the map, this list keeps names that differ only in case as separate entries.
	 */
	public Collection<StageTableEntry> loadEntry() throws SQLException, InitializationException {
		List<StageTableEntry> trans = new ArrayList<>();
		Query.select("select transaction, program, spasize, class from stagetable",rs -> {
			trans.add(new StageTableEntry(rs.getString(1),rs.getString(2),rs.getShort(3), rs.getShort(4)));
		});
		return trans;
	}
}
