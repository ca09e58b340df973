/*
 * Runs one embedded Tomcat for the web configuration: getInstance creates the single instance on
 * first use and init sets up the server before start and stop are called on it. The server works
 * in a tmwebconfig directory under the current directory, with a root context whose monitoring
 * paths all go to MonitorServlet and the TMAdmin web application mounted at /TMAdmin.
 */
package de.taldania.spgtm.webconf;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.exception.InitializationException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat wrapper
 */
public class ETomcat {

    /**
     * Created by the first getInstance call; later calls return the same object.
     */
    private static ETomcat instance;
    private Tomcat tomcat;
    private Logger logger = Logger.getLogger(ETomcat.class.getName());
    private int port = 8080;

    public static ETomcat getInstance() {
        if (instance == null) {
            instance = new ETomcat();
            // init catches and logs its own errors, so an instance is returned even if setup
            // stopped part way.
            instance.init();
        }
        return instance;
    }

    public void start() throws InitializationException {
        try {
            tomcat.start();
            logger.log(Level.INFO, "Tomcat gestartet");
        } catch (LifecycleException e) {
            throw new InitializationException("embedded tomcat can't start", e);
        }
    }

    public void stop() {
        try {
            tomcat.stop();
        } catch (LifecycleException e) {
            logger.log(Level.WARNING, "embedded tomcat can't stop", e);
        }
    }

    /**
     * Prefers an unpacked directory and falls back to a .war file: with appDir "/w/tmwebconfig/"
     * and "TMAdmin", "/w/tmwebconfig/TMAdmin" is used if it exists, else
     * "/w/tmwebconfig/TMAdmin.war", and if neither exists an InitializationException is thrown.
     */
    private String getAppName(String appDir, String baseName) throws InitializationException {
        String appName = appDir + baseName;
        File fAppName = new File(appName);
        if (!(fAppName.exists())) {
            appName = appName + ".war";
            fAppName = new File(appName);
        }
        logger.log(Level.INFO, "TRX Engine folder exists = " + fAppName.getAbsolutePath());
        if (!fAppName.exists()) {
            throw new InitializationException(String.format("%s does not exist", fAppName));
        }
        logger.log(Level.INFO, "TRX Engine app name = " + fAppName.getAbsolutePath());
        return appName;
    }

    private void init() {
        tomcat = new Tomcat();
        // The configured port replaces the default 8080 before the connector is set up.
        port = ConfigurationHandler.getInstance().getWebconfigport();
        try {
            String baseDir = new File(".").getAbsolutePath() + File.separatorChar + "tmwebconfig";
            tomcat.setBaseDir(baseDir);

            String appDir = baseDir + File.separatorChar;

            // A plain context: it serves MonitorServlet and no files.
            Context ctx = tomcat.addContext("", baseDir);
            Tomcat.addServlet(ctx, "MonitorServlet", "de.taldania.spgtm.monitoring.MonitorServlet");
            ctx.addServletMapping("", "MonitorServlet");
            ctx.addServletMapping("/getStats", "MonitorServlet");
            ctx.addServletMapping("/getMPS", "MonitorServlet");
            ctx.addServletMapping("/killMPS", "MonitorServlet");

            // A missing TMAdmin application throws here and ends init, so the port and thread
            // settings below are then not applied.
            tomcat.addWebapp("/TMAdmin", getAppName(appDir, "TMAdmin"));

            tomcat.setPort(port);

            // Limits the connector to two request threads.
            tomcat.getConnector().setAttribute("maxThreads", 2);

            logger.log(Level.INFO, "Tomcat-Port " + port);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Tomcat startup", e);
        }
    }
}
