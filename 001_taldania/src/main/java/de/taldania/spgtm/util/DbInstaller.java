/*
 * Sets up a PostgreSQL database from scratch: main drops the target database, creates it again
 * once the server answers, and then runs the statements of a DDL file against it. Connection
 * settings come either from five separate values or from one comma-separated argument, and all
 * connections read them from instance fields. Creating and dropping go through the server's
 * postgres database, while the DDL runs on the target database itself. readDdl splits the file
 * into single statements, and executeDdl runs and times each one, logging a failure without
 * stopping the rest.
 */
package de.taldania.spgtm.util;

import de.taldania.pd.common.db.DataSourceCreator;
import de.taldania.pd.common.db.DbServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbInstaller.class);
    /**
     * Maximum number of statement characters shown in each log line of executeDdl.
     */
    private static final int STMTSHOWLENGTH = 50;
    /**
     * Number of connection attempts in waitForDatabase; with a 2 second pause after each failed
     * one, the wait lasts about 60 seconds plus connection time.
     */
    private static final int MAXRETRIES = 30;

    private String user = null;
    private String password = null;
    private String ip = null;
    private String port = null;
    private String dbName = null;

    public static void main(String[] args) {
        String user = "postgres";
        String password = "changeme";
        String ip = "localhost";
        String port = "5432";
        String dbName = "trxengine";

        DbInstaller dbI  = new DbInstaller(user, password, ip, port, dbName);
        // If the database still exists after this, createDatabase returns false and the DDL file
        // is not run.
        dbI.dropDatabase();
        if (dbI.createDatabase()) {
            dbI.buildFile("trxengine.ddl");
        }
    }

    public DbInstaller(String user, String password, String ip, String port, String pdbName) {
        this.user = user;
        this.password = password;
        this.ip = ip;
        this.port = port;
        dbName = pdbName;
    }

    /**
     * Parses text such as "username=u,ip=h,port=5432,dbname=d,password=p"; unknown keys are
     * ignored and missing ones stay null. The password keeps everything after its prefix, so
     * "password=a=b" gives "a=b", while the other keys keep only the text between the first and
     * second '=', so "ip=a=b" gives "a".
     */
    public DbInstaller(String argument) {
        String[] parts = argument.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("username=")) {
                user = parts[i].split("=")[1];
            }
            if (parts[i].startsWith("password=")) {
                password = parts[i].replace("password=", "");
            }

            if (parts[i].startsWith("ip=")) {
                ip = parts[i].split("=")[1];
            }
            if (parts[i].startsWith("port=")) {
                port = parts[i].split("=")[1];
            }
            if (parts[i].startsWith("dbname=")) {
                dbName = parts[i].split("=")[1];
            }
        }
    }

    public boolean buildFile(String filename) {

        // A missing file yields an empty list, so the loop then runs nothing.
        List<String> ddlList = readDdl(filename);

        try (Connection connection = getConnection()) {
            for (String ddlStmt : ddlList) {
                executeDdl(connection, ddlStmt);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // The result is true even when the connection or some statements failed; failures show
        // only in the log.
        return true;
    }

    public void executeDdl(Connection connection, String ddlStmt) {
        long startTime = System.currentTimeMillis();

        StringBuilder executionMessage = new StringBuilder();
        executionMessage.append("EXECUTING DDL: ");
        // A 120-character statement logs its first 50 characters followed by "...", while a
        // 20-character one logs all 20.
        executionMessage.append(ddlStmt.substring(0, ddlStmt.length() > STMTSHOWLENGTH ? STMTSHOWLENGTH : ddlStmt.length()));
        executionMessage.append("...");
        try (PreparedStatement stmt = connection.prepareStatement(ddlStmt)) {
            stmt.execute();

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            executionMessage.append("[FINISHED](").append(duration).append("ms)");
            LOGGER.info(executionMessage.toString());
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            executionMessage.append("[FAILED](").append(duration).append("ms)");
            LOGGER.error("Failed Stmt: {}", ddlStmt);
            LOGGER.error(executionMessage.toString(), e);
        }
    }

    public boolean createDatabase() {
        boolean created = false;
        // The create is tried only if the server answered within the retry limit; otherwise false
        // is returned.
        if (waitForDatabase()) {
            LOGGER.info("Creating a new Database {}", dbName);
            created = doDatabase("create database ", dbName, false);
        }
        return created;
    }

    public boolean dropDatabase() {
        LOGGER.info("Dropping the Database {}", dbName);
        return doDatabase("drop database ", dbName, true);
    }

    private boolean doDatabase(String action, String database, boolean isDrop) {
        // For a create, a working connection to the target database means it already exists, so
        // false is returned; a failed connection is the expected case and leads on to the create.
        if(!isDrop){
            try (Connection connection = getConnection(database)) {
                LOGGER.info("Database {} already exists! Nothing to do.", database);
                return false;
            } catch (Exception e) {
                LOGGER.debug("Database {} does not exists! {}",database, e.getMessage());
            }
        }
        // The statement runs on the postgres database, since a database cannot be created or
        // dropped over a connection to itself.
        try (Connection connection = getConnection("postgres")) {
            try (PreparedStatement stmt = connection.prepareStatement(action + database)) {
                stmt.execute();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to {} {}: {}", action, database,e.getMessage(), e);
            return false;
        }
        return true;
    }

    public List<String> readDdl(String filename) {
        StringBuilder result = new StringBuilder();
        List<String> resultList = new ArrayList<>();
        try (Scanner scanner = new Scanner(new File(filename))) {
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // Only blank lines and lines starting with "--" are skipped; an indented comment
                // or one after code stays in the text.
                if (line.isEmpty() || line.startsWith("--")) {
                    continue;
                }
                // A line containing ';' ends the statement: each ';' on it becomes a space and
                // earlier lines are joined with single spaces, so "CREATE TABLE t (" then "id
                // int);" gives "CREATE TABLE t ( id int)". Text after the last ';' in the file is
                // never added.
                if (line.contains(";")) {
                    line = line.replace(';', ' ');
                    result.append(line.trim());
                    resultList.add(result.toString());
                    result = new StringBuilder();
                }else{
                    result.append(line.trim());
                    result.append(" ");
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return resultList;
    }

    public Connection getConnection(String databaseName) throws SQLException {
        String url = createUrl(databaseName);
        // Each call builds a new DataSource from the current URL and credentials and takes one
        // connection from it.
        DbServer dbServer = new DbServer(url, user, password);
        DataSource dataSource = DataSourceCreator.createDataSource(dbServer);
        return dataSource.getConnection();
    }

    private boolean waitForDatabase() {
        LOGGER.info("Waiting for the database to be running.");
        for (int retries = 0; retries < MAXRETRIES; retries++) {
            if(checkConnection()){
                return true;
            }
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(2));
            } catch (InterruptedException e) {
                LOGGER.warn(e.getMessage());
            }
        }
        return false;
    }
    private boolean checkConnection(){
        try (Connection connection = getConnection("postgres")) {
            LOGGER.info("Database is reachable");
        } catch (SQLException e) {
            LOGGER.warn("Database not reachable due to {}", e.getMessage());
            return false;
        }
        return true;
    }
    private String createUrl(String databaseName) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:postgresql://")
                .append(ip)
                .append(":")
                .append(port)
                .append("/")
                .append(databaseName);
        return url.toString();
    }
    public Connection getConnection() throws SQLException {
        return getConnection(dbName);
    }
}
