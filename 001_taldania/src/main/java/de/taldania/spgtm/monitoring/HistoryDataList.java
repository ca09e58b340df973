/*
 * Bounded history of transaction data whose version counter rises on each add; getHistoryData
 * rebuilds its cached snapshot only when that counter has moved.
 */
package de.taldania.spgtm.monitoring;

import java.util.LinkedList;

class HistoryDataList extends LinkedList<TrxData>
{
	private static final long serialVersionUID = 1L;
	private int version;
	private final static int MAX_SIZE = 100;
	private HistoryData hData;

	@Override
	public synchronized boolean add(TrxData hd)
	{
		this.version++;
		// Zero is skipped after wrapping, leaving it to the never-added state.
		if (this.version == 0)
			this.version++;
		// Trimming happens before the add, so the list holds up to MAX_SIZE + 1 entries.
		if (size() > MAX_SIZE)
			removeFirst();
		return super.add(hd);
	}

	public synchronized HistoryData getHistoryData()
	{
		if (hData == null || hData.getVersion() != version)
		{
			hData = new HistoryData(this, version);
		}
		return hData;
	}

	public int getVersion()
	{
		return version;
	}

}
