/*
 * Base for messages handed to an MPS session. Each instance draws a unique, increasing id from a
 * counter shared across all subclasses and keeps its transaction name and timing values. User id,
 * terminal name and trace flag are read from the primary PCB through getPcb. Waiting time is
 * measured as a pair of calls: setWaitingStart when the message is queued, then setWaitingDuration
 * when it is taken off the queue.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.ims.PCB;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbsMpsMessage implements MpsMessage {
    /**
     * incrementAndGet keeps ids distinct under concurrent construction, and the first id handed
     * out is 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id;
    private final String trxName;
    /**
     * MPSInfo compares this with System.nanoTime(); zero means the transaction has not started.
     */
    private long trxStartTime;
    private long trxWaitingStartTime;
    private long trxWaitingDuration;
    protected PCB pcb;
    protected PCB altpcb;

    public AbsMpsMessage(String trxName) {
        this.trxName = trxName;
        id = nextId.incrementAndGet();
        pcb = new PCB();
        altpcb = new PCB();
    }

    @Override
    public int getMessageID() {
        return id;
    }

    @Override
    public String getTrx() {
        return trxName;
    }

    @Override
    public long getTrxStartTime() {
        return trxStartTime;
    }

    @Override
    public void setTrxStartTime(long startTime) {
        this.trxStartTime = startTime;
    }

    @Override
    public void setWaitingStart() {
        trxWaitingStartTime = System.nanoTime();
    }

    @Override
    public void setWaitingDuration() {
        // Nanoseconds since setWaitingStart; the difference is only meaningful after that call,
        // because nanoTime has no fixed origin.
        trxWaitingDuration = System.nanoTime() - trxWaitingStartTime;
    }

    @Override
    public long getWaitingDuration() {
        return trxWaitingDuration;
    }

    @Override
    public String getUserID() {
        return getPcb().getUserId();
    }

    @Override
    public String getTerminalName() {
        return getPcb().getTerminalName();
    }

    @Override
    public boolean getTrace() {
        return getPcb().getTrace();
    }

    public PCB getPcb() {
        return pcb;
    }

    public PCB getAltPcb() {
        return altpcb;
    }
}
