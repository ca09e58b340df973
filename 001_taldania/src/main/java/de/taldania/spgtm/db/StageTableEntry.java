/*
 * Holds one stagetable row: transaction name, program name, SPA size and class. clone builds a new
 * entry from the four fields, and update copies all four from another entry into this one,
 * overwriting the transaction name as well.
 */
package de.taldania.spgtm.db;

public class StageTableEntry implements Cloneable {
	private String trxName;
	private String programName;
	private short spaSize;
	private short klasse;

	/**
	 * Leaves both names null and both numbers 0.
	 */
	public StageTableEntry() {
		
	}

	public StageTableEntry(String trx, String prog, short size, short klasse) {
		this.trxName = trx;
		this.programName = prog;
		this.klasse = klasse;
		this.spaSize = size;
	}

	@Override
	public StageTableEntry clone() {
		return new StageTableEntry(this.trxName,this.programName,this.spaSize, this.klasse);
	}

	public void update(StageTableEntry entry) {
		trxName = entry.trxName;
		programName = entry.programName;
		spaSize = entry.spaSize;
		klasse = entry.klasse;
	}

	public String getTrxName() {
		return trxName;
	}
	public void setTrxName(String trxName) {
		this.trxName = trxName;
	}
	public String getProgramName() {
		return programName;
	}
	public void setProgramName(String programName) {
		this.programName = programName;
	}
	public short getSpaSize() {
		return spaSize;
	}
	public void setSpaSize(short spaSize) {
		this.spaSize = spaSize;
	}

	public short getKlasse() {
		return klasse;
	}

	public void setKlasse(short klasse) {
		this.klasse = klasse;
	}


}
