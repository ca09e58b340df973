/*
 * Loads server settings from a properties text, supplied by a persistence provider, into typed
 * fields. Loading applies defaults and rejects missing or non-numeric mandatory values. activate
 * compares another instance with this one and rewrites the stored text line by line, so that only
 * changed keys are replaced or removed and keys not yet present are appended. For each change it
 * either applies the value at once (only MaxMps) or tells ConfigurationHandler that a restart is
 * required. getProperties flattens the fields into a sorted map for that comparison, and
 * getDatabaseProperties builds the subset of settings for the database.
 */
package de.taldania.spgtm.admin;

import de.taldania.spgtm.exception.InitializationException;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.server.mps.MpsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * An instance and its clones share one persistence provider, so activate on any of them reads and
 * writes the same store. readFromFile must run before getProperties or activate is used, because
 * those call toString on authMethod and dbType, which stay null until it runs.
 */
public class ConfigData implements Cloneable {

    /**
     * These key strings are matched exactly against the stored lines in activate and against the
     * keys in the maps, so renaming a constant changes which stored line a field is read from and
     * written to.
     */
    private static final String P_TM_SERVER_NAME = "TMServerName";
    private static final String P_TERMINAL_PORT = "TerminalPort";
    private static final String P_MFS_PATH = "MfsPath";
    private static final String P_COBOL_PATH = "CobolPath";
    private static final String P_ECOBOLLIB_PATH = "EcobolLibPath";

    private static final String P_IMS_CONNECT_PORT = "ImsConnectPort";

    private static final String P_AUTH_METHOD = "AuthMethod";

    private static final String P_LDAP_SERVER = "LDAPServer";
    private static final String P_LDAP_PORT = "LDAPPort";
    private static final String P_LDAP_BASENAME = "LDAPBasename";
    private static final String P_LDAP_USER_ATTRIBUTE = "LDAPUserAttribute";
    private static final String P_LDAP_TECHNICAL_USER = "LDAPTechnicalUser";
    private static final String P_LDAP_TECHNICAL_PWD = "LDAPTechnicalPwd";
    private static final String P_LDAP_CHECK_USER_GROUPS_INTERVAL = "LDAPCheckUserGroupsInterval";
    private static final String P_LDAP_CHECK_TRX_GROUPS_INTERVAL = "LDAPCheckTrxGroupsInterval";
    private static final String P_LDAP_DN_GROUP = "LDAPDnGroup";
    private static final String P_LDAP_DN_TRX = "LDAPDnTrx";
    private static final String P_LDAP_DEFAULT_GROUP = "LDAPDefaultGroup";
    private static final String P_LDAP_POLICY = "LDAPPolicy";
    private static final String P_LDAP_DN_IMS = "LDAPDnIms";

    /**
     * The database keys are also the keys of the Properties built by getDatabaseProperties.
     */
    private static final String P_DATABASE_TYPE = "db-type";
    private static final String P_DATABASE_SERVER = "db-server";
    private static final String P_DATABASE_NAME = "db-name";
    private static final String P_DATABASE_PORT = "db-port";
    private static final String P_DATABASE_USER = "db-user";
    private static final String P_DATABASE_PWD = "db-pwd";
    private static final String P_DATABASE_SCHEMA = "db-schema";
    private static final String P_DATABASE_PACKAGE_SET = "db-package-set";
    private static final String P_DATABASE_LDAP1 = "db-ldap1";
    private static final String P_DATABASE_LDAPPORT1 = "db-ldapport1";
    private static final String P_DATABASE_LDAP2 = "db-ldap2";
    private static final String P_DATABASE_LDAPPORT2 = "db-ldapport2";
    private static final String P_DATABASE_LDAPCTX = "db-ldapctx";

    private static final String P_TRX_LOG_DIR = "TrxLogDir";
    private static final String P_IMS_LOG_ENABLED = "ImsLogEnabled";
    private static final String P_IMS_LOG_DIR = "ImsLogDir";
    private static final String P_IMS_LOG_DELIMITER = "ImsLogDelimiter";
    private static final String P_IMS_LOG_COUNT = "ImsLogCount";
    private static final String P_IMS_LOG_SIZE = "ImsLogSize";

    private static final String P_WEB_CONFIG_PORT = "WebConfigPort";
    private static final String P_SESSION_TIME_OUT = "SessionTimeout";
    private static final String P_START_TRANSACTION = "StartTransaction";
    private static final String P_FREE_IP_POSITION = "FreeIPPosition";
    private static final String P_MAX_MPS = "MaxMps";
    private static final String P_PROVIDE_DB_CONNECTION_TO_TRX = "ProvideDbConnectionToTrx";


    private static final String P_INIT_TRANSACTION = "InitTransaction";


    /**
     * Keys whose change is applied at once by setNoRestartProperty instead of raising the restart
     * flag. setNoRestartProperty only has a branch for MaxMps, so any other key listed here would
     * be neither applied nor flagged.
     */
    private static final String[] NO_RESTART_PROPS = {P_MAX_MPS};



    private String tmServerName;
    private int terminalPort;
    private String mfsPath;
    private String cobolPath;
    private String ecobolLibPath;
    private int imsConnectPort;

    /**
     * Decides whether readFromFile reads the LDAP fields at all.
     */
    private SecurityController.AuthMethod authMethod;

    /**
     * Filled only when authMethod is LDAP; otherwise they keep whatever they held before, which is
     * null or 0 on a fresh instance.
     */
    private String ldapServer;
    private int ldapPort;
    private String ldapBasename;
    private String ldapUserAttribute;
    private String ldapTechnicalUser;
    private String ldapTechnicalPwd;
    private int ldapCheckUserGroupsInterval;
    private int ldapCheckTrxGroupsInterval;
    private String ldapDnGroup;
    private String ldapDnTrx;
    private String ldapDefaultGroup;
    private String ldapDnIms;
    private String ldapPolicy;

    private DBType dbType;
    private String dbServer;
    private int dbport;
    private String dbName;
    private String dbuser;
    private String dbpwd;
    private String dbSchema;
    private String db2PackageSet;
    private String dbLdap1;
    private String dbLdapPort1;
    private String dbLdap2;
    private String dbLdapPort2;
    private String dbLdapCtx;

    private String trxLogDir;
    private boolean imsLogEnabled;
    private String imsLogDir;
    private String imsLogDelimiter;
    private int imsLogCount;
    private int imsLogSize;

    private int webConfigPort;
    private int sessionTimeout;
    private String startTrx;
    private String initTrx;

    /**
     * readFromFile keeps this within 0 to 4, but the setter does not check the range.
     */
    private int freeIPPosition;
    /**
     * The only field that activate can change on this instance, through setNoRestartProperty.
     */
    private int maxMps;
    private boolean provideDbConnectionToTrx;


    //used to read and write back properties
    private ConfigPersistenceProvider persistenceProvider;



    /**
     * Every field keeps its Java default (null, 0 or false) until readFromFile has run.
     */
    public ConfigData(ConfigPersistenceProvider persistenceProvider) {
        this.persistenceProvider = persistenceProvider;
    }

    /**
     * A present value is trimmed but not checked, so "Key=   " yields "" rather than the default.
     */
    private static String getProperty(Properties properties, String property, String defaultVal) {
        String s = properties.getProperty(property);
        if(s == null) {
            return defaultVal;
        }
        return s.trim();
    }

    /**
     * Only checks that the key is present; an empty value passes as "".
     */
    private static String getMandatoryProperty(Properties properties, String property) throws InitializationException {
        String s = properties.getProperty(property);
        if(s == null) {
            throw new InitializationException("missing property \"" + property + '"');
        }

        return s.trim();
    }

    /**
     * A missing key gives the "missing property" message and an unparsable value gives "must be
     * numeric". For example " 8080 " becomes 8080 after trimming, while "80a" fails.
     */
    private static int getMandatoryInt(Properties properties, String property) throws InitializationException {
        try {
            return Integer.parseInt(getMandatoryProperty(properties, property));
        } catch(NumberFormatException ex) {
            throw new InitializationException("property \"" + property + "\" must be numeric");
        }
    }

    /**
     * An absent key gives the default, but a key that is present must parse. An empty value such
     * as "Key=" leads to parseInt("") and so throws the numeric error.
     */
    private static int getInt(Properties properties, String property, int defaultVal) throws InitializationException {
        String s = properties.getProperty(property);
        if(s == null) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch(NumberFormatException ex) {
            throw new InitializationException("property \"" + property + "\" must be numeric. Current value: '" + s +"'");
        }
    }

    /**
     * Absent gives false, since parseBoolean(null) is false. Only "true" in any letter case gives
     * true, and the value is not trimmed, so "true " with a trailing blank reads as false.
     */
    private static boolean getBoolean(Properties properties, String property) {
        String s = properties.getProperty(property);
        return Boolean.parseBoolean(s);
    }

    /**
     * Fields are assigned one by one in the order below, so an exception partway leaves the
     * earlier fields updated and the later ones as they were.
     */
    public void readFromFile() throws InitializationException, IOException {
        Properties properties = new Properties();
        // Open property file (try-with-resources)
        try (Reader reader = persistenceProvider.getReader()) {
            properties.load(reader);
        }

        tmServerName = getProperty(properties, P_TM_SERVER_NAME, "SPGTM001");
        terminalPort = getMandatoryInt(properties, P_TERMINAL_PORT);
        mfsPath = getMandatoryProperty(properties, P_MFS_PATH);
        cobolPath = getMandatoryProperty(properties, P_COBOL_PATH);
        ecobolLibPath = getMandatoryProperty(properties, P_ECOBOLLIB_PATH);
        // -1 when absent.
        imsConnectPort = getInt(properties, P_IMS_CONNECT_PORT, -1);

        // valueOf needs the exact, case-sensitive enum constant name. An unknown name throws
        // IllegalArgumentException, not InitializationException.
        authMethod = SecurityController.AuthMethod.valueOf(getMandatoryProperty(properties, P_AUTH_METHOD));

        if(authMethod == SecurityController.AuthMethod.LDAP) {
            ldapServer = getMandatoryProperty(properties, P_LDAP_SERVER);
            // Defaults to 389 when the key is absent.
            ldapPort = getInt(properties, P_LDAP_PORT, 389);
            ldapBasename = getMandatoryProperty(properties, P_LDAP_BASENAME);
            ldapUserAttribute = getMandatoryProperty(properties, P_LDAP_USER_ATTRIBUTE);
            ldapTechnicalUser = getMandatoryProperty(properties, P_LDAP_TECHNICAL_USER);
            ldapTechnicalPwd = getMandatoryProperty(properties, P_LDAP_TECHNICAL_PWD);
            ldapCheckUserGroupsInterval = getInt(properties, P_LDAP_CHECK_USER_GROUPS_INTERVAL, -1);
            ldapCheckTrxGroupsInterval = getInt(properties, P_LDAP_CHECK_TRX_GROUPS_INTERVAL, -1);
            ldapDnGroup = getMandatoryProperty(properties, P_LDAP_DN_GROUP);
            ldapDnTrx = getMandatoryProperty(properties, P_LDAP_DN_TRX);
            // Optional; stays null when absent.
            ldapDefaultGroup = getProperty(properties, P_LDAP_DEFAULT_GROUP, null);
            ldapDnIms = getMandatoryProperty(properties, P_LDAP_DN_IMS);
            ldapPolicy = getMandatoryProperty(properties, P_LDAP_POLICY);
        }

        // Only the three exact spellings are accepted. An absent key gives null, and a spelling
        // such as "postgresql" also falls through to the exception.
        String dbTypeTmp = getProperty(properties, P_DATABASE_TYPE, null);
        if ("DB2".equals(dbTypeTmp)) {
            dbType = DBType.DB2;
        } else if("Oracle".equals(dbTypeTmp)) {
            dbType = DBType.Oracle;
        } else if("PostgreSQL".equals(dbTypeTmp)){
            dbType = DBType.PostgreSQL;
        } else{
            throw new InitializationException("Unexpected database specified.");
        }

        dbServer = getProperty(properties, P_DATABASE_SERVER, null);
        dbName = getMandatoryProperty(properties, P_DATABASE_NAME);
        // Defaults to 0 when absent; getDatabaseProperties still passes it on as "0".
        dbport = getInt(properties, P_DATABASE_PORT,0);
        dbuser = getProperty(properties, P_DATABASE_USER, null);
        dbpwd = getProperty(properties, P_DATABASE_PWD, null);
        dbSchema = getProperty(properties, P_DATABASE_SCHEMA, "SPEEDGTM");
        // Mandatory whatever the database type.
        db2PackageSet = getMandatoryProperty(properties, P_DATABASE_PACKAGE_SET);
        // These default to "" rather than null; getDatabaseProperties treats both as unset and
        // leaves the entries out.
        dbLdap1 = getProperty(properties, P_DATABASE_LDAP1, "");
        dbLdapPort1 = getProperty(properties, P_DATABASE_LDAPPORT1, "");
        dbLdap2 = getProperty(properties, P_DATABASE_LDAP2, "");
        dbLdapPort2 = getProperty(properties, P_DATABASE_LDAPPORT2, "");
        dbLdapCtx = getProperty(properties, P_DATABASE_LDAPCTX, "");

        trxLogDir = getMandatoryProperty(properties, P_TRX_LOG_DIR);
        imsLogDir = getMandatoryProperty(properties, P_IMS_LOG_DIR);
        imsLogDelimiter = getProperty(properties, P_IMS_LOG_DELIMITER, ";");
        imsLogCount = getInt(properties, P_IMS_LOG_COUNT, 20);
        imsLogSize = getInt(properties, P_IMS_LOG_SIZE, 5120);
        // False unless the value is exactly "true", ignoring letter case.
        imsLogEnabled = getBoolean(properties, P_IMS_LOG_ENABLED);

        // Both default to -1 when absent.
        webConfigPort = getInt(properties, P_WEB_CONFIG_PORT, -1);
        sessionTimeout = getInt(properties, P_SESSION_TIME_OUT, -1);
        startTrx = getProperty(properties, P_START_TRANSACTION, null);
        initTrx = getProperty(properties, P_INIT_TRANSACTION, null);
        // Values out of range fall back to 1 without an error: 7 becomes 1 and -2 becomes 1, while
        // 0 and 4 are kept.
        freeIPPosition = getInt(properties, P_FREE_IP_POSITION, 1);
        if(freeIPPosition < 0 || freeIPPosition > 4) {
            freeIPPosition = 1;
        }
        // Mandatory; activate can later apply a changed value without a restart.
        maxMps = getMandatoryInt(properties, P_MAX_MPS);
        provideDbConnectionToTrx = getBoolean(properties, P_PROVIDE_DB_CONNECTION_TO_TRX);
    }

    /**
     * Puts every field under its key as text, with ints and booleans in decimal or "true"/"false"
     * form. The LDAP keys are included even when authMethod is not LDAP, with null values, which
     * TreeMap accepts. getDifference builds this map on both instances, so both sides always carry
     * the same key set.
     */
    private Map<String, String> getProperties() {
        Map<String, String> props = new TreeMap<>();
        props.put(P_TM_SERVER_NAME, tmServerName);
        props.put(P_TERMINAL_PORT, Integer.toString(terminalPort));
        props.put(P_MFS_PATH, mfsPath);
        props.put(P_COBOL_PATH, cobolPath);
        props.put(P_ECOBOLLIB_PATH, ecobolLibPath);

        props.put(P_IMS_CONNECT_PORT, Integer.toString(imsConnectPort));

        props.put(P_AUTH_METHOD, authMethod.toString());
        props.put(P_LDAP_SERVER, ldapServer);
        props.put(P_LDAP_PORT, Integer.toString(ldapPort));
        props.put(P_LDAP_BASENAME, ldapBasename);
        props.put(P_LDAP_USER_ATTRIBUTE, ldapUserAttribute);
        props.put(P_LDAP_TECHNICAL_USER, ldapTechnicalUser);
        props.put(P_LDAP_TECHNICAL_PWD, ldapTechnicalPwd);
        props.put(P_LDAP_CHECK_USER_GROUPS_INTERVAL, Integer.toString(ldapCheckUserGroupsInterval));
        props.put(P_LDAP_CHECK_TRX_GROUPS_INTERVAL, Integer.toString(ldapCheckTrxGroupsInterval));
        props.put(P_LDAP_DN_GROUP, ldapDnGroup);
        props.put(P_LDAP_DN_TRX, ldapDnTrx);
        props.put(P_LDAP_DEFAULT_GROUP, ldapDefaultGroup);
        props.put(P_LDAP_DN_IMS, ldapDnIms);
        props.put(P_LDAP_POLICY, ldapPolicy);

        props.put(P_DATABASE_TYPE, dbType.toString());
        props.put(P_DATABASE_SERVER, dbServer);
        props.put(P_DATABASE_NAME, dbName);
        props.put(P_DATABASE_PORT, Integer.toString(dbport));
        props.put(P_DATABASE_USER, dbuser);
        props.put(P_DATABASE_PWD, dbpwd);
        props.put(P_DATABASE_SCHEMA, dbSchema);
        props.put(P_DATABASE_PACKAGE_SET, db2PackageSet);
        props.put(P_DATABASE_LDAP1, dbLdap1);
        props.put(P_DATABASE_LDAPPORT1, dbLdapPort1);
        props.put(P_DATABASE_LDAP2, dbLdap2);
        props.put(P_DATABASE_LDAPPORT2, dbLdapPort2);
        props.put(P_DATABASE_LDAPCTX, dbLdapCtx);

        props.put(P_TRX_LOG_DIR, trxLogDir);
        props.put(P_IMS_LOG_DIR, imsLogDir);
        props.put(P_IMS_LOG_DELIMITER, imsLogDelimiter);
        props.put(P_IMS_LOG_SIZE, Integer.toString(imsLogSize));
        props.put(P_IMS_LOG_COUNT, Integer.toString(imsLogCount));
        props.put(P_IMS_LOG_ENABLED, Boolean.toString(imsLogEnabled));

        props.put(P_WEB_CONFIG_PORT, Integer.toString(webConfigPort));
        props.put(P_SESSION_TIME_OUT, Integer.toString(sessionTimeout));
        props.put(P_START_TRANSACTION, startTrx);

        props.put(P_INIT_TRANSACTION, initTrx);

        props.put(P_FREE_IP_POSITION, Integer.toString(freeIPPosition));
        props.put(P_MAX_MPS, Integer.toString(maxMps));
        props.put(P_PROVIDE_DB_CONNECTION_TO_TRX, Boolean.toString(provideDbConnectionToTrx));
        return props;
    }

    /**
     * Null-safe inequality: both null counts as equal, and exactly one null counts as different.
     */
    private static boolean notEquals(String s1, String s2) {
        if(s1 == null) {
            return s2 != null;
        }
        if(s2 == null) {
            return true;
        }
        return !s1.equals(s2);
    }

    /**
     * Only the keys of newProps are checked. A key whose value is null on both sides counts as
     * equal. A value that is null on one side only counts as a change and is stored with the new
     * value, which may be null: activate then drops the setting from the store.
     */
    private Map<String, String> getDifference(Map<String, String> newProps) {
        Map<String, String> diffs = new TreeMap<>();
        Map<String, String> props = getProperties();
        // For example, if newConfig has maxMps 8 and this instance has 5, with everything else
        // equal, the result is {MaxMps=8}.
        newProps.forEach((k,v) -> {
            if(notEquals(v, props.get(k))) {
                diffs.put(k, v);
            }
        });
        return diffs;
    }

    /**
     * Runs once per changed key while activate writes the store. MaxMps is applied at once; any
     * other key only raises the restart flag.
     */
    private void propertyChanged(String name, String value) {
        if(Arrays.asList(NO_RESTART_PROPS).contains(name)) {
            setNoRestartProperty(name, value);
        } else {
            ConfigurationHandler.getInstance().setRestartRequired(true);
        }
    }

    /**
     * Apart from MaxMps, this instance's fields are left unchanged here; only the stored text and
     * the restart flag reflect the other changes.
     */
    public void activate(ConfigData newConfig) throws InitializationException, IOException {
        Map<String, String> diffs = getDifference(newConfig.getProperties());
        // With no differences the store is neither read nor written.
        if(diffs.isEmpty()) {
            return;
        }
        // The whole text is read and the reader closed before getWriter is called, so writing
        // starts only after reading has finished. 96 is only a size hint.
        List<String> lines = new ArrayList<>(96);
        try (BufferedReader in = new BufferedReader(persistenceProvider.getReader())) {
            String line;
            while((line = in.readLine()) != null) {
                lines.add(line);
            }
        }
        // Splits a line on "=" together with the blanks around it. A line such as "Key=" splits
        // into one part (trailing empty strings are dropped), and a value that contains "=" splits
        // into three. Both kinds are copied unchanged, and a changed key found only on such lines
        // is appended at the end instead.
        Pattern p = Pattern.compile("\\s*=\\s*");
        try (BufferedWriter out = new BufferedWriter(persistenceProvider.getWriter())) {
            for(String line: lines) {
                String[] parts = p.split(line);
                if(parts.length != 2) {
                    out.write(line);
                    out.newLine();
                    continue;
                }

                // Leading blanks and comment markers stay part of the name, so "# MaxMps=4" or "
                // MaxMps=4" never match the key and are copied as they are.
                String propertyName = parts[0];
                // The value is fetched before the containsKey test because null is a valid new
                // value meaning "remove"; get alone cannot tell null from an absent key.
                String newVal = diffs.get(propertyName);
                if(!diffs.containsKey(propertyName)) {
                    out.write(line);
                } else {
                    // A changed line is always written as "name=value" with no spaces, whatever
                    // spacing the original line had. A cleared setting leaves an empty line.
                    if(newVal != null) {
                        out.write(propertyName);
                        out.write('=');
                        out.write(newVal);
                    }

                    // Reported before removal. Removing the key means a second line with the same
                    // key is copied unchanged, and it leaves in diffs only the keys not found in
                    // the text.
                    propertyChanged(propertyName, newVal);
                    diffs.remove(propertyName);
                }
                out.newLine();
            }

            // The remaining keys are appended in sorted key order, because diffs is a TreeMap. A
            // null value writes nothing but is still reported through propertyChanged.
            for (Map.Entry<String, String> entry : diffs.entrySet()) {
                if(entry.getValue() != null) {
                    out.write(entry.getKey());
                    out.write('=');
                    out.write(entry.getValue());
                    out.newLine();
                }

                propertyChanged(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * newVal always parses here, because it comes from Integer.toString of the other instance's
     * maxMps. The delta is taken before setMaxMps so that getMaxMps still returns the old value.
     * For example, going from 5 to 8 gives a delta of 3, and from 8 to 5 gives -3.
     */
    private void setNoRestartProperty(String propertyName, String newVal) {
        if(P_MAX_MPS.equals(propertyName)) {
            int newMaxMps = Integer.parseInt(newVal);
            int delta = newMaxMps - getMaxMps();
            setMaxMps(newMaxMps);
            MpsConfig.getInstance().changeMpsCount(delta);
        }
    }

    /**
     * Object.clone gives a shallow copy. The setters replace references rather than change the
     * objects they point to, so editing the copy leaves this instance's fields as they were, and
     * the copy can then be passed to activate.
     */
    @Override
    public ConfigData clone() {
        try {
            return (ConfigData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; it is only wrapped to satisfy
            // the checked signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the database settings. Server and the LDAP entries are added only when set and
     * non-empty, user and password only when set. Name, port and schema are always put.
     */
    public Properties getDatabaseProperties() {
        Properties prop = new Properties();
        // dbType is stored as the object itself rather than as text, so Properties.getProperty
        // returns null for this key and only get returns it.
        prop.put(P_DATABASE_TYPE, dbType);
        if(!isNullOrEmpty(dbServer)) {
            prop.put(P_DATABASE_SERVER, dbServer);
        }
        prop.put(P_DATABASE_NAME, dbName);
        prop.put(P_DATABASE_PORT, Integer.toString(dbport));
        // User and password are checked only for null, so an empty value is still put, unlike the
        // server and LDAP entries.
        if(dbuser != null) {
            prop.put(P_DATABASE_USER, dbuser);
        }
        if(dbpwd != null) {
            prop.put(P_DATABASE_PWD, dbpwd);
        }
        prop.put(P_DATABASE_SCHEMA, dbSchema);
        if(!isNullOrEmpty(dbLdap1)) {
            prop.put(P_DATABASE_LDAP1, dbLdap1);
        }
        if(!isNullOrEmpty(dbLdapPort1)) {
            prop.put(P_DATABASE_LDAPPORT1, dbLdapPort1);
        }
        if(!isNullOrEmpty(dbLdap2)) {
            prop.put(P_DATABASE_LDAP2, dbLdap2);
        }
        if(!isNullOrEmpty(dbLdapPort2)) {
            prop.put(P_DATABASE_LDAPPORT2, dbLdapPort2);
        }
        if(!isNullOrEmpty(dbLdapCtx)) {
            prop.put(P_DATABASE_LDAPCTX, dbLdapCtx);
        }
        return prop;
    }

    /**
     * True only for null or an empty String. Values from readFromFile are trimmed, so a blank-only
     * value has already become "".
     */
    public boolean isNullOrEmpty(Object o) {
        return o == null || "".equals(o);
    }

    public String getTmServerName() {
        return tmServerName;
    }

    public void setTmServerName(String tmServerName) {
        this.tmServerName = tmServerName;
    }

    public int getTerminalPort() {
        return terminalPort;
    }

    public void setTerminalPort(int terminalPort) {
        this.terminalPort = terminalPort;
    }

    public String getMfsPath() {
        return mfsPath;
    }

    public void setMfsPath(String mfsPath) {
        this.mfsPath = mfsPath;
    }

    public String getCobolPath() {
        return cobolPath;
    }

    public void setCobolPath(String cobolPath) {
        this.cobolPath = cobolPath;
    }

    public String getEcobolLibPath() {
        return ecobolLibPath;
    }

    public void setEcobolLibPath(String ecobolLibPath) {
        this.ecobolLibPath = ecobolLibPath;
    }

    public SecurityController.AuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(SecurityController.AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public int getLdapPort() {
        return ldapPort;
    }

    public void setLdapPort(int ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getLdapBasename() {
        return ldapBasename;
    }

    public void setLdapBasename(String ldapBasename) {
        this.ldapBasename = ldapBasename;
    }

    public String getLdapUserAttribute() {
        return ldapUserAttribute;
    }

    public void setLdapUserAttribute(String ldapUserAttribute) {
        this.ldapUserAttribute = ldapUserAttribute;
    }

    public String getLdapTechnicalUser() {
        return ldapTechnicalUser;
    }

    public void setLdapTechnicalUser(String ldapTechnicalUser) {
        this.ldapTechnicalUser = ldapTechnicalUser;
    }

    public String getLdapTechnicalPwd() {
        return ldapTechnicalPwd;
    }

    public void setLdapTechnicalPwd(String ldapTechnicalPwd) {
        this.ldapTechnicalPwd = ldapTechnicalPwd;
    }

    public int getLdapCheckUserGroupsInterval() {
        return ldapCheckUserGroupsInterval;
    }

    public void setLdapCheckUserGroupsInterval(int ldapCheckUserGroupsInterval) {
        this.ldapCheckUserGroupsInterval = ldapCheckUserGroupsInterval;
    }

    public int getLdapCheckTrxGroupsInterval() {
        return ldapCheckTrxGroupsInterval;
    }

    public void setLdapCheckTrxGroupsInterval(int ldapCheckTrxGroupsInterval) {
        this.ldapCheckTrxGroupsInterval = ldapCheckTrxGroupsInterval;
    }

    public String getLdapDnGroup() {
        return ldapDnGroup;
    }

    public void setLdapDnGroup(String ldapDnGroup) {
        this.ldapDnGroup = ldapDnGroup;
    }

    public String getLdapDnTrx() {
        return ldapDnTrx;
    }

    public void setLdapDnTrx(String ldapDnTrx) {
        this.ldapDnTrx = ldapDnTrx;
    }

    public String getLdapDefaultGroup() {
        return ldapDefaultGroup;
    }

    public void setLdapDefaultGroup(String ldapDefaultGroup) {
        this.ldapDefaultGroup = ldapDefaultGroup;
    }

    public String getLdapDnIms() {
        return ldapDnIms;
    }

    public void setLdapDnIms(String ldapDnIms) {
        this.ldapDnIms = ldapDnIms;
    }

    public String getLdapPolicy() {
        return ldapPolicy;
    }

    public void setLdapPolicy(String ldapPolicy) {
        this.ldapPolicy = ldapPolicy;
    }


    public DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }

    public int getDbport() {
        return dbport;
    }

    public void setDbport(int dbport) {
        this.dbport = dbport;
    }

    public String getDbServer() {
        return dbServer;
    }

    public void setDbServer(String dbServer) {
        this.dbServer = dbServer;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpwd() {
        return dbpwd;
    }

    public void setDbpwd(String dbpwd) {
        this.dbpwd = dbpwd;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public String getDb2PackageSet() {
        return db2PackageSet;
    }

    public void setDb2PackageSet(String db2PackageSet) {
        this.db2PackageSet = db2PackageSet;
    }

    public String getTrxLogDir() {
        return trxLogDir;
    }

    public void setTrxLogDir(String trxLogDir) {
        this.trxLogDir = trxLogDir;
    }

    public String getImsLogDir() {
        return imsLogDir;
    }

    public void setImsLogDir(String imsLogDir) {
        this.imsLogDir = imsLogDir;
    }

    public boolean isImsLogEnabled() {
        return imsLogEnabled;
    }

    public void setImsLogEnabled(boolean imsLogEnabled) {
        this.imsLogEnabled = imsLogEnabled;
    }

    public int getWebConfigPort() {
        return webConfigPort;
    }

    public void setWebConfigPort(int webConfigPort) {
        this.webConfigPort = webConfigPort;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getStartTrx() {
        return startTrx;
    }

    public void setStartTrx(String startTrx) {
        this.startTrx = startTrx;
    }

    public String getInitTrx() {
        return initTrx;
    }

    public void setInitTrx(String initTrx) {
        this.initTrx = initTrx;
    }

    public int getFreeIPPosition() {
        return freeIPPosition;
    }

    /**
     * No range check here, unlike readFromFile's clamping to 0 to 4; a value set here is written
     * out as it stands by activate.
     */
    public void setFreeIPPosition(int freeIPPosition) {
        this.freeIPPosition = freeIPPosition;
    }

    public int getMaxMps() {
        return maxMps;
    }

    /**
     * Called by setNoRestartProperty before the MPS count is adjusted.
     */
    public void setMaxMps(int maxMps) {
        this.maxMps = maxMps;
    }

    public void setImsConnectPort(int port){
        imsConnectPort = port;
    }

    /**
     * -1 when the key was absent.
     */
    public int getImsConnectPort() {
        return imsConnectPort;
    }

    /**
     * The IMS log size, delimiter and count have no setters, so a clone always carries the values
     * it was copied with, and activate finds no change for these keys.
     */
    public int getImsLogSize() {
        return imsLogSize;
    }

    public String getImsLogDelimiter() {
        return imsLogDelimiter;
    }

    public int getImsLogCount() {
        return imsLogCount;
    }

    public String getDbLdap1() {
        return dbLdap1;
    }

    public void setDbLdap1(String dbLdap1) {
        this.dbLdap1 = dbLdap1;
    }

    public String getDbLdapPort1() {
        return dbLdapPort1;
    }

    public void setDbLdapPort1(String dbLdapPort1) {
        this.dbLdapPort1 = dbLdapPort1;
    }

    public String getDbLdap2() {
        return dbLdap2;
    }

    public void setDbLdap2(String dbLdap2) {
        this.dbLdap2 = dbLdap2;
    }

    public String getDbLdapPort2() {
        return dbLdapPort2;
    }

    public void setDbLdapPort2(String dbLdapPort2) {
        this.dbLdapPort2 = dbLdapPort2;
    }

    public String getDbLdapCtx() {
        return dbLdapCtx;
    }

    public void setDbLdapCtx(String dbLdapCtx) {
        this.dbLdapCtx = dbLdapCtx;
    }

    /**
     * False unless the stored value was "true", ignoring letter case; it has no setter, so
     * activate can only see a change here if the other instance read a different value.
     */
    public boolean isProvideDbConnectionToTrx() {
        return provideDbConnectionToTrx;
    };
}
