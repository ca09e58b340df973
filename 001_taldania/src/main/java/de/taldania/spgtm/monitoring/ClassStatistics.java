/*
 * Accumulates waiting and execution totals for one class in AtomicLongs, so concurrent adds need
 * no lock.
 */
package de.taldania.spgtm.monitoring;

import java.util.concurrent.atomic.AtomicLong;

public class ClassStatistics
{
	private final int imsClass;
	private final AtomicLong waitingTime;
	private final AtomicLong executiontime;

	ClassStatistics(int imsClass)
	{
		this.imsClass = imsClass;
		this.waitingTime = new AtomicLong();
		this.executiontime = new AtomicLong();
	}

	void addWaitingTime(long t)
	{
		waitingTime.addAndGet(t);
	}

	void addExecutiontime(long t)
	{
		executiontime.addAndGet(t);
	}

	public int getImsClass()
	{
		return imsClass;
	}

	public long getWaitingTime()
	{
		// Waiting time is summed in nanoseconds and reported in milliseconds; e.g. 2,500,000 ns
		// yields 2.
		return waitingTime.get() / 1000000;
	}

	public long getExecutiontime()
	{
		return executiontime.get();
	}

}
