/*
 * Holds atomic counters for one transaction name. Package-private methods let monitoring code
 * record aborts, execution times and waiting times without locks, and public getters read each
 * counter on its own.
 */
package de.taldania.spgtm.monitoring;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TrxStatistics {
    private String name;
    private AtomicInteger aborted;
    private AtomicInteger less1s;
    private AtomicInteger t1to5s;
    private AtomicInteger more5s;
    private AtomicLong executiontime;
    private AtomicLong waitingTime;


    TrxStatistics(String name) {
        this.name = name;
        aborted = new AtomicInteger();
        less1s = new AtomicInteger();
        t1to5s = new AtomicInteger();
        more5s = new AtomicInteger();

        executiontime = new AtomicLong();
        waitingTime = new AtomicLong();
    }

    void incAborted() {
        aborted.incrementAndGet();
    }

    void addExecutiontime(long t) {
        executiontime.addAndGet(t);
        // Each execution lands in exactly one bucket: below 1000 counts as less1s, 1000 through
        // 5000 as t1to5s, and 5001 or more as more5s. For example, 5000 is t1to5s and 5001 is
        // more5s.
        if (t < 1000)
            less1s.incrementAndGet();
        else if (t < 5001)
            t1to5s.incrementAndGet();
        else
            more5s.incrementAndGet();
    }

    void addWaitingTime(long t) {
        waitingTime.addAndGet(t);
    }

    public long getExecutiontime() {
        return executiontime.get();
    }

    public long getWaitingTime() {
        // Waiting time is summed in nanoseconds and returned in whole milliseconds, with the
        // remainder cut off.
        return waitingTime.get() / 1000000; // Nanosekunden
    }

    public String getName() {
        return name;
    }

    public int getAborted() {
        return aborted.get();
    }

    public int getLess1s() {
        return less1s.get();
    }

    public int getT1to5s() {
        return t1to5s.get();
    }

    public int getMore5s() {
        return more5s.get();
    }

    /**
     * Executions are the sum of the three buckets, because every addExecutiontime call raises
     * exactly one bucket. Aborts are counted separately.
     */
    public int getExecuted() {
        return getLess1s() + getT1to5s() + getMore5s();
    }

}
