/*
 * Holds one fixed history sample: a time of day with the total and busy transaction counts taken
 * at that moment.
 */
package de.taldania.spgtm.monitoring;

import java.text.DateFormat;
import java.util.Date;

public class TrxData {
	private String time;
	private int trxall, trxbusy;
	
	public TrxData(Date time, int trxall, int trxbusy) {
		// Only the time of day is kept, formatted in the default locale's medium style.
		this.time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(time);
		this.trxall = trxall;
		this.trxbusy = trxbusy;
	}

    public TrxData(String time, int trxall, int trxbusy) {
        this.time = time;
        this.trxall = trxall;
        this.trxbusy = trxbusy;
    }

    public String getTime() {
		return time;
	}

	public int getTrxall() {
		return trxall;
	}

	public int getTrxbusy() {
		return trxbusy;
	}


}
