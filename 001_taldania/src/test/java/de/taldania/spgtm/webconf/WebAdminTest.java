/*
 * Exercises the server's HTTP side through WebClient: the monitoring URLs, the login-protected JSF
 * admin pages and their effect on server state. One shared server is started once, and terminals
 * and IMS Connect sockets supply live sessions and busy MPSs for the admin pages to list and kill.
 * Tests that change settings put them back afterwards. Two tests start a second server process
 * from a changed copy of the configuration and check that it stops cleanly.
 */
package de.taldania.spgtm.webconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.connect.ImsConnectClient;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsConfig;
import de.taldania.spgtm.server.terminal.Tn3270Client;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The monitoring servlet and the web admin over HTTP, against the server started behind the
 * licence check (WebConfigPort 8080).
 */
class WebAdminTest {

    private static final int PORT = 8080;

    @BeforeAll
    static void server() throws Exception {
        // Started once for all tests; each test builds its own client, so sessions never carry
        // over.
        TestServer.start();
    }

    private static HttpResponse<String> killMps(WebClient client, String... headers) throws Exception {
        // The headers argument alternates names and values, so the kill parameters travel as
        // request headers on an empty POST.
        return client.request(client.to("/killMPS").headers(headers).POST(HttpRequest.BodyPublishers.noBody()));
    }

    /** Starts SAMPLE SLEEP over IMS Connect and returns the MPS that runs it, as /getMPS lists it. */
    private static Matcher runningSleep(WebClient client, Socket connect) throws Exception {
        ImsConnectClient.send(connect, "ICUSER", "secret", "SAMPLE", "SLEEP");
        // Group 1 is the message id, group 2 the pid and group 3 the server name of the first MPS
        // running SAMPLE.
        Pattern mps = Pattern.compile("<MPS msgId=\"(\\d+)\"[^>]*trx=\"SAMPLE\" pid=\"(\\d+)\"[^>]*server=\"(\\w+)\"");
        // Polls /getMPS up to 50 times, 20 ms apart, so about one second, for the transaction to
        // show as running.
        for (int i = 0; i < 50; i++) {
            Matcher running = mps.matcher(client.get("/getMPS"));
            if (running.find()) {
                return running;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("SAMPLE not running");
    }

    @Test
    void monitorServletAnswersItsUrlsAndKillsTheNamedMps() throws Exception {
        WebClient client = new WebClient(PORT);
        HttpResponse<String> root = client.request(client.to("/"));
        assertEquals(302, root.statusCode());
        assertEquals("/TMAdmin", root.headers().firstValue("Location").get());
        // A path outside the application is refused rather than served from the file system.
        assertEquals(404, client.request(client.to("/etc/hostname")).statusCode());
        assertTrue(client.get("/getStats").contains("<Stats><Timestamp>"));

        HttpResponse<String> missing = killMps(client, "pid", "1");
        assertEquals(406, missing.statusCode());
        assertTrue(missing.body().contains("server missing"));
        // A pid that is not a number is refused with 406, just like a missing server.
        assertEquals(406, killMps(client, "server", "TMHEIRLOOM", "pid", "x").statusCode());

        int mpsCount = MPSHandler.getInstance().getMPSCount();
        try (Socket connect = TestServer.connect(ImsConnectClient.PORT)) {
            Matcher running = runningSleep(client, connect);
            // The array alternates names and values, so index 5 holds the msgid value; setting it
            // to 99999 names an MPS that does not exist.
            String[] named = {"server", running.group(3), "pid", running.group(2), "msgid", running.group(1), "user", "ADMIN", "pwd", "pw"};
            named[5] = "99999";
            assertEquals(404, killMps(client, named).statusCode());
            named[5] = running.group(1);
            HttpResponse<String> killed = killMps(client, named);
            assertEquals(200, killed.statusCode());
            assertEquals("<Killed/>", killed.body());
            // Gives the killed MPS time to be replaced before the counts are checked.
            Thread.sleep(2500);
        }
        assertEquals(mpsCount, MPSHandler.getInstance().getMPSCount());
        // After the kill, every MPS must be back and idle, none lost and none stuck busy.
        assertEquals(mpsCount, Dispatcher.getInstance().getIdleCount());
    }

    @Test
    void pagesNeedALoginAndLogoutEndsIt() throws Exception {
        WebClient client = new WebClient(PORT);
        assertTrue(client.get("/TMAdmin/statistics.jsf").contains("<title>Login</title>"));
        String config = client.login("ADMIN", "pw");
        // After login the configuration page is shown.
        assertTrue(config.contains("<title>Configuration</title>") && config.contains("config:terminalPort"), config);
        assertTrue(client.get("/TMAdmin/formats.jsf").contains("SAMPLEO"));
        assertTrue(client.get("/TMAdmin/history.jsf").contains("jqplot"));
        // The logout link is pressed by posting its own name as both field name and value.
        String login = client.submit("/TMAdmin/formats.jsf", "menu", "menu:logout", "menu:logout");
        assertTrue(login.contains("<title>Login</title>"), login);
        assertTrue(client.get("/TMAdmin/configtm.jsf").contains("<title>Login</title>"));
    }

    @Test
    void configurationPageSavesTheFileAndAppliesMaxMps() throws Exception {
        WebClient client = new WebClient(PORT);
        client.login("ADMIN", "pw");
        // Reads the current value so the test can add one to it and later put it back.
        int maxMps = ConfigurationHandler.getInstance().getMaxMps();
        List<String> original = Files.readAllLines(TestServer.CONFIG);
        try {
            String saved = client.submit("/TMAdmin/configtm.jsf", "config", "config:maxMps", String.valueOf(maxMps + 1),
                    "config:dbuser", "webuser", "config:sessionTimeout", "45", "config:save", "Save");
            assertTrue(saved.contains("Configuration saved") && saved.contains("Restart required"), saved);
            List<String> file = Files.readAllLines(TestServer.CONFIG);
            assertTrue(file.contains("MaxMps=" + (maxMps + 1)) && file.contains("db-user=webuser") && file.contains("SessionTimeout=45"),
                    file.toString());
            // The new MaxMps takes effect at once, even though the page also reports that a
            // restart is required.
            assertEquals(maxMps + 1, MPSHandler.getInstance().getMPSCount());
        } finally {
            // Reloads the page so the restoring submit reads the form fields from a fresh copy of
            // the page.
            client.get("/TMAdmin/configtm.jsf");
            client.submit("/TMAdmin/configtm.jsf", "config", "config:maxMps", String.valueOf(maxMps), "config:save", "Save");
            // Clears the restart flag and rewrites the original file text, so later tests see the
            // server as it was.
            ConfigurationHandler.getInstance().setRestartRequired(false);
            Files.write(TestServer.CONFIG, original);
        }
        assertEquals(maxMps, MPSHandler.getInstance().getMPSCount());
    }

    private static List<String> stagetable(String trx) throws Exception {
        // The assertions below expect one entry per row, such as SAMPLE/1.
        return TestServer.rows("select program, class from speedgtm.stagetable where transaction = ?", trx);
    }

    private static int row(String page, String table, String value) {
        // Returns the zero-based index of the first row, after the element with id table, whose
        // first cell equals value; for example, WEBTRX in the third row gives 2.
        Matcher rows = Pattern.compile("<tr>\\s*<td>([^<]*)</td>").matcher(page.substring(page.indexOf("id=\"" + table + "\"")));
        for (int row = 0; rows.find(); row++) {
            if (rows.group(1).equals(value)) {
                return row;
            }
        }
        return -1;
    }

    @Test
    void transactionsPageAddsEditsAndDeletesStageTableRows() throws Exception {
        WebClient client = new WebClient(PORT);
        client.login("ADMIN", "pw");
        client.get("/TMAdmin/transactions.jsf");
        String page = client.submit("/TMAdmin/transactions.jsf", "trx", "trx:trxName", "WEBTRXLONG", "trx:programName", "SAMPLE",
                "trx:spaSize", "0", "trx:klasse", "1", "trx:add", "Add / change");
        // A name the table refused must not be listed; the next submit uses a valid name.
        assertEquals(-1, row(page, "trx:table", "WEBTRXLONG"), "a row the table refused is not listed");
        page = client.submit("/TMAdmin/transactions.jsf", "trx", "trx:trxName", "WEBTRX", "trx:programName", "SAMPLE",
                "trx:spaSize", "0", "trx:klasse", "1", "trx:add", "Add / change");
        assertTrue(row(page, "trx:table", "WEBTRX") >= 0, page);
        assertEquals(List.of("SAMPLE/1"), stagetable("WEBTRX"));

        String edit = "trx:table:" + row(page, "trx:table", "WEBTRX") + ":edit";
        // Pressing the row's edit button fills the form with that row, so the next submit changes
        // the row instead of adding one.
        page = client.submit("/TMAdmin/transactions.jsf", "trx", edit, edit);
        assertEquals("WEBTRX", client.form("trx").get("trx:trxName"));
        page = client.submit("/TMAdmin/transactions.jsf", "trx", "trx:klasse", "2", "trx:add", "Add / change");
        assertEquals(List.of("SAMPLE/2"), stagetable("WEBTRX"));

        String delete = "trx:table:" + row(page, "trx:table", "WEBTRX") + ":delete";
        page = client.submit("/TMAdmin/transactions.jsf", "trx", delete, delete);
        assertEquals(-1, row(page, "trx:table", "WEBTRX"));
        assertEquals(List.of(), stagetable("WEBTRX"));
    }

    @Test
    void mpsPageAddsAndDeletesServertableRows() throws Exception {
        WebClient client = new WebClient(PORT);
        client.login("ADMIN", "pw");
        client.get("/TMAdmin/mps.jsf");
        String page = client.submit("/TMAdmin/mps.jsf", "mps", "mps:mpsclass", "7", "mps:mpsmaxcount", "3", "mps:add", "Add / change");
        // Class 7 is stored for server TMHEIRLOOM with a maximum of 3.
        assertEquals(3, MpsConfig.getInstance().getCount("TMHEIRLOOM", 7));
        assertTrue(page.contains("<td>7</td>"), page);

        int row = 0;
        Matcher classes = Pattern.compile("<tr>\\s*<td>TMHEIRLOOM</td>\\s*<td>(\\d+)</td>").matcher(page);
        // Counts the TMHEIRLOOM rows listed before class 7 to get the index used in the delete
        // button's name.
        while (classes.find() && !classes.group(1).equals("7")) {
            row++;
        }
        String delete = "mps:table:" + row + ":delete";
        page = client.submit("/TMAdmin/mps.jsf", "mps", delete, delete);
        assertEquals(0, MpsConfig.getInstance().getCount("TMHEIRLOOM", 7));
        assertFalse(page.contains("<td>7</td>"), page);
    }

    @Test
    void statisticsPageShowsTheServerAndKillsAnMpsAndATerminal() throws Exception {
        WebClient client = new WebClient(PORT);
        client.login("ADMIN", "pw");
        int mpsCount = MPSHandler.getInstance().getMPSCount();
        // Opens a terminal session and a busy MPS, so the statistics page has one of each to list
        // and kill.
        try (Tn3270Client terminal = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTWEB1");
                Socket connect = TestServer.connect(ImsConnectClient.PORT)) {
            terminal.logon("WEBUSER", "pw");
            Matcher running = runningSleep(client, connect);
            String page = client.get("/TMAdmin/statistics.jsf");
            assertTrue(page.contains("TESTWEB1") && page.contains("WEBUSER"), page);
            assertTrue(page.contains("id=\"mpsCount\">" + mpsCount + "<"), page);
            assertTrue(page.contains(">" + running.group(2) + "<"), "busy MPS listed");

            client.submit("/TMAdmin/statistics.jsf", "kill", "kill:pid", running.group(2), "kill:killMps", "Kill MPS");
            // The map key is MPS followed by the pid; once killed, the MPS has no current
            // transaction.
            assertTrue(MPSHandler.getInstance().getMpsMap().get("MPS" + running.group(2)).getCurrentTrx() == null);

            client.submit("/TMAdmin/statistics.jsf", "kill", "kill:lu", "TESTWEB1", "kill:killTerminal", "Kill terminal");
            assertTrue(terminal.isClosedByServer());
            // Waits for the killed MPS to be restarted before the idle count is compared with the
            // count taken before.
            Thread.sleep(2500);
        }
        assertEquals(mpsCount, Dispatcher.getInstance().getIdleCount());
    }

    @Test
    void actionsCloseSessionsSwitchTheTransactionLogAndResetHighWaterMarks() throws Exception {
        WebClient client = new WebClient(PORT);
        client.login("ADMIN", "pw");
        try (Tn3270Client terminal = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTWEB2")) {
            client.get("/TMAdmin/configtm.jsf");
            // The action button counts as pressed once its name appears in the form body; its
            // value does not matter.
            client.submit("/TMAdmin/configtm.jsf", "actions", "actions:closeSessions", "x");
            assertTrue(terminal.isClosedByServer());
        }
        boolean logging = WorkloadMonitor.getInstance().isTrxLogging();
        String page = client.submit("/TMAdmin/configtm.jsf", "actions", "actions:trxLogging", "x");
        assertEquals(!logging, WorkloadMonitor.getInstance().isTrxLogging());
        // The page reports the new state: when logging was on it now says off.
        assertTrue(page.contains(logging ? " off (" : " on ("), page);
        // A second toggle restores the logging state the other tests started with.
        client.submit("/TMAdmin/configtm.jsf", "actions", "actions:trxLogging", "x");
        assertEquals(logging, WorkloadMonitor.getInstance().isTrxLogging());

        // Makes sure there is a high-water mark to reset before the reset is checked.
        WorkloadMonitor.getInstance().updateMaxSessionCount();
        client.submit("/TMAdmin/configtm.jsf", "actions", "actions:resetHwm", "x");
        assertEquals(0, WorkloadMonitor.getInstance().getMaxSessionCount());
    }

    /** A second server in a process of its own, on ports 3271 and 8081, once it has started; it prints to log. */
    private static Process secondServer(Path log) throws Exception {
        // Writes a copy of the shared configuration without the InitTransaction and ImsConnectPort
        // lines and with ports 3271 and 8081, so both servers can run side by side.
        Path config = Paths.get("target", "shutdown-trxengine.properties").toAbsolutePath();
        List<String> settings = new ArrayList<>();
        for (String line : Files.readAllLines(TestServer.CONFIG)) {
            if (!line.startsWith("InitTransaction") && !line.startsWith("ImsConnectPort")) {
                // The replace calls match only these exact texts, so the base configuration must
                // contain the ports in that form.
                settings.add(line.replace("TerminalPort=3270", "TerminalPort=3271").replace("WebConfigPort=8080", "WebConfigPort=8081"));
            }
        }
        Files.write(config, settings);
        Process server = TestServer.java(new File("."), TestServer.class.getName(), config.toString()).redirectOutput(log.toFile()).start();
        long end = System.currentTimeMillis() + 60000;
        // Polls the log every 200 ms for up to 60 seconds; if the process dies or time runs out,
        // it is killed and its log becomes the error message.
        while (!Files.readString(log).contains("startup successful")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                server.destroyForcibly();
                throw new IllegalStateException("second server did not start: " + Files.readString(log));
            }
            Thread.sleep(200);
        }
        return server;
    }

    @Test
    void terminationSignalEndsTheServerAfterItsTeardown() throws Exception {
        Path log = Paths.get("target", "signal-server.log");
        Process server = secondServer(log);
        try {
            // destroy asks for normal termination, and the log must show that teardown ran to the
            // end.
            server.destroy();
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server ended");
            assertTrue(Files.readString(log).contains("finished"), Files.readString(log));
        } finally {
            // Has no effect when the process has already ended, so it only matters when a check
            // fails.
            server.destroyForcibly();
        }
    }

    @Test
    void shutdownEndsTheServerProcess() throws Exception {
        Path log = Paths.get("target", "shutdown-server.log");
        Process server = secondServer(log);
        try {
            WebClient client = new WebClient(8081);
            client.login("ADMIN", "pw");
            try {
                // The connection can drop before a response arrives, so an IOException here is
                // expected.
                client.submit("/TMAdmin/configtm.jsf", "actions", "actions:shutdown", "x");
            } catch (IOException e) {
                // the server may stop before it answers
            }
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server ended");
            // A shutdown from the admin page must end the process with exit code 0.
            assertEquals(0, server.exitValue());
            assertTrue(Files.readString(log).contains("finished"));
        } finally {
            server.destroyForcibly();
        }
    }
}
