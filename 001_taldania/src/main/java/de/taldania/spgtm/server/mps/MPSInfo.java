/*
 * Snapshot of one MPS for monitoring, with every value fixed at construction. With a null message
 * it reports idle and fills in placeholders: "none", class -1, running time 0 and id
 * Integer.MIN_VALUE. Otherwise it copies the transaction, class, user and message id and computes
 * the elapsed running time.
 */
package de.taldania.spgtm.server.mps;

public class MPSInfo {
    private final int pid;
    private final String server;
    private final String trx;
    private final short imsClass;
    private final String user;
    private final long runningTime; //milliseconds
    private final boolean idle;
    private final int messageId;

    public MPSInfo(MpsMessage msg, int pid, String server) {
        this.pid = pid;
        this.server = server;
        if (msg == null) {
            this.trx = "none";
            this.imsClass = -1;
            this.user = "none";
            this.runningTime = 0;
            idle = true;
            // AbsMpsMessage ids start at 1, so this value cannot match one of those.
            this.messageId = Integer.MIN_VALUE;
        } else {
                this.trx = msg.getTrx();
                this.imsClass = msg.getIMSClass();
                this.user = msg.getUser();
                // A start time of zero means the transaction has not started, so the running time
                // stays 0.
                if (msg.getTrxStartTime() > 0) {
                    // A nanoTime difference divided by one million gives milliseconds; for
                    // example, 2_500_000_000 ns elapsed gives 2500.
                    this.runningTime = (System.nanoTime() - msg.getTrxStartTime()) / 1_000_000;
                } else {
                    this.runningTime = 0;
                }
                this.messageId = msg.getMessageID();
                idle = false;
            }
        }

    public int getPid() {
        return pid;
    }

    public String getServer() {
        return server;
    }

    public String getTrx() {
        return trx;
    }

    public short getImsClass() {
        return imsClass;
    }

    public String getUser() {
        return user;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public boolean isIdle() {
        return idle;
    }

    public int getMessageId() {
        return messageId;
    }
}
