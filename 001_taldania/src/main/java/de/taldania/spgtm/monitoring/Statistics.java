/*
 * Keeps running totals per transaction name and per class in two TreeMaps, creating each entry on
 * first use under that map's own lock. Callers report a dequeue with its queue time and a
 * termination with its start time; both update the transaction's and the class's entries. Readers
 * get copies of the values so they can iterate without holding the locks, and getTopTrx ranks
 * transactions by executed count.
 */
package de.taldania.spgtm.monitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Statistics
{

	private final Map<String, TrxStatistics> trxStatistics;
	private final Map<Short, ClassStatistics> classStatistics;

	Statistics()
	{
		trxStatistics = new TreeMap<String, TrxStatistics>();
		classStatistics = new TreeMap<Short, ClassStatistics>();
	}

	long trxTerminated(String trx, short imsClass, long trxStartTimeNano)
	{
		// Start and end both come from System.nanoTime, and dividing by 1,000,000 gives
		// milliseconds; e.g. 1,250,000,000 minus 1,000,000,000 yields 250.
		long duration = (System.nanoTime() - trxStartTimeNano) / 1000000;
		getTrxStatistics(trx).addExecutiontime(duration);
		getClassStatistics(imsClass).addExecutiontime(duration);
		return duration;
	}

	void trxDequeued(String trx, short imsClass, long trxQueueTimeNano)
	{
		// Queue time is passed on in nanoseconds; ClassStatistics converts its total when read.
		getTrxStatistics(trx).addWaitingTime(trxQueueTimeNano);
		getClassStatistics(imsClass).addWaitingTime(trxQueueTimeNano);
	}

	private TrxStatistics getTrxStatistics(String name)
	{
		synchronized (trxStatistics)
		{
			TrxStatistics t = trxStatistics.get(name);
			if (t == null)
			{
				t = new TrxStatistics(name);
				trxStatistics.put(name, t);
			}
			return t;
		}
	}

	private ClassStatistics getClassStatistics(short imsClass)
	{
		synchronized (classStatistics)
		{
			ClassStatistics ct = classStatistics.get(imsClass);
			if (ct == null)
			{
				ct = new ClassStatistics(imsClass);
				classStatistics.put(imsClass, ct);
			}
			return ct;
		}
	}

	List<TrxStatistics> getTrxStatistics()
	{
		synchronized (trxStatistics)
		{
			return new ArrayList<TrxStatistics>(trxStatistics.values());
		}
	}

	List<ClassStatistics> getClassStatistics()
	{
		synchronized (classStatistics)
		{
			return new ArrayList<ClassStatistics>(classStatistics.values());
		}
	}

	List<TrxStatistics> getTopTrx(int n)
	{
		List<TrxStatistics> l = getTrxStatistics();
		Collections.sort(l, new Comparator<TrxStatistics>()
		{

			@Override
			public int compare(TrxStatistics o1, TrxStatistics o2)
			{
				// Reversed operands sort the most executed transaction first.
				return o2.getExecuted() - o1.getExecuted();
			}
		});
		if(l.size()>n)
			return l.subList(0, n);
		return l;
	}

	void trxAborted(String trx)
	{
		TrxStatistics stat = getTrxStatistics(trx);
		stat.incAborted();
	}

}
