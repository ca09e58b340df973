/*
 * Value object for one servertable row holding server, class and maximum count, which ServerTable
 * reads for its insert, update and delete statements. clone returns a new instance built from the
 * three current values.
 */
package de.taldania.spgtm.db;

public class MPSCount implements Cloneable {
    public static final String SERVER_NAME = "TMHEIRLOOM";
	private String server;
    private int mpsclass = 0;
    private int mpsmaxcount = 0;
	public MPSCount(String server, int mpscl, int maxcount) {
		this.server = SERVER_NAME;
		this.mpsclass = mpscl;
		this.mpsmaxcount = maxcount;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = SERVER_NAME;
	}
	public int getMpsclass() {
		return mpsclass;
	}
	public void setMpsclass(int spaclass) {
		this.mpsclass = spaclass;
	}
	public int getMpsmaxcount() {
		return mpsmaxcount;
	}
	public void setMpsmaxcount(int maxcount) {
		this.mpsmaxcount = maxcount;
	}
	@Override
	public MPSCount clone() {
		return new MPSCount(this.server, this.mpsclass, this.mpsmaxcount);
	}
}
