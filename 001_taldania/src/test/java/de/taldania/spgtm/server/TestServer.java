package de.taldania.spgtm.server;

import de.taldania.spgtm.util.DbInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server once per test JVM, with the README example's rows and programs, IMS logging,
 * the database connection handed to the programs and SAMPINIT as init transaction, as main does after its licence check: the licence check
 * itself stays in force, so the tests begin behind it (initialize, then start on a daemon thread).
 */
public final class TestServer {

    public static final int TERMINAL_PORT = 3270;
    public static final Path CONFIG = Paths.get("target", "test-trxengine.properties").toAbsolutePath();
    /** MfsPath of the tests: a copy of the shipped mfs folder that tests may add formats to. */
    public static final Path MFS = Paths.get("target", "test-mfs").toAbsolutePath();

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static boolean installed;
    private static boolean started;

    private TestServer() {
    }

    /** A fresh database trxengine from the shipped DDL, and the shipped settings in a copy. */
    public static synchronized void installDatabase() throws IOException {
        if (!installed) {
            DbInstaller.main(new String[0]);
            new DbInstaller("postgres", "changeme", "localhost", "5432", "trxengine").buildFile("sample/sample.sql");
            Files.createDirectories(MFS);
            try (DirectoryStream<Path> sources = Files.newDirectoryStream(Paths.get("mfs"), "*.mfs")) {
                for (Path source : sources) {
                    Files.copy(source, MFS.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            List<String> settings = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("target", "trxengine.properties"))) {
                settings.add(line.startsWith("MfsPath=") ? "MfsPath=" + MFS
                        : line.startsWith("ImsLogEnabled=") ? "ImsLogEnabled=true"
                        : line.startsWith("ProvideDbConnectionToTrx=") ? "ProvideDbConnectionToTrx=true" : line);
            }
            settings.add("InitTransaction=SAMPINIT");
            Files.write(CONFIG, settings);
            System.setProperty("de.taldania.gw3270.config.file", CONFIG.toString());
            installed = true;
        }
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        installDatabase();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true));
        TMServer server = instance();
        server.initialize();
        Thread thread = new Thread(server::start, "TMServer");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!output().contains("startup successful")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("server did not start: " + output());
            }
            Thread.sleep(100);
        }
        started = true;
    }

    /** A server set as TMServer's instance, as main sets it after the licence check. */
    private static TMServer instance() throws Exception {
        TMServer server = new TMServer();
        Field instance = TMServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        return server;
    }

    /** Runs a server in a process of its own, behind the licence check, with the settings file args[0]. */
    public static void main(String[] args) throws Exception {
        System.setProperty("de.taldania.gw3270.config.file", args[0]);
        TMServer server = instance();
        server.initialize();
        server.start();
    }

    /** What the server printed on standard output since the tests started it. */
    public static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** The rows that query gives for value in the server's database trxengine, columns joined by "/". */
    public static List<String> rows(String query, String value) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/trxengine", "postgres", "changeme");
                PreparedStatement select = c.prepareStatement(query)) {
            select.setString(1, value);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        columns.add(rs.getString(i));
                    }
                    rows.add(String.join("/", columns));
                }
            }
        }
        return rows;
    }

    public static Socket connect(int port) throws IOException {
        Socket socket = new Socket("localhost", port);
        socket.setSoTimeout(10000);
        return socket;
    }

    /** A process, in dir, that runs a main class with the tests' class path and settings file. */
    public static ProcessBuilder java(File dir, String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dde.taldania.gw3270.config.file=" + System.getProperty("de.taldania.gw3270.config.file", CONFIG.toString()),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    }

    /** Runs a main class in a process of its own, in dir; returns its exit code, output in out. */
    public static int run(File dir, StringBuilder out, String mainClass, String... args) throws Exception {
        Process process = java(dir, mainClass, args).start();
        out.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.exitValue();
    }
}
