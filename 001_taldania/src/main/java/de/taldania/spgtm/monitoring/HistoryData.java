/*
 * Copy of transaction data tagged with the source list's version, which HistoryDataList compares
 * to decide whether its cached copy is current.
 */
package de.taldania.spgtm.monitoring;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryData extends ArrayList<TrxData>
{
	private static final long serialVersionUID = 1L;
	private int version;

	public HistoryData(Collection<TrxData> data, int version)
	{
		super(data);
		this.version = version;
	}

	public int getVersion()
	{
		return version;
	}

}
