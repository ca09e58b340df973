/*
 * Adapts a WorkloadMonitor to the TMServerMonitorMBean management interface. Every getter reads
 * the monitor afresh on each call, and most return text, so counts arrive as strings. Load and
 * transaction figures come in three scopes: the load averages use indices 0, 1 and 2, read as
 * hour, day and all going by the single-value getters.
 */
package de.taldania.spgtm.admin;

import de.taldania.spgtm.monitoring.WorkloadMonitor;

import java.util.List;

public class TMServerMonitor implements TMServerMonitorMBean {

    private WorkloadMonitor workloadMonitor;

    public TMServerMonitor(WorkloadMonitor wm) {
        workloadMonitor = wm;
    }

    @Override
    public String getName() {
        return workloadMonitor.getTMServerName();
    }

    @Override
    public String getUptime() {
        return workloadMonitor.getUptime();
    }

    @Override
    public String getSessionCount() {
        // Concatenation with an empty string turns the number into its decimal text.
        return "" + workloadMonitor.getSessionCount();
    }

    @Override
    public String getMpsCount() {
        return "" + workloadMonitor.getMPSCount();
    }

    @Override
    public String getActiveTransactionCount() {
        return "" + workloadMonitor.getActiveTransactionCount();
    }

    @Override
    public String getLoadAverage() {
        // String.format uses the default locale, so the decimal mark may be a comma; with a dot,
        // averages 0.5, 1.25 and 2 give "0.50; 1.25; 2.00".
        return String.format("%.2f; %.2f; %.2f", workloadMonitor.getAvgLoad(0), workloadMonitor.getAvgLoad(1),
                workloadMonitor.getAvgLoad(2));
    }

    /**
     * These are not part of the MBean interface, so they cannot be reached through it.
     */
    public String getLoadHour() {
        return String.format("%.2f", workloadMonitor.getAvgLoad(0));
    }

    public String getLoadDay() {
        return String.format("%.2f", workloadMonitor.getAvgLoad(1));
    }

    public String getLoadAll() {
        return String.format("%.2f", workloadMonitor.getAvgLoad(2));
    }

    @Override
    public long getTransactionCount() {
        return workloadMonitor.getTrxCount();
    }

    @Override
    public String getCurrentTransactionCount() {
        // Counts of 3, 40 and 900 give "trx count - hour: 3, day: 40, all: 900".
        return "trx count - hour: " + workloadMonitor.getTrxCountCurrentHour() + ", day: "
                + workloadMonitor.getTrxCountCurrentDay() + ", all: " + workloadMonitor.getTrxCount();
    }

    public String getTrxHour() {
        return String.valueOf(workloadMonitor.getTrxCountCurrentHour());
    }

    public String getTrxDay() {
        return String.valueOf(workloadMonitor.getTrxCountCurrentDay());
    }

    public String getTrxAll() {
        return String.valueOf(workloadMonitor.getTrxCount());
    }

    @Override
    public String getMaxSessionCount() {
        return "" + workloadMonitor.getMaxSessionCount();
    }

    @Override
    public String getMaxActiveTransactionCount() {
        return "" + workloadMonitor.getMaxActiveTransactionCount();
    }

    @Override
    public String getWaitingTransactionCount() {
        return "" + workloadMonitor.getWaitingTrxCount();
    }

    @Override
    public List<String> getTermClasses() {
        return workloadMonitor.getTermClasses();
    }

    @Override
    public List<String> getMPSClasses() {
        return workloadMonitor.getMPSClasses();
    }
}
