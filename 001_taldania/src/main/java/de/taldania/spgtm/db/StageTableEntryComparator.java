/*
 * Orders stage table entries by transaction name ignoring case, e.g. "abc" before "ABD".
 */
package de.taldania.spgtm.db;

import java.util.Comparator;

public class StageTableEntryComparator implements Comparator<StageTableEntry> {
	@Override
	public int compare(StageTableEntry o1, StageTableEntry o2) {
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getTrxName(), o2.getTrxName());
	}
}
