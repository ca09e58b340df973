/*
 * Holds the TM server configuration as a process-wide singleton. getInitInstance builds it from a
 * persistence provider and then, in this order, reads the configuration data, loads the MFS format
 * descriptions plus two built-in formats, opens the database connection and initialises the stage
 * table. getInstance hands out the instance only after that and fails before it. Most getters pass
 * values straight through from ConfigData; the LDAP DN getters append the base name, and the date,
 * time and host name helpers keep their own state.
 */
package de.taldania.spgtm.admin;

import de.taldania.spgtm.db.DBConnector;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.exception.InitializationException;
import de.taldania.spgtm.mfs.Format;
import de.taldania.spgtm.mfs.FormatStore;
import de.taldania.spgtm.mfs.LoginFormat;
import de.taldania.spgtm.mfs.MFSUtil;
import de.taldania.spgtm.mfs.StartFormat;
import de.taldania.spgtm.security.SecurityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration reader / writer for TM Server.
 */
public class ConfigurationHandler {
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Assigned before init runs and reset to null if init fails.
     */
    private static ConfigurationHandler instance = null;
    /**
     * SimpleDateFormat instances are not thread-safe; these shared ones are used only inside the
     * synchronized getDateString and getTimeString.
     */
    private static DateFormat DF_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat DF_TIME = new SimpleDateFormat("HH:mm:ss");

    private FormatStore formatStore;
    private String hostname = null;
    private Connection con;
    private ConfigData configData;
    /**
     * Cleared at the start of every init; otherwise changed only through setRestartRequired.
     */
    private boolean restartRequired = false;

    private ConfigurationHandler(ConfigPersistenceProvider persistenceProvider) throws InitializationException {
        configData = new ConfigData(persistenceProvider);
    }

    private ConfigurationHandler(ConfigData configData) {
        this.configData = configData;
    }

    /**
     * Needs a prior successful getInitInstance call; otherwise it throws a RuntimeException
     * instead of returning null.
     */
    public static ConfigurationHandler getInstance() {
        if (instance == null) {
            throw new RuntimeException("kein Aufruf von getInitInstance");
        }
        return instance;
    }

    /**
     * Only the first successful call uses the given provider; later calls return the existing
     * instance and ignore the argument. After a failed init the next call tries again.
     */
    public static ConfigurationHandler getInitInstance(ConfigPersistenceProvider persistenceProvider) throws InitializationException {
        if (instance == null) {
            instance = new ConfigurationHandler(persistenceProvider);
            try {
                instance.init();
            } catch (InitializationException | RuntimeException e) {
                instance = null;
                throw e;
            }
        }
        return instance;
    }

    /**
     * Falls back to DefaultPersistenceProvider, which takes the file name from a system property;
     * once an instance exists nothing is read.
     */
    public static ConfigurationHandler getInitInstance() throws InitializationException {
        if (instance == null) {
            getInitInstance(new DefaultPersistenceProvider());
        }
        return instance;
    }

    /**
     * Order matters: MFS and DB setup read values that readFromFile has just loaded, and
     * StageTable.init runs only after the connection field is set. Any failure propagates, and
     * getInitInstance then discards the instance.
     */
    private void init() throws InitializationException {
        restartRequired = false;
        try {
            configData.readFromFile();
        } catch (IOException e) {
            throw new InitializationException("can't read configuration", e);
        }

        initMFS();
        initDB();
        StageTable.init();
    }

    private void initMFS() throws InitializationException {
        String mfsPath = configData.getMfsPath();

        // A missing MfsPath aborts initialisation, since no folder list can be built.
        if (mfsPath == null) {
            throw new InitializationException("missing property: MfsPath");
        }

        // ; on windows, : otherwise
        final String seperators;
        // The separator is chosen from the path itself. "/a/maps:/b/maps" contains a slash, so ":"
        // splits it into two folders. "C:\maps;D:\maps" contains a backslash, so only ";" splits
        // it and the drive colons survive. A path with neither kind of slash is split on both
        // characters, and a slash wins if both kinds appear.
        if (mfsPath.contains("/")) {
            seperators = ":";
        } else if (mfsPath.contains("\\")) {
            seperators = ";";
        } else {
            seperators = ";:";
        }
        // The path is trimmed first, and StringTokenizer skips empty tokens, so doubled separators
        // add no empty folder.
        StringTokenizer st = new StringTokenizer(mfsPath.trim(), seperators);
        ArrayList<String> folders = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            folders.add(st.nextToken());
        }
        Map<String, Format[]> allMaps = MFSUtil.readMFSDescriptions(folders);

        // add buildin formats
        allMaps.put("SPGTMOUT", new Format[] { new StartFormat() });
        // These are put after the read maps, so the two keys replace any same-named descriptions
        // found in the folders.
        allMaps.put("STMLINOUT", new Format[] { new LoginFormat() });
        formatStore = new FormatStore(folders, allMaps);
    }
    
    
    /**
     * Public, so it can be called again later. Each call loads a connector class by name (DB2,
     * Oracle, or PostgreSQL for any other value, null included) and replaces the stored
     * connection. Reflection or connection failures become InitializationException.
     */
    public void initDB() throws InitializationException {
        // get DB connection
        DBConnector connector = null;
        try {
            if (configData.getDbType() == DBType.DB2) {
                connector = (DBConnector) Class.forName("de.taldania.spgtm.db.DB2Connector").newInstance();
            } else if (configData.getDbType() == DBType.Oracle) {
                connector = (DBConnector) Class.forName("de.taldania.spgtm.db.OracleConnector").newInstance();
            } else {
                connector = (DBConnector) Class.forName("de.taldania.spgtm.db.PostgreSQLConnector").newInstance();
            }
        } catch (Exception e) {
            throw new InitializationException("can't connect to DB", e);
        }
        try {
            con = connector.getConnection(configData.getDatabaseProperties());
        } catch (SQLException e) {
            throw new InitializationException("DB Connection could not be established", e);
        }
    }


    public ConfigData getConfigData() {
        return configData;
    }

    public int getTerminalPort() {
        return configData.getTerminalPort();
    }

    public String getLdapServer() {
        return configData.getLdapServer();
    }

    public int getLdapPort() {
        return configData.getLdapPort();
    }

    public String getLdapBaseName() {
        return configData.getLdapBasename();
    }

    /**
     * Joins attribute and base name with a comma, so "uid=x" and "ou=users" give "uid=x,ou=users";
     * the other DN getters below follow the same pattern.
     */
    public String getLdapUserDN() {
        return configData.getLdapUserAttribute() + "," + configData.getLdapBasename();
    }

    /**
     * 
     * @return complete LDAP DN e.g. <ldaptechnicaluser>,ou=users
     */
    public String getLdapTechnicalUserDN() {
        return configData.getLdapTechnicalUser() + "," + configData.getLdapBasename();
    }

    public String getLdapTechnicalPwd() {
        return configData.getLdapTechnicalPwd();
    }

    public int getLdapCheckUserGroupsInterval() {
        return configData.getLdapCheckUserGroupsInterval();
    }

    public int getLdapCheckTrxGroupsInterval() {
        return configData.getLdapCheckTrxGroupsInterval();
    }

    public String getLdapGroupDN() {
        return configData.getLdapDnGroup() + "," + configData.getLdapBasename();
    }

    public String getLdapTrxDN() {
        return configData.getLdapDnTrx() + "," + configData.getLdapBasename();
    }

    public String getLdapImsDN() {
        return configData.getLdapDnIms() + "," + configData.getLdapBasename();
    }

    public String getLdapDefaultGroup() {
        return configData.getLdapDefaultGroup();
    }

    public String getLdapPolicy() {
        return configData.getLdapPolicy();
    }

    public String getMfsPath() {
        return configData.getMfsPath();
    }

    public String getCobolPath() {
        return configData.getCobolPath();
    }

    public String getEcobolLibPath() {
        return configData.getEcobolLibPath();
    }

    public FormatStore getFormatStore() {
        return formatStore;
    }

    public SecurityController.AuthMethod getAuthMethod() {
        return configData.getAuthMethod();
    }

    public String getTmServerName() {
        return configData.getTmServerName();
    }

    public String getTrxLogDir() {
        return configData.getTrxLogDir();
    }

    public int getWebconfigport() {
        return configData.getWebConfigPort();
    }

    public int getSessionTimeout() {
        return configData.getSessionTimeout();
    }
    
    public synchronized String getDateString() {
        return DF_DATE.format(new Date());
    }
    
    public synchronized String getTimeString() {
        return DF_TIME.format(new Date());
    }

    public String getStartTrx() {
        return configData.getStartTrx();
    }

    public String getInitTrx() {
        return configData.getInitTrx();
    }

    public DBType getDbtype() {
        return configData.getDbType();
    }

    public String getDbserver() {
        return configData.getDbServer();
    }

    public int getDbport() {
        return configData.getDbport();
    }

    public String getDbname() {
        return configData.getDbName();
    }

    public String getDbschema() {
        return configData.getDbSchema();
    }

    public String getDb2PackageSet() {
        return configData.getDb2PackageSet();
    }

    public String getDbuser() {
        return configData.getDbuser();
    }

    public String getDbpwd() {
        return configData.getDbpwd();
    }
    
    /**
     * Looked up once and cached; on failure "(unknown)" is cached as well, so the lookup is not
     * retried.
     */
    public String getHostname() {
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostname = "(unknown)";
                Logger.getLogger(ConfigurationHandler.class.getPackage().getName()).log(Level.WARNING, "cant get hostname", e);
            }
        }
        return hostname;
    }

    public int getFreeIPPosition() {
        return configData.getFreeIPPosition();
    }
    
    public int getMaxMps() {
        return configData.getMaxMps();
    }

    /**
     * Null until initDB has succeeded; every caller gets this same connection object.
     */
    public Connection getConnection() {
        return con;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public int getImsConnectPort() {
        return configData.getImsConnectPort();
    }

    public String getImsLogDir() {
        return configData.getImsLogDir();
    }

    public int getImsLogSize() {
        return configData.getImsLogSize();
    }

    public String getImsLogDelimiter() {
        return configData.getImsLogDelimiter();
    }

    public int getImsLogCount() {
        return configData.getImsLogCount();
    }

    public boolean isImsLogEnabled() {
        return configData.isImsLogEnabled();
    }

    public boolean isProvideDbConnectionToTrx() {
        return configData.isProvideDbConnectionToTrx();
    }
}
