/*
 * Maps each supported dbms name, using the same strings as DataSourceCreator, to the class name of
 * its JDBC driver.
 */
package de.taldania.pd.common.db;

public enum Dbms {
    POSTGRESQL("postgresql", "org.postgresql.Driver"),
    DB2("db2", "com.ibm.db2.jcc.DB2Driver"),
    MSSQL("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    ORACLE("oracle", "oracle.jdbc.driver.OracleDriver"),
    REDSHIFT("redshift", "com.amazon.redshift.jdbc42.Driver"),
    H2("h2", "org.h2.Driver"),
    UNSUPPORTED("unsupported", "nodriver");

    private final String name;
    private final String driver;

    Dbms(String name, String driver) {
        this.name = name;
        this.driver = driver;
    }

    /**
     * A linear, case-insensitive search over all constants; null or any unknown name yields
     * UNSUPPORTED rather than an exception.
     */
    public static Dbms of(String dbms) {
        for (Dbms dbmsEnum : values()) {
            if (dbmsEnum.getName().equalsIgnoreCase(dbms)) {
                return dbmsEnum;
            }
        }

        return UNSUPPORTED;
    }

    public String getName() {
        return name;
    }

    public String getDriver() {
        return driver;
    }
}
