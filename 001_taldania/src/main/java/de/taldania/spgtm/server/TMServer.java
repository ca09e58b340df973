/*
 * Boots and runs the emulated transaction monitor server: main either only creates the ecobol
 * library link, or runs licenseCheck, initialize and start in that order on one instance kept in a
 * static field. start wires the terminal listener, an optional IMS Connect listener, the workload
 * monitor with its JMX bean and an optional web console, then loops on shutdownLock, waking at
 * least once a second to hand due periodic Task entries to the ThreadPool. shutdown, reachable
 * from the JVM shutdown hook, clears shouldRun and wakes the loop. The loop then runs
 * performShutdown, counts down the stopped latch the hook waits on, and exits the JVM.
 */
package de.taldania.spgtm.server;

import com.heirloomcomputing.ecs.exec.RuntimeEnvironment;

import de.taldania.pd.common.configuration.MapConfigurationService;
import de.taldania.pd.common.cryptography.CryptoService;
import de.taldania.pd.common.license.LicenceCheckService;
import de.taldania.pd.common.license.LicenceException;
import de.taldania.pd.common.license.LicenceService;
import de.taldania.pd.common.multithreading.ExecutionManagerScheduled;
import de.taldania.pd.common.operatingsystem.OperatingSystemUtil;
import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.admin.TMServerMonitor;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.exception.InitializationException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.security.TrxSecurityException;
import de.taldania.spgtm.server.connect.IMSSession;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsConfig;
import de.taldania.spgtm.server.mps.MsgFromInit;
import de.taldania.spgtm.server.terminal.TerminalSession;
import de.taldania.spgtm.webconf.ETomcat;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * main class of the application server. This class implements the logic for
 * shutdown and initialisation as well as the main-method
 *
 */
public class TMServer
{

    private static Logger LOG = Logger.getLogger(TMServer.class.getName());
    /**
     * Licence file name and product id, used both by the one-off verification and by the permanent
     * check in licenseCheck.
     */
    private static final String TRX_ENGINE_LICENCE = "trx-engine-heirloom.licence";
    private static final String PRODUCT_ID = "TRX_Engine_Heirloom";
    /**
     * Name of the JMX MBean with the server's figures.
     */
    public static final String MONITOR_MBEAN_NAME = "de.taldania.spgtm:type=TMServerMonitor";

    /**
     * class for periodically run tasks
     */
    private class Task implements Runnable
    {

        /**
         * Period in milliseconds; the constructor takes seconds and multiplies by 1000.
         */
        private int interval;
        /**
         * Start time in milliseconds of the latest run, or the construction time before any run,
         * so the first run is due one interval after the task was added.
         */
        private long lastRun;
        private Runnable task;
        /**
         * True from the moment a run claims the task until the wrapped task returns or throws an
         * Exception.
         */
        private final AtomicBoolean running = new AtomicBoolean();

        public Task(Runnable task, int interval)
        {
            this.task = task;
            this.interval = interval * 1000;
            lastRun = System.currentTimeMillis();
        }

        @Override
        public void run()
        {
            // compareAndSet lets only one thread into the body; a second concurrent call returns
            // without running the task.
            if (running.compareAndSet(false, true)) {
                // lastRun is taken when a run starts, so the interval is measured from start to
                // start, not from the end of the previous run.
                lastRun = System.currentTimeMillis();
                try {
                    task.run();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "exception in periodically task", ex);
                }
                // Because Exceptions are caught just above, an Exception from the task is logged
                // and does not leave running set.
                running.set(false);
            }
        }

        public boolean isRunning()
        {
            return running.get();
        }

        /**
         * Example: interval 10 s and lastRun 5000 ms make the task due once currentMillies reaches
         * 15000; reaching exactly that value already counts as expired.
         */
        public boolean intervalHasExpired(long currentMillies)
        {
            return currentMillies >= lastRun + interval;
        }
    }
    /**
     * Periodic tasks checked by performTasks on each pass of the main loop in start.
     */
    private List<Task> tasks = new ArrayList<Task>();
    private SessionHandler<TerminalSession> terminalHandler;
    private SessionHandler<IMSSession> imsConnectHandler;
    private MPSHandler mpsHandler;
    private SocketService terminalService;
    private SocketServer socketServer;
    /**
     * Set only by main; getInstance returns null when the server was not started through main.
     */
    private static TMServer instance;

    /**
     * runs all implemented tasks
     */
    private void performTasks()
    {

        // One timestamp for the whole pass, so every task is judged against the same moment.
        long currentMillies = System.currentTimeMillis();

        for (Task t : tasks) {
            if (t.intervalHasExpired(currentMillies)) {
                // A due task that is still busy from an earlier turn is not submitted again; the
                // warning shows its runs take longer than its interval.
                if (t.isRunning()) {
                    LOG.log(Level.WARNING, "execution of " + t.task.getClass().getName() + " took longer as it's interval");
                } else {
                    // Runs the task on the shared pool, so a slow task does not hold up the main
                    // loop or the other tasks.
                    ThreadPool.getInstance().execute(t);
                }
            }
        }
    }

    /**
     * adds a runnable and an intervall to execute
     */
    public void addTasks(Runnable task, int interval)
    {
        // interval is in seconds; the task first becomes due one interval after this call, and
        // since performTasks runs about once a second, finer timing is not possible.
        tasks.add(new Task(task, interval));
    }

    /**
     * Watchdog-task for session-timeout
     */
    private class TerminalTimeoutWatchdog implements Runnable
    {

        @Override
        public void run()
        {
            // The timeout is read again on every run and is in minutes; zero or less turns the
            // check off even though the task stays registered.
            if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
                for (Session s : terminalHandler.getAll(new SessionMatcher<TerminalSession>() {

                    @Override
                    public boolean match(TerminalSession session)
                    {
                        // Minutes to milliseconds: a timeout of 15 closes sessions idle for 900000
                        // ms or more.
                        return session.getIdleTime() >= ConfigurationHandler.getInstance().getSessionTimeout() * 60000;
                    }
                })) {
                    // Each session in the list getAll returned for the matcher is closed in turn.
                    s.close();
                }
            }
        }
    }
    /**
     * Main loop condition; cleared by shutdown, after which the loop ends on its next check.
     */
    private boolean shouldRun = true;
    /**
     * Monitor the main loop waits on for up to one second per pass; shutdown notifies it so the
     * loop need not sleep out the full second.
     */
    private Object shutdownLock = new Object();
    /** Set when start() runs; counted down once it has torn the server down, before it ends the JVM. */
    private volatile boolean started;
    /**
     * Counted down before System.exit on both the normal and the exception path of start.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Web configuration server; stays null when the configured web config port is zero or less,
     * and each use checks for that.
     */
    private ETomcat tomcat;

    /**
     * initiallizes and starts the Emulated Transaction Processing Monitor
     */
    public static void main(String[] args)
    {
        // The createEcobolLink argument only prepares the library link and returns without
        // starting the server; a failure is only printed.
        if (args.length > 0 && args[0].equals("createEcobolLink")) {
            try {
                createEcobolLink();
            } catch (InitializationException e) {
                e.printStackTrace();
            }
        } else {
            instance = new TMServer();
            // The version comes from the jar manifest's Implementation-Version entry and is null
            // when the classes run without one.
            String version = TMServer.class.getPackage().getImplementationVersion();
            if (version == null) {
                version = "unknown version";
            }

            System.out.println("TRX-Engine " + version);
            try {
                // Order matters: a failed licence check throws before configuration is loaded or
                // any port opens, and initialize precedes start because start uses the
                // configuration and the tomcat field it sets.
                instance.licenseCheck();
                instance.initialize();
                instance.start();
            } catch (Exception e) {
                // Exceptions from licenseCheck and initialize end up here and main returns; start
                // catches its own exceptions and exits the JVM itself.
                System.out.println(e);
                LOG.log(Level.SEVERE, "TM Server can't start", e);
            }
        }
    }

    public static TMServer getInstance()
    {
        return instance;
    }

    /**
     * Acts only on Linux; on other systems it returns without doing anything.
     */
    public static void createEcobolLink() throws InitializationException
    {
        // create the ecobol lib if it's a link and not already exists
        if (OperatingSystemUtil.isLinux()) {
            // Character conversion and configuration are set up here as well, because this path
            // runs without initialize yet needs the configured ecobol library path.
            CharConverter.initialize();
            ConfigurationHandler.getInitInstance(); // only get instance for initializing the config
            // Relative path, so it resolves against the process working directory.
            String targetEcoLibFileName = "lib/ecobol-1.0.0.jar";
            File ecobolLib = new File(targetEcoLibFileName);
            // An existing target is left unchanged and only reported.
            if (!ecobolLib.exists()) {

                String ecoLibPath = ConfigurationHandler.getInstance().getEcobolLibPath();
                String ecoLibJarPath = ecoLibPath + "/ecobol.jar";
                System.out.println("Ecobol Library not found! Creating a link to: " + ecoLibJarPath);
                StringBuilder sb = new StringBuilder();
                sb.append("ln -s ").append(ecoLibJarPath)
                  .append(" ").append(targetEcoLibFileName);
                // The link is created only when its source jar exists; otherwise an
                // InitializationException names the path.
                if (new File(ecoLibJarPath).exists()) {
                    try {

                        // The ln command is started but not waited for, so its exit status is not
                        // checked; only a failure to launch it raises InitializationException.
                        Runtime.getRuntime().exec(sb.toString());
                    } catch (IOException e) {
                        throw new InitializationException("Failed to create link to the ecobol lib. " + e.getMessage(), e);
                    }
                } else {
                    throw new InitializationException("Ecobol Library path not valid: " + ecoLibJarPath);
                }
            } else {
                System.out.println("Ecobol Library found!");
            }
        }
    }

    /**
     * The logic for initialization
     */
    public void initialize() throws InitializationException, SQLException, TrxSecurityException
    {
        System.out.println("starting TRX-Engine...");
        CharConverter.initialize();
        ConfigurationHandler.getInitInstance(); // only get instance for initializing the config
        LOG.log(Level.INFO, "initializing TRX-Engine...");

        // Init SecurityController
        SecurityController.getInstance().initialize();

        // Initialize MpsConfig
        MpsConfig.getInstance().initialize();

        // shutdown procedure
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run()
            {
                // The hook tells the main loop to stop. The teardown runs in performShutdown on the
                // thread inside start(), and the JVM ends only after it.
                shutdown();
                // If start never ran, nothing will count the latch down, so the hook returns at
                // once instead of waiting forever.
                if (started) {
                    try {
                        stopped.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the hook thread ends with it set.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });

        // Only the instance is obtained here; the web server is started later in start, where a
        // start failure is only logged.
        if (ConfigurationHandler.getInstance().getWebconfigport() > 0) {
            tomcat = ETomcat.getInstance();
        }
        LOG.log(Level.INFO, "init complete");
    }

    /**
     * The logic for startup
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void start()
    {
        // Set first, so a shutdown hook firing during startup waits for the latch, which both
        // exits of this method count down.
        started = true;
        try {
            LOG.log(Level.INFO, "starting TRX-Engine...");
            RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

            mpsHandler = MPSHandler.getInstance().initialize();

            // Each SessionHandler is started before its SocketService is created, so createSession
            // registers sessions with a handler that is already running.
            terminalHandler = new SessionHandler<TerminalSession>();
            terminalHandler.start();

            // Anonymous SocketService turning every accepted channel into a TerminalSession
            // registered with the terminal handler; this service is created on every start.
            terminalService = new SocketService(ConfigurationHandler.getInstance().getTerminalPort()) {

                @Override
                void createSession(SocketChannel channel) throws IOException
                {
                    terminalHandler.register(new TerminalSession(channel, terminalHandler));
                }
            };

            int connectPort = ConfigurationHandler.getInstance().getImsConnectPort();
            SocketService imsConnectService = null;
            // The IMS Connect listener and its handler exist only for a positive port; otherwise
            // imsConnectHandler stays null, which performShutdown checks.
            if (connectPort > 0) {
                imsConnectHandler = new SessionHandler<IMSSession>();
                imsConnectHandler.start();
                imsConnectService = new SocketService(connectPort) {

                    @Override
                    void createSession(SocketChannel channel) throws IOException
                    {
                        imsConnectHandler.register(new IMSSession(channel, imsConnectHandler));
                    }
                };
            }

            WorkloadMonitor.getInstance().start();
            // Registers the monitoring MBean under MONITOR_MBEAN_NAME; registering the same name
            // twice in one JVM throws, which lands in the catch below and exits with status 1.
            ManagementFactory.getPlatformMBeanServer().registerMBean(new TMServerMonitor(WorkloadMonitor.getInstance()),
                    new ObjectName(MONITOR_MBEAN_NAME));

            // Listening starts only here, after both services and the monitor are in place.
            socketServer = new SocketServer(terminalService);
            if (imsConnectService != null) {
                socketServer.addService(imsConnectService);
            }
            socketServer.start();

            // A failing web configuration start is logged and the server keeps running without it.
            try {
                if (tomcat != null) {
                    tomcat.start();
                }
            } catch (InitializationException e) {
                LOG.log(Level.WARNING, "web configuration can't be enabled", e);
            }
            // check sessions
            if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
                // Registered only if a timeout is configured at this point; the watchdog becomes
                // due every 10 seconds.
                addTasks(new TerminalTimeoutWatchdog(), 10);
            }

            mpsHandler = MPSHandler.getInstance();

            // Hot deployment of MFS masks is optional: an IOException is logged as a warning and
            // startup continues.
            try {
                ConfigurationHandler.getInstance().getFormatStore().startMfsFolderMonitoring();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "hot deployment of MFS masks can't be enabled", ex);
            }
            LOG.log(Level.INFO, "TRX-Engine started successfully");
            System.out.println("startup successful");

            /**
             * Check for init trx
             */
            if (ConfigurationHandler.getInstance().getInitTrx() != null) {
                // A configured init transaction is dispatched once, after startup is reported, as
                // an MsgFromInit carrying its name.
                String initTrx = ConfigurationHandler.getInstance().getInitTrx();
                LOG.log(Level.INFO, "Start init transaction " + initTrx);
                MsgFromInit initMsg = new MsgFromInit(initTrx);
                Dispatcher.getInstance().dispatchMessage(initMsg);
            }

            // Each pass waits up to one second or until shutdown notifies, then runs due periodic
            // tasks; an InterruptedException is ignored and the loop checks shouldRun again.
            while (shouldRun) {
                synchronized (shutdownLock) {
                    try {
                        shutdownLock.wait(1000);
                        performTasks();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Reached only after shutdown has cleared shouldRun.
            performShutdown();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception", e);
            // The latch is released before exiting so a shutdown hook waiting on it can return.
            stopped.countDown();
            System.exit(1);
        }
        System.out.println("finished");
        // Normal end: after teardown the latch is released and the JVM exits with status 0.
        stopped.countDown();
        System.exit(0);
    }

    public void shutdown()
    {
        // Only the first call acts; later calls find shouldRun false and return.
        if (shouldRun) {
            shouldRun = false;
            synchronized (shutdownLock) {
                // Wakes the main loop at once instead of after the one-second timeout; shouldRun
                // is cleared before the notify so the woken loop leaves on its next check.
                shutdownLock.notify();
            }
        }
    }

    /**
     * performs shutdown
     */
    private void performShutdown()
    {
        System.out.println("shutting down...");
        // Teardown order: the terminal listener stops accepting first, open terminal sessions are
        // flagged as shutting down, and the dispatcher is waited on until idle before monitors,
        // sockets and session handlers are shut down; the thread pool that runs periodic tasks
        // goes last.
        socketServer.stop(terminalService);

        for (TerminalSession ts : terminalHandler.getAllSessions()) {
            ts.setShutdownInProgress();
        }

        Dispatcher.getInstance().waitForIdle();
        ConfigurationHandler.getInstance().getFormatStore().stopMfsFolderMonitoring();

        WorkloadMonitor.getInstance().shutdown();

        socketServer.shutdown();

        terminalHandler.shutdown();
        if (imsConnectHandler != null) {
            imsConnectHandler.shutdown();
        }
        if (tomcat != null) {
            tomcat.stop();
        }

        ThreadPool.getInstance().shutdown();
    }

    public void killTerminalSession(String luName, String user) throws IMSException
    {

        class Matcher implements SessionMatcher<TerminalSession>
        {

            private String luName;

            public Matcher(String luName)
            {
                this.luName = luName;
            }

            @Override
            public boolean match(TerminalSession session)
            {
                // LU names compare case-insensitively; only the first matching session is closed.
                return luName.equalsIgnoreCase(session.getLuName());
            }
        }

        TerminalSession ts = terminalHandler.getFirstOf(new Matcher(luName));
        // No session with that LU name gives an IMSException naming it.
        if (ts == null) {
            throw new IMSException("LUN " + luName + " not found");
        }
        ts.close();
        // The security logger records at WARNING level which user closed which LU's session.
        SecurityController.getInstance().getLogger().log(Level.WARNING, "The Terminalsession of " + luName + " got shut down by " + user);
    }

    public SessionHandler<TerminalSession> getTerminalHandler()
    {
        return terminalHandler;
    }

    public void closeAllTerminalSessions()
    {
        terminalHandler.closeAllSessions();
    }

    /**
     * Verifies the licence file once for PRODUCT_ID, then starts a permanent licence check on its
     * own scheduled executor; a LicenceException is logged, printed and rethrown so main aborts
     * startup.
     */
    void licenseCheck() throws LicenceException
    {
        try {
            LOG.log(Level.INFO, "License verification");
            System.out.println("License verification");
            LicenceService licenceService = new LicenceService(new CryptoService(), TRX_ENGINE_LICENCE);
            licenceService.verifyLicence(PRODUCT_ID);
            LOG.log(Level.INFO, "License verification success: {0}", licenceService.getLicenceInfoShort());
            System.out.println("License verification success: " + licenceService.getLicenceInfoShort());

            // In-memory settings for the scheduled executor that carries the permanent licence
            // check.
            var service = new MapConfigurationService();
            service.setProperty("multithreading.await_termination_timeout_sec", 1);
            service.setProperty("multithreading.maximumPoolSize", 100);
            service.setProperty("multithreading.corePoolSize", 20);
            service.setProperty("collectors.collection_interval_sec", 1);

            service.setProperty("cli.max_line_count", 100);

            LicenceCheckService.startPermanentCheck(new ExecutionManagerScheduled("LicenceExec", service), PRODUCT_ID, TRX_ENGINE_LICENCE);
        } catch (LicenceException e) {
            LOG.log(Level.SEVERE, "License verification failed: {0}", e.getMessage());
            System.out.println("License verification failed: " + e.getMessage());
            throw e;
        }

    }
}
