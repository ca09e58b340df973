/*
 * Holds the connection data for one database. It derives dbms, host, port and database name by
 * splitting the JDBC URL at every colon and reading the parts by position, with special rules for
 * SQL Server, Oracle and H2 and a default that fits URLs such as PostgreSQL's. The constructor
 * validates, splits once and passes the same array to each private parser, while the public static
 * overloads split again for callers that hold only a URL. Missing parts come back as null, and a
 * missing or non-numeric port comes back as 0.
 */
package de.taldania.pd.common.db;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.math.NumberUtils;

public class DbServer {
    private final String jdbcUrl;
    private final String user;
    private final String password;
    private final String dbms;
    private final String server;
    private final int port;
    private final String database;

    /**
     * Error-prone! Assumes that only a handful of JDBC URL formats only are used.
     */
    public DbServer(String jdbcUrl, String user, String password) {
        // Only the URL and the user are checked; the password may be blank or null.
        validate(jdbcUrl, user, password);
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;

        String[] jdbcUrlArr = jdbcUrl.split(":");

        this.dbms = parseDbmsFromJdbcUrl(jdbcUrlArr);
        this.server = parseServerFromJdbcUrl(jdbcUrlArr);
        this.port = parsePortFromJdbcUrl(jdbcUrlArr);
        this.database = parseDatabaseFromJdbcUrl(jdbcUrlArr);
    }

    public static String parseDbmsFromJdbcUrl(String jdbcUrl) {
        return parseDbmsFromJdbcUrl(jdbcUrl.split(":"));
    }

    private static String parseDbmsFromJdbcUrl(String[] jdbcUrl) {
        return getPropertyAtIndex(jdbcUrl, 1);
    }

    public static String parseServerFromJdbcUrl(String jdbcUrl) {
        return parseServerFromJdbcUrl(jdbcUrl.split(":"));
    }

    private static String parseServerFromJdbcUrl(String[] jdbcUrl) {
        String server = getPropertyAtIndex(jdbcUrl, 2);
        String dbms = parseDbmsFromJdbcUrl(jdbcUrl);
        if (DataSourceCreator.DBMS_MSSQL.equals(dbms)) {
            server = StringUtils.substringBefore(server, ";");
        } else if (DataSourceCreator.DBMS_ORACLE.equals(dbms)) {
            // jdbc:oracle:<drivertype>:@<database>
            server = StringUtils.replace(getPropertyAtIndex(jdbcUrl, 3), "@", "");
        } else if (DataSourceCreator.DBMS_H2.equals(dbms)) {
            if ("tcp".equalsIgnoreCase(server) || "ssl".equalsIgnoreCase(server)) {
                // "//host" before a port, or "//host/path/name" without one
                server = StringUtils.substringBefore(StringUtils.removeStart(jdbcUrl[3], "//"), "/");
            } else if ("file".equalsIgnoreCase(server)) {
                server = StringUtils.join(jdbcUrl, null, 3, jdbcUrl.length - 1);
            }
        }

        // Slashes are removed for every dbms, and a null server stays null.
        server = StringUtils.replace(server, "/", "");

        return server;
    }

    public static int parsePortFromJdbcUrl(String jdbcUrl) {
        return parsePortFromJdbcUrl(jdbcUrl.split(":"));
    }

    /**
     * The port is part 3, or part 4 for Oracle and H2, cut at the first slash and the first
     * semicolon: 5432/app gives 5432, and SQL Server's 1433;databaseName=app gives 1433.
     * NumberUtils.toInt yields 0 for null, empty or non-numeric text, as with H2 file URLs.
     */
    private static int parsePortFromJdbcUrl(String[] jdbcUrl) {
        final String dbms = parseDbmsFromJdbcUrl(jdbcUrl);
        int portIndex = 3;
        if (DataSourceCreator.DBMS_ORACLE.equals(dbms) || DataSourceCreator.DBMS_H2.equals(dbms)) {
            portIndex = 4;
        }

        String port = getPropertyAtIndex(jdbcUrl, portIndex);
        port = StringUtils.substringBefore(port, "/");
        port = StringUtils.substringBefore(port, ";");

        return NumberUtils.toInt(port);
    }

    public static String parseDatabaseFromJdbcUrl(String jdbcUrl) {
        return parseDatabaseFromJdbcUrl(jdbcUrl.split(":"));
    }

    private static String parseDatabaseFromJdbcUrl(String[] jdbcUrl) {
        final String dbms = parseDbmsFromJdbcUrl(jdbcUrl);
        int databaseIndex = 3;
        // MSSQL reads databaseName= from the last part, after the port if there is one. If that
        // part lacks it, the database is null. H2 also reads the last part, with or without a port.
        if (DataSourceCreator.DBMS_MSSQL.equals(dbms)) {
            databaseIndex = jdbcUrl.length - 1;
        } else if (DataSourceCreator.DBMS_ORACLE.equals(dbms)) {
            databaseIndex = 5;
        } else if (DataSourceCreator.DBMS_H2.equals(dbms)) {
            databaseIndex = jdbcUrl.length - 1;
        }

        // jdbc:oracle:thin:@localhost:1521:DBNAME
        String database = getPropertyAtIndex(jdbcUrl, databaseIndex);
        if (DataSourceCreator.DBMS_MSSQL.equals(dbms)) {
            if (StringUtils.contains(database, "databaseName=")) {
                database = StringUtils.substringAfter(database, "databaseName=");
                database = StringUtils.substringBefore(database, ";");
            } else {
                database = null;
            }
        }

        // H2 keeps the text after the last slash, so 9092/~/test gives test; if there is no slash,
        // substringAfterLast returns an empty string.
        if (DataSourceCreator.DBMS_H2.equals(dbms)) {
            database = StringUtils.substringAfterLast(database, "/");
        } else if (StringUtils.contains(database, "/")) {
            database = StringUtils.substringAfter(database, "/");
        }

        return database;
    }

    /**
     * Returns null instead of throwing when the URL has too few parts; the StringUtils calls
     * further down pass null through.
     */
    private static String getPropertyAtIndex(String[] jdbcUrl, int index) {
        if (jdbcUrl.length > index) {
            return jdbcUrl[index];
        }

        return null;
    }

    /**
     * Collects every problem into one message and throws a single IllegalArgumentException; an
     * empty message means the input is valid.
     */
    private static void validate(String jdbcUrl, String user, String pass) {
        String msg = "";
        if (StringUtils.isBlank(jdbcUrl)) {
            msg += "jdbcUrl is blank! ";
        } else if (!StringUtils.startsWith(jdbcUrl, "jdbc")) {
            msg += "Unknown jdbc url protocol!";
        }
        if (StringUtils.isBlank(user)) {
            msg += "user is blank! ";
        }

        if (!StringUtils.isBlank(msg)) {
            throw new IllegalArgumentException(msg);
        }
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDbms() {
        return dbms;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("user", user);
        builder.append("dbms", dbms);
        builder.append("server", server);
        builder.append("port", port);
        builder.append("database", database);
        builder.append("jdbcUrl", jdbcUrl);
        return builder.toString();
    }
}
