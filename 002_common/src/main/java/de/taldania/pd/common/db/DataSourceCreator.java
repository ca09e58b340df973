/*
 * Builds a vendor-specific javax.sql.DataSource by reflection from a DbServer, so the vendor class
 * only has to be on the classpath when the method is called. The dbms string parsed from the JDBC
 * URL picks the class and the setter names. User and password are set first, then either the URL
 * or, for DB2 only, host, port and database.
 */
package de.taldania.pd.common.db;

import java.lang.reflect.Method;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceCreator.class);

    /**
     * These values are compared case-sensitively against DbServer.getDbms(), which is the second
     * colon-separated part of the JDBC URL; Dbms uses the same names.
     */
    public static final String DBMS_POSTGRESQL = "postgresql";
    public static final String DBMS_DB2 = "db2";
    public static final String DBMS_MSSQL = "sqlserver";
    public static final String DBMS_ORACLE = "oracle";
    public static final String DBMS_REDSHIFT = "redshift";
    public static final String DBMS_H2 = "h2";

    private DataSourceCreator() {
        // access via static methods
    }

    /**
     * Erzeugt ein {@link javax.sql.DataSource} Object mit den angegebenen Serverdaten. Der zu verwendente DBMS-Typ wirdt
     * anhand der JDBC URL verwendet.
     *
     * @param dbServer
     *            Serverdaten
     * @return DataSource Object
     */
    public static DataSource createDataSource(DbServer dbServer) {
        if (dbServer == null) {
            throw new IllegalArgumentException("dbServer ist null!");
        }

        String dataSourceClassName = null;
        try {
            String setUrl = "setURL";
            String setUser = "setUser";
            String setPassword = "setPassword";
            // The setter names default to setURL, setUser and setPassword; only PostgreSQL
            // (setUrl) and Redshift (setUserID) differ. A null dbms throws NullPointerException
            // here and an unknown one throws IllegalArgumentException, both inside the try, so
            // callers get an IllegalStateException whose message names a null class.
            switch (dbServer.getDbms()) {
                case DBMS_POSTGRESQL:
                    dataSourceClassName = "org.postgresql.ds.PGSimpleDataSource";
                    setUrl = "setUrl";
                    break;
                case DBMS_DB2:
                    dataSourceClassName = "com.ibm.db2.jcc.DB2SimpleDataSource";
                    break;
                case DBMS_MSSQL:
                    dataSourceClassName = "com.microsoft.sqlserver.jdbc.SQLServerDataSource";
                    break;
                case DBMS_ORACLE:
                    dataSourceClassName = "oracle.jdbc.pool.OracleDataSource";
                    break;
                case DBMS_REDSHIFT:
                    dataSourceClassName = "com.amazon.redshift.jdbc.DataSource";
                    setUser = "setUserID";
                    break;
                case DBMS_H2:
                    dataSourceClassName = "org.h2.jdbcx.JdbcDataSource";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown dbms type: " + dbServer.getDbms());
            }

            Class<?> c = Class.forName(dataSourceClassName);
            // Setters are looked up before the instance is created, so a missing method fails
            // before any object is constructed.
            Method setUserMethod = c.getMethod(setUser, String.class);
            Method setPasswordMethod = c.getMethod(setPassword, String.class);

            Object o = c.getDeclaredConstructor().newInstance();
            setUserMethod.invoke(o, dbServer.getUser());
            setPasswordMethod.invoke(o, dbServer.getPassword());

            // DB2 is configured from the parsed parts instead of the URL, with driver type 4; its
            // port is 0 if DbServer could not parse one.
            if (DBMS_DB2.equals(dbServer.getDbms())) {
                Method setDriverTypeMethod = c.getMethod("setDriverType", int.class);
                Method setServerNameMethod = c.getMethod("setServerName", String.class);
                Method setPortNumberMethod = c.getMethod("setPortNumber", int.class);
                Method setDatabaseNameMethod = c.getMethod("setDatabaseName", String.class);

                setDriverTypeMethod.invoke(o, 4);
                setServerNameMethod.invoke(o, dbServer.getServer());
                setPortNumberMethod.invoke(o, dbServer.getPort());
                setDatabaseNameMethod.invoke(o, dbServer.getDatabase());
            } else {
                Method setUrlMethod = c.getMethod(setUrl, String.class);
                setUrlMethod.invoke(o, dbServer.getJdbcUrl());
            }

            return (DataSource) o;
        } catch (Exception e) {
            LOGGER.error("{}", e.getMessage(), e);
            throw new IllegalStateException("Cannot create datasource " + dataSourceClassName);
        }
    }

}
