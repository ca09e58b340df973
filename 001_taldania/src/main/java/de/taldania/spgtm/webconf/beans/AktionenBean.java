/*
 * Carries out the admin page actions for one request by calling the server, workload monitor and
 * configuration singletons directly; the login bean injected through #{login} is used only by the
 * shutdown.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.TMServer;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.RequestScoped;

/**
 * Bean für folgende Aufgaben: - Shutdown (mit Logout) - Close all terminals -
 * Transaction logging ein/ausschalten - HWM zurücksetzen
 */
@ManagedBean(name = "aktionen")
@RequestScoped
public class AktionenBean {

    // Referenz auf den LoginBean, wird zur Laufzeit über den EL (#{login}) gesetzt
    @ManagedProperty("#{login}")
    private LoginBean loginBean;

    public void setLoginBean(LoginBean loginBean) {
        this.loginBean = loginBean;
    }

    public LoginBean getLoginBean() {
        return loginBean;
    }

    public void doShutdown() {
        // The user is logged out before the server shutdown is started.
        loginBean.doLogout();
        TMServer.getInstance().shutdown();
    }

    public void doCloseAllSession() {
        TMServer.getInstance().closeAllTerminalSessions();
    }

    public void doTrxLogging() {
        // Toggles logging by reading the current flag and setting its opposite.
        WorkloadMonitor.getInstance().setTrxLogging(!WorkloadMonitor.getInstance().isTrxLogging());
    }

    public void doResetHWM() {
        WorkloadMonitor.getInstance().resetMaxSessionCount();
    }

    /**
     * Maps the logging flag to the "on" or "off" text shown on the page.
     */
    public String getTransactionLogStatus() {
        return WorkloadMonitor.getInstance().isTrxLogging() ? "on" : "off";
    }

    public String getTransactionLogDir() {
        return ConfigurationHandler.getInstance().getTrxLogDir();
    }

}
