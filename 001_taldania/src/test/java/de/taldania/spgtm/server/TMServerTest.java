/*
 * Checks the server entry point three ways: main in a separate JVM with no licence file, the
 * shared in-process server that TestServer starts behind the licence check, and the lib link made
 * by createEcobolLink. The first and third need only the database and settings file that
 * installDatabase prepares.
 */
package de.taldania.spgtm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class TMServerTest {

    @Test
    void mainWithoutLicenceFilePrintsTheFailureAndStartsNothing() throws Exception {
        TestServer.installDatabase();
        StringBuilder out = new StringBuilder();
        int code = TestServer.run(new File("."), out, TMServer.class.getName());
        // main reports the licence failure on its output and still exits with code 0.
        assertEquals(0, code);
        assertTrue(out.toString().contains("License verification failed"), out.toString());
        assertTrue(out.toString().contains("trx-engine-heirloom.licence"), out.toString());
        // The missing startup message shows that nothing after the licence check ran.
        assertFalse(out.toString().contains("starting TRX-Engine"), out.toString());
    }

    @Test
    void serverBehindTheLicenceCheckStartsAndAcceptsTerminals() throws Exception {
        TestServer.start();
        assertTrue(TestServer.output().contains("startup successful"));
        try (Socket socket = TestServer.connect(TestServer.TERMINAL_PORT)) {
            assertTrue(socket.isConnected());
        }
    }

    @Test
    void createEcobolLinkLinksTheRuntimeJarIntoLib() throws Exception {
        TestServer.installDatabase();
        ConfigurationHandler.getInitInstance();
        Path link = Paths.get("lib", "ecobol-1.0.0.jar");
        Files.createDirectories(link.getParent());
        // Removing an old link makes the wait below see only the link this call creates.
        Files.deleteIfExists(link);

        TMServer.createEcobolLink();

        // Polls for up to ten seconds, so the link may appear after createEcobolLink has returned.
        long end = System.currentTimeMillis() + 10000;
        while (!Files.isSymbolicLink(link) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Path target = Paths.get(ConfigurationHandler.getInstance().getEcobolLibPath(), "ecobol.jar");
        assertEquals(target, Files.readSymbolicLink(link));
        // isRegularFile follows the link, so this also requires ecobol.jar to exist at the link's
        // target.
        assertTrue(Files.isRegularFile(link));
    }
}
