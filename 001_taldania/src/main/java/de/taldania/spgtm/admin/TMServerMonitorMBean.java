/*
 * Management view of the TM server's workload, following the standard MBean naming pattern so that
 * each getter appears as a read-only attribute. Only the transaction count is numeric; the rest
 * are text or lists.
 */
package de.taldania.spgtm.admin;

import java.util.List;

/**
 * Monitoring Interface.
 */
public interface TMServerMonitorMBean {
    public String getName();

    public String getUptime();

    public String getSessionCount();

    public String getMpsCount();

    public String getActiveTransactionCount();

    public String getWaitingTransactionCount();

    public String getMaxSessionCount();

    public String getMaxActiveTransactionCount();

    public String getLoadAverage();

    public long getTransactionCount();

    public String getCurrentTransactionCount();

    public List<String> getTermClasses();

    public List<String> getMPSClasses();
}
