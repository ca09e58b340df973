/*
 * Lazily created central monitor for the transaction server: it derives load and usage figures and
 * writes the transaction and IMS logs. Once start registers a periodic task with TMServer, each
 * run steps the 1-, 5- and 15-minute load averages in Linux fixed-point style, clears the hourly
 * and daily counters at their boundaries, raises the high-water marks and appends a history
 * sample. Message handling calls logTrxStart and logTrxStop around each transaction; these feed
 * the counters, a shared Statistics object and both logs. The constructor opens the log files, so
 * the configuration must be readable before the first getInstance call.
 */
package de.taldania.spgtm.monitoring;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.server.TMServer;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsMessage;
import de.taldania.spgtm.server.mps.MsgFromMPS;
import de.taldania.spgtm.server.mps.MsgFromTerminal;
import de.taldania.spgtm.server.terminal.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * <p>
 * Java-Equivalent des Load/Uptime-Treibers für den Linux-Kernel.
 */
public class WorkloadMonitor {
    /**
     * Load values are blended with weights that are fractions of FIXED_1, which is 2048 when
     * FSHIFT is 11.
     */
    private final static int FSHIFT = 11;        /* nr of bits of precision */
    private final static long FIXED_1 = (1 << FSHIFT) ;        /* 1.0 as fixed-poit */
    /**
     * Length of one load-average step. calcGlobalLoad counts down from it and performs one step
     * each time the budget drops below zero.
     */
    private final static long LOAD_FREQ = 500L;  /* LOAD_FREQ in ms */
    private final static int EXP_1 = 1884;    //load avg over 1 min.
    private final static int EXP_5 = 2014;    //load avg over 5 min.
    private final static int EXP_15 = 2037;   //load avg over 15 min.
    private static final String TRX_LOG_FILE = "spgtm_transaction.log";

    /**
     * Indexes 0, 1 and 2 hold the 1-, 5- and 15-minute averages. Each is scaled by 1000, so one
     * active transaction contributes 1000; getAvgLoad divides the scale back out.
     */
    private long[] avgLoad = new long[3]; // let's use a fixed point
    private long count = LOAD_FREQ;
    private static WorkloadMonitor workloadMonitor;
    private long startTime;
    private AtomicLong trxCount = new AtomicLong(0); // all transactions since startup

    private final AtomicLong trxCountCurrentHour = new AtomicLong();    // Anzahl Transaktionen in der aktuellen Stunde
    private final AtomicLong trxCountCurrentDay = new AtomicLong();    // Anzahl Transaktionen im aktuellen Tag (0-24)
    /**
     * These flags are set during any nonzero minute or hour, so the matching counter is cleared
     * only once, on the first update that sees minute 0 or hour 0.
     */
    private boolean resetHourCount = false;
    private boolean resetDayCount = false;
    private long maxSessionCount = 0;        //Maximum of Sessions all together
    private int maxActiveTransactionCount;                        //Maximum of active transactions (busy and waiting)
    private HistoryDataList trxFullHistory;
    private Logger trxLogger;
    private String del;

    private boolean active;

    private final String LOGENCODING = "ISO-8859-1";

    private Statistics statistics = new Statistics();
    private Handler imsLogHandler;

    /**
     * Records the start time for getUptime, then opens both logs using settings from
     * ConfigurationHandler.
     */
    private WorkloadMonitor() {
        startTime = System.currentTimeMillis();

        initTrxLogger();
        initImsLogging();
        trxFullHistory = new HistoryDataList();
    }

    private void updateStatistics() {
        calcGlobalLoad(LOAD_FREQ * 2 + LOAD_FREQ / 2 + LOAD_FREQ / 10);
        updateTransactionCount();
        updateMaxSessionCount();
        updateHistory();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and with it only one
     * set of log file handlers.
     */
    public static synchronized WorkloadMonitor getInstance() {
        if (workloadMonitor == null) {
            workloadMonitor = new WorkloadMonitor();
        }
        return workloadMonitor;
    }

    public void start() {
        // The active flag stops repeated calls from registering a second update task; shutdown
        // does not clear it. The interval passed to addTasks is LOAD_FREQ / 100, which is 5.
        if (!active) {
            active = true;
            TMServer.getInstance().addTasks(new Runnable() {
                @Override
                public void run() {
                    updateStatistics();
                }
            }, (int) (LOAD_FREQ / 100));        // die Loadavg-Statistik braucht nur alle `LOAD_FREQ` versorgt werden ...
        }
    }

    /**
     * Closes only the IMS log. After this, logIMSInput, logIMSOutput and logTrxAbort write nothing
     * because they check for a null handler; the transaction logger keeps its handler.
     */
    public void shutdown() {
        if (imsLogHandler != null) {
            imsLogHandler.close();
            imsLogHandler = null;

        }
    }

    private void initTrxLogger() {
        if (trxLogger == null) {
            trxLogger = Logger.getLogger(WorkloadMonitor.class.getName() + ".TrxLogger");
            // Entries go only to the file handler added below, never to parent handlers such as
            // the console.
            trxLogger.setUseParentHandlers(false);
        }
        // When no level is set, the logger inherits its parent's level. Until setTrxLogging sets
        // an explicit level, this branch therefore depends on the global logging configuration.
        if (trxLogger.isLoggable(Level.INFO)) {
            try {
                File logDir = new File(ConfigurationHandler.getInstance().getTrxLogDir());
                if (!logDir.isDirectory()) {
                    logDir.mkdirs();
                }
                Path logPath = logDir.toPath().resolve(TRX_LOG_FILE);
                // Each pass through here adds one more FileHandler. setTrxLogging only calls this
                // after changing the level, and switching off first removes the old handlers.
                FileHandler fh = new FileHandler(logPath.toString());
                fh.setEncoding(LOGENCODING);

                trxLogger.addHandler(fh);
                fh.setFormatter(new Formatter() {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    @Override
                    public String format(LogRecord record) {
                        StringBuffer sb = new StringBuffer();

                        Date date = new Date(record.getMillis());
                        sb.append(df.format(date));
                        sb.append(" ");
                        sb.append(record.getLevel().getName());
                        sb.append(" ");
                        // formatMessage fills in any message parameters. Each line reads: date
                        // with milliseconds, level name, then the text.
                        sb.append(formatMessage(record));
                        sb.append("\n");
                        return sb.toString();
                    }
                });
            } catch (IOException e) {
                // If the file cannot be opened, the logger stays without a handler and transaction
                // log calls produce no output.
                Logger.getLogger(WorkloadMonitor.class.getPackage().getName()).log(Level.WARNING,
                        "can't start Transaction logging", e);
            }
        } else
        if (trxLogger.getLevel() == Level.OFF) {
            // Handlers are closed only when the level is explicitly OFF, as set by
            // setTrxLogging(false).
            closeLogger(trxLogger);
        }
    }

    private void initImsLogging() {
        if (ConfigurationHandler.getInstance().isImsLogEnabled()) {
            del = ConfigurationHandler.getInstance().getImsLogDelimiter();
            try {
                File logDir = new File(ConfigurationHandler.getInstance().getImsLogDir());
                if (!logDir.isDirectory()) {
                    logDir.mkdirs();
                }
                // file name ImsLog-yyyy-mm-dd of the current date inside the log directory
                File logFile = new File(String.format("ImsLog-%1$tY-%1$tm-%1$td", Calendar.getInstance()));
                // The date in the file name is taken once, at construction, so a server that keeps
                // running writes to the file named for its start day.
                Path logPath = logDir.toPath().resolve(logFile.toPath());
                // Files rotate at the configured size times 1024 bytes across the configured
                // number of files, appending to existing ones. The handler is attached to no
                // logger; callers feed it directly through publish.
                FileHandler fh = new FileHandler(logPath.toString(), ConfigurationHandler.getInstance().getImsLogSize() * 1024,
                        ConfigurationHandler.getInstance().getImsLogCount(), true);
                fh.setEncoding(LOGENCODING);

                fh.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        // Each line is the raw message plus the platform line separator, so the
                        // whole field layout comes from the delimited strings the callers build.
                        return String.format("%s%n", record.getMessage());
                    }
                });
                imsLogHandler = fh;
            } catch (IOException e) {
                Logger.getLogger(WorkloadMonitor.class.getPackage().getName()).log(Level.SEVERE,
                        "can't start ImsLog", e);
            }

        }
    }

    private void closeLogger(Logger logger) {
        List<Handler> handlers = Arrays.asList(logger.getHandlers());
        for (Handler h : handlers) {
            logger.removeHandler(h);
            // Every handler is detached, but only FileHandlers are closed.
            if (h instanceof FileHandler) {
                ((FileHandler) h).close();
            }
        }
    }


    public String getTMServerName() {
        return ConfigurationHandler.getInstance().getTmServerName();
    }

    /*
     * Anzahl aller Terminal-Sessions
     */
    public int getSessionCount() {
        return TMServer.getInstance().getTerminalHandler().getSessionCount();
    }

    /*
     * Anzahl aller MPS-Sessions
     */
    public int getMPSCount() {
        return MPSHandler.getInstance().getMPSCount();
    }

    public int getWaitingTrxCount() {
        return Dispatcher.getInstance().getWaitingMsgCount();
    }

    private int getIdleMpsCount() {
        return Dispatcher.getInstance().getIdleCount();
    }

    public int getActiveTransactionCount() {
        // Busy MPS sessions plus queued messages. For example, 10 MPS with 7 idle and 2 waiting
        // gives 3 + 2 = 5.
        return (getMPSCount() - getIdleMpsCount()) + getWaitingTrxCount();
    }

    public void updateMaxSessionCount() {
        // High-water marks since the last resetMaxSessionCount, refreshed on each periodic update.
        int activeSessions = getActiveTransactionCount();
        if (activeSessions > maxActiveTransactionCount) {
            maxActiveTransactionCount = activeSessions;
        }

        int sessionCount = getSessionCount();
        if (sessionCount > maxSessionCount) {
            maxSessionCount = sessionCount;
        }

    }

    public void resetMaxSessionCount() {
        maxActiveTransactionCount = 0;
        maxSessionCount = 0;
    }

    public long getMaxSessionCount() {
        return maxSessionCount;
    }

    public int getMaxActiveTransactionCount() {
        return maxActiveTransactionCount;
    }


    public String getUptime() {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - startTime;

        // Produces text such as "up <duration>, 3 users", where the user count is the current
        // number of terminal sessions.
        String s = "up " + CharConverter.getTimeString(diff, true, false);
        s += String.format(", %d users", getSessionCount());
        return s;
    }

    public long getTrxCount() {
        return trxCount.get();
    }

    private void updateTransactionCount() {
        Calendar c = Calendar.getInstance();
        int currentMinute = c.get(Calendar.MINUTE);
        // For example, an update at minute 59 sets the flag; the first update at minute 0 clears
        // the hour counter and the flag, and later updates in that minute leave it alone. If no
        // update falls within minute 0, that hour's counter is not cleared.
        if (currentMinute > 0) {
            resetHourCount = true;
        } else if (resetHourCount) {
            trxCountCurrentHour.set(0);
            resetHourCount = false;
        }
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        if (currentHour > 0) {
            resetDayCount = true;
        } else if (resetDayCount) {
            trxCountCurrentDay.set(0);
            resetDayCount = false;
        }
    }

    public long getTrxCountCurrentHour() {
        return trxCountCurrentHour.get();
    }

    public long getTrxCountCurrentDay() {
        return trxCountCurrentDay.get();
    }

    public void logIMSInput(MpsMessage message) {
        if (imsLogHandler != null) {
            // Input line fields, in order: padded timestamp, I, message id, trx, trimmed user id,
            // terminal name, trimmed sender name, sender format name cut to 8 characters, and
            // message text.
            imsLogHandler.publish(new LogRecord(Level.FINE,
                    getNormalizedTimestamp() + del + "I" + del +
                            message.getMessageID() + del +
                            message.getTrx() + del +
                            message.getUserID().trim() + del +
                            message.getTerminalName() + del +
                            message.getSender().getName().trim() + del +
                            stringKuerzenAuf8(message.getSender().getCurrentFormatName()) + del +
                            message.getMessage()));
        }
    }

    public void logIMSOutput(String trx, String userID, String termName, String clID,
                             String maskenname, String msg, int id) {
        if (imsLogHandler != null) {
            // Output lines use O as the marker and carry the caller's id. A null clID is written
            // as a single blank so the field stays present.
            imsLogHandler.publish(new LogRecord(Level.FINE,
                    getNormalizedTimestamp() + del + "O" + del
                            + id + del + trx + del + userID + del
                            + termName + del + (clID == null ? " " : clID) + del
                            + stringKuerzenAuf8(maskenname) + del + msg));
        }
    }

    public void logTrxStart(MpsMessage message) {
        // All three counters count the transaction as started before anything is logged. The
        // nanoTime start stamped here is what logTrxStop passes to Statistics to get the duration.
        trxCount.incrementAndGet();
        trxCountCurrentHour.incrementAndGet();
        trxCountCurrentDay.incrementAndGet();
        logIMSInput(message);
        message.setTrxStartTime(System.nanoTime());
        if (trxLogger.isLoggable(Level.INFO)) {
            String commonLogStm1 = "start: " + message.getTrx();
            String commonLogStm2 = " in order of terminal " + message.getTerminalName();

            if (message instanceof MsgFromTerminal) {
                trxLogger.log(Level.INFO, commonLogStm1 + commonLogStm2);
            } else if (message instanceof MsgFromMPS) {
                trxLogger.log(Level.INFO, commonLogStm1 + " by trx " + ((MsgFromMPS) message).getFromTrx() + commonLogStm2);
            }
        }
    }

    public void logTrxStop(MpsMessage message, boolean errorAbort) {
        // The duration comes from Statistics using the start time set in logTrxStart, so
        // logTrxStart must run first on the same message.
        long duration = statistics.trxTerminated(message.getTrx(), message.getIMSClass(), message.getTrxStartTime());
        // An error abort is counted in addition to the normal termination, not instead of it.
        if (errorAbort)
            trxAborted(message.getTrx());
        if (trxLogger.isLoggable(Level.INFO)) {
            String commonLogStm1 = "stop: " + message.getTrx();
            String commonLogStm2 = " in order of terminal " + message.getTerminalName() + " duration[ms]: " + duration;

            // Messages that are neither MsgFromTerminal nor MsgFromMPS get no transaction log
            // line.
            if (message instanceof MsgFromTerminal) {
                trxLogger.log(Level.INFO, commonLogStm1 + commonLogStm2);
            } else if (message instanceof MsgFromMPS) {
                trxLogger.log(Level.INFO, commonLogStm1 + " by trx " + ((MsgFromMPS) message).getFromTrx() + commonLogStm2);
            }
        }
    }

    public void logTrxAbort(MpsMessage message, String exMsg) {
        if (imsLogHandler != null) {
            // This O line has no message id field, so it has one field fewer than a logIMSOutput
            // line; the exception text takes the last slot.
            imsLogHandler.publish(new LogRecord(Level.FINE,
                    getNormalizedTimestamp() + del + "O" + del
                            + message.getTrx() + del
                            + message.getUserID() + del
                            + message.getTerminalName() + del
                            + message.getSender().getName() + del
                            + stringKuerzenAuf8(message.getSender().getCurrentFormatName()) + del
                            + exMsg));
        }
    }

    private static String stringKuerzenAuf8(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 8) {
            return s;
        }
        // Strings longer than 8 characters are cut to their first 8, and shorter ones come back
        // unchanged; for example, ABCDEFGHIJ gives ABCDEFGH.
        return s.substring(0, Math.min(s.length(), 8));
    }

    private String getNormalizedTimestamp() {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        String tsS = ts.toString();
        // Timestamp.toString drops trailing zeros in the fraction, so a time with 500 ms ends in
        // .5. Padding to 23 characters restores .500 and keeps log columns aligned.
        while (tsS.length() < 23) {
            tsS += "0";
        }
        return tsS;
    }

    public boolean isTrxLogging() {
        return trxLogger.isLoggable(Level.INFO);
    }

    public void setTrxLogging(boolean logging) {
        if (logging != isTrxLogging()) {
            // An explicit level replaces any inherited one; initTrxLogger then opens or closes the
            // file handler to match.
            trxLogger.setLevel(logging ? Level.INFO : Level.OFF);
            initTrxLogger();
        }
    }

    /**
     * @param i index: 0=1min, 1=5min, 2=15min
     * @return load average
     */
    public double getAvgLoad(int i) {
        // Indexes outside 0 to 2 throw ArrayIndexOutOfBoundsException. Dividing by 1000 undoes the
        // scaling applied in calcGlobalLoad.
        return avgLoad[i] / 1000.0;
    }

    /**
     * From Linux calc load
     *
     * @param ticks
     */
    private void calcGlobalLoad(long ticks) {
        // Each periodic call passes 1300 (2*500 + 250 + 50). Starting from 500, count falls to
        // -800 and the loop runs twice, through -300 to 200. Later calls take two or three steps,
        // for an average of 1300 / 500.
        count -= ticks;
        if (count < 0) {
            // The active count is read once and reused for every catch-up step within the call.
            long active_tasks = 1000 * getActiveTransactionCount();
            do {
                avgLoad[0] = calcLoad(avgLoad[0], EXP_1, active_tasks);
                avgLoad[1] = calcLoad(avgLoad[1], EXP_5, active_tasks);
                avgLoad[2] = calcLoad(avgLoad[2], EXP_15, active_tasks);
                count += LOAD_FREQ;
            } while (count < 0);
        }
    }

    /**
     * Kernel-Source
     *
     * @param load
     * @param exp
     * @param n
     * @return
     */
    private long calcLoad(long load, long exp, long n) {
        // Computes (load*exp + n*(2048-exp)) >> 11, a weighted average that pulls load toward n.
        // For example, load 0, exp 1884 and n 1000 give 164000 >> 11 = 80, which getAvgLoad
        // reports as 0.08.
        long erg = load * exp;
        erg += n * (FIXED_1 - exp);
        erg >>= FSHIFT;
        return erg;
    }

    public List<String> getTermClasses() {
        List<String> list = new ArrayList<String>();
        for (TerminalSession session : TMServer.getInstance().getTerminalHandler().getAllSessions()) {
            String s = "";
            // The transaction name is the first field of the session's current output mask, and
            // its class is looked up in the stage table; each entry ends with a semicolon.
            String trx = session.getCurrentMask().getOutputMsg().getContentOfFirstField();
            int klasse = StageTable.getInstance().getKlasse(trx);
            s += session.toString();
            s += ", TRX: ";
            s += trx;
            s += ", MPS class: ";
            s += klasse;
            s += ";";
            list.add(s);
        }
        return list;
    }

    public List<String> getMPSClasses() {
        List<String> list = new ArrayList<String>();
        return list;
    }

    private void updateHistory() {
        int busy = Dispatcher.getInstance().getBusyCount();
        int wait = Dispatcher.getInstance().getWaitingMsgCount();
        // One sample per periodic update: busy MPS plus queued messages as the total, and busy
        // alone as the second value.
        int all = busy + wait;
        trxFullHistory.add(new TrxData(new Date(), all, busy));
    }

    public HistoryData getAggTrxHistory(int version) {
        return trxFullHistory.getHistoryData();
    }

    public void trxDequeued(String trx, short imsClass, long trxQueueTimeNano) {
        // These methods forward to the single Statistics object, which also supplies the lists
        // that StatistikWriter reads.
        statistics.trxDequeued(trx, imsClass, trxQueueTimeNano);
    }

    public void trxAborted(String trx) {
        statistics.trxAborted(trx);
    }

    public List<TrxStatistics> getTopTrx(int n) {
        return statistics.getTopTrx(n);
    }

    public List<TrxStatistics> getTrxStatistics() {
        return statistics.getTrxStatistics();
    }

    /**
     * Package-private, so only monitoring classes such as StatistikWriter read the class
     * statistics.
     */
    List<ClassStatistics> getClassStatistics() {
        return statistics.getClassStatistics();
    }
}
