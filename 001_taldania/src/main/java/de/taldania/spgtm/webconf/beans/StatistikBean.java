/*
 * View-scoped monitoring bean that turns server state into rows of TableData for the statistics
 * page. Idle, busy and waiting sessions come from formatted strings split on whitespace, terminal
 * users come from the terminal handler's sessions, and top transactions come from the workload
 * monitor. The idle, busy, wait and user tables are built on first access and then reused for the
 * view's lifetime through the *Initialised flags, while the top list is rebuilt on every read.
 * killMPS and killTerminal act on the pid and lu set by the page and update the cached tables so
 * the view reflects the change.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.admin.TMServerMonitor;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.monitoring.StatFormattingUtil;
import de.taldania.spgtm.monitoring.TrxStatistics;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.TMServer;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsSession;
import de.taldania.spgtm.server.terminal.TerminalSession;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Scanner;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

/**
 * Workload/load statistics
 * 
 */
@ManagedBean(name = "statistik")
@ViewScoped
public class StatistikBean implements Serializable {
	/**
	 * Created lazily in getServerMonitor and then kept for the bean's lifetime.
	 */
	private TMServerMonitor serverMonitor;
	private final static long serialVersionUID = 9031926512473177380L;
	private List<TableData> idleData;
	private List<TableData> busyData;
	private List<TableData> waitData;
	private List<TableData> userData;
	private List<TableData> filteredUserData;
	private List<TableData> topTrx;
	/**
	 * Starts at -1 and is set by the page before killMPS. It is matched against the third column
	 * of the busy table and used to build the MPS session key.
	 */
	private int pid = -1;
	private String lu = "NONE";
	private String user = "NONE";

	private boolean showError = false;


	/**
	 * Each flag keeps its table from being rebuilt on later getter calls in the same view. Only
	 * killTerminal clears one, which forces the user table to be rebuilt on the next read.
	 */
	private boolean idleDataInitialised = false;
	private boolean busyDataInitialised = false;
	private boolean waitDataInitialised = false;
	private boolean userDataInitialised = false;


	@ManagedProperty("#{user}")
	private User userBean;

	public User getUserBean() {
		return userBean;
	}

	public void setUserBean(User userBean) {
		this.userBean = userBean;
	}

	private void initTopTrx() {
		// Asks for the ten busiest transactions. Each row holds the name, the execution count and
		// the class looked up in StageTable by that name.
		List<TrxStatistics> ttrx = WorkloadMonitor.getInstance().getTopTrx(10);
		topTrx = new ArrayList<>();
		for (TrxStatistics t : ttrx) {
			TableData td = new TableData();
			td.setData1(t.getName());
			td.setData2(String.valueOf(t.getExecuted()));
			td.setData3(String.valueOf(StageTable.getInstance().getKlasse(t.getName())));
			topTrx.add(td);
		}
	}

	private void initUserData() {
		userData = new ArrayList<>();
		for (TerminalSession s : TMServer.getInstance().getTerminalHandler().getAllSessions()) {
			// Sessions without an LU name are left out. A missing user shows as LOGIN, and a
			// missing idle time or IP shows as an empty string.
			if (s.getLuName() == null) {
				continue;
			}
			TableData t = new TableData();
			t.setData1(s.getLuName());
			t.setData2(s.getUser() != null ? s.getUser() : "LOGIN");
			t.setData3(s.getIdleTimeString() != null ? s.getIdleTimeString() : "");
			t.setData4(s.getIpAddress() != null ? s.getIpAddress() : "");
			userData.add(t);
		}
	}

	private void initWaitData() {
		List<String> data3 = StatFormattingUtil.getFormattedWaitingMessages();
		waitData = new ArrayList<>();
		for (String d : data3) {
			TableData t = new TableData();
			// Scanner splits on whitespace, so each line yields up to three columns in order.
			// Tokens beyond the third are dropped, and missing ones leave the column unset.
			// Example: "A B C D" gives A, B, C.
			try (Scanner scan = new Scanner(d)) {
				if (scan.hasNext()) t.setData1(scan.next());
				if (scan.hasNext()) t.setData2(scan.next());
				if (scan.hasNext()) t.setData3(scan.next());
			}
			waitData.add(t);
		}
	}

	private void initBusyData() {
		List<String> data2 = StatFormattingUtil.getFormattedBusySessions();
		busyData = new ArrayList<>();
		for (String d : data2) {
			TableData t = new TableData();
			// Same splitting as the wait table but with six columns. The third column is the value
			// killMPS compares with pid.
			try (Scanner scan = new Scanner(d)) {
				if (scan.hasNext()) t.setData1(scan.next());
				if (scan.hasNext()) t.setData2(scan.next());
				if (scan.hasNext()) t.setData3(scan.next());
				if (scan.hasNext()) t.setData4(scan.next());
				if (scan.hasNext()) t.setData5(scan.next());
				if (scan.hasNext()) t.setData6(scan.next());
			}
			busyData.add(t);
		}
	}

	private void initIdleData() {
		List<String> data = StatFormattingUtil.getFormattedIdleSessions();
		idleData = new ArrayList<>();
		for (String d : data) {
			TableData t = new TableData();

			try (Scanner scan = new Scanner(d)) {
				if (scan.hasNext()) t.setData1(scan.next());
				if (scan.hasNext()) t.setData2(scan.next());
				if (scan.hasNext()) t.setData3(scan.next());
			}
			idleData.add(t);
		}
		// Building the idle table also clears any error flag set through setShowError.
		showError = false;
	}

	public TMServerMonitor getServerMonitor() {
		if (serverMonitor == null) {
			serverMonitor = new TMServerMonitor(WorkloadMonitor.getInstance());
		}
		return serverMonitor;
	}

	public String getJvmmm() {
		// Shows the max heap in whole mebibytes via two integer divisions, formatted with German
		// grouping: 2147483648 bytes gives 2048, shown as "2.048".
		return NumberFormat.getNumberInstance(Locale.GERMAN).format(Runtime.getRuntime().maxMemory()/1024/1024);
	}

	public String getJvmtm() {
		return NumberFormat.getNumberInstance(Locale.GERMAN).format(Runtime.getRuntime().totalMemory()/1024/1024);
	}

	public String getJvmfm() {
		return NumberFormat.getNumberInstance(Locale.GERMAN).format(Runtime.getRuntime().freeMemory()/1024/1024);
	}

	public String getThreads() {
		// Counts the estimated active threads in the calling thread's group and its subgroups
		// only.
		return 	"" + (Thread.currentThread().getThreadGroup().activeCount());
	}

	public List<TableData> getIdleData() {
		// The flag is set after the check, so later calls return the cached list, even if
		// setIdleData has replaced it.
		if (!idleDataInitialised) {
			initIdleData();
		}
		idleDataInitialised = true;
		return idleData;
	}

	public void setIdleData(List<TableData> idleData) {
		this.idleData = idleData;
	}

	public List<TableData> getBusyData() {
		if (!busyDataInitialised) {
			initBusyData();
		}
		busyDataInitialised = true;
		return busyData;
	}

	public void setBusyData(List<TableData> busyData) {
		this.busyData = busyData;
	}

	public List<TableData> getWaitData() {
		if (!waitDataInitialised) {
			initWaitData();
		}
		waitDataInitialised = true;
		return waitData;
	}

	public void setWaitData(List<TableData> waitData) {
		this.waitData = waitData;
	}

	public List<TableData> getUserData() {
		if (!userDataInitialised) {
			initUserData();
		}
		userDataInitialised = true;
		return userData;
	}

	public void setUserData(List<TableData> userData) {
		this.userData = userData;
	}

	public List<TableData> getFilteredUserData() {
		return filteredUserData;
	}

	public void setFilteredUserData(List<TableData> filteredUserData) {
		this.filteredUserData = filteredUserData;
	}

	public List<TableData> getTopTrx() {
		// Unlike the other tables, this one is rebuilt on every call, so each render queries the
		// workload monitor again.
		initTopTrx();
		return topTrx;
	}

	public void killMPS() {
		// Removes the killed process from the cached busy table directly, because that table is
		// not rebuilt again in this view. busyData must already have been built by getBusyData
		// before this runs.
		ListIterator<TableData> it = busyData.listIterator();
		while (it.hasNext()) {
			TableData data = it.next();
			if (data.getData3().equals("" + pid)) {
				it.remove();
			}
		}
		// MPS sessions are keyed as "MPS" followed by the pid; for example, pid 7 looks up "MPS7".
		// If no session is found, only the table row is removed.
		MpsSession sess = MPSHandler.getInstance().getMpsMap().get("MPS" + pid);
		if (sess != null) {
			sess.close();
		}
	}

	public void killTerminal() {
		try {
			// Allowed for admins or session admins, since both flags are stored negated. The user
			// table is marked stale only when the kill call returns normally.
			if (!userBean.getNotAdmin() || !userBean.getNotSessionAdmin()) {
				TMServer.getInstance().killTerminalSession(lu, userBean.getName());
				userDataInitialised = false;
			}
		} catch (IMSException e) {
			e.printStackTrace();
		}
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getLu() {
		return lu;
	}

	public void setLu(String lu) {
		this.lu = lu;
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
