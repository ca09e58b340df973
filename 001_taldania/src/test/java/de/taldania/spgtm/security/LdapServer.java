/*
 * Runs slapd for tests from a directory rebuilt on each start: start empties target/ldap, fills
 * @DIR@ in slapd.conf, loads directory.ldif with slapadd, launches slapd and returns once its port
 * accepts a connection; stop ends that process.
 */
package de.taldania.spgtm.security;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Debian's slapd on a loopback port with the test directory of src/test/resources/ldap, loaded
 * anew for each start.
 */
final class LdapServer {

    static final int PORT = 3389;

    private final Path dir = Paths.get("target", "ldap").toAbsolutePath();
    private Process slapd;

    void start() throws Exception {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                // Reverse order removes each file before its parent directory, which could not be
                // deleted while it still held files.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(dir.resolve("data"));
        Path config = dir.resolve("slapd.conf");
        Files.writeString(config, Files.readString(Paths.get("src", "test", "resources", "ldap", "slapd.conf"))
                .replace("@DIR@", dir.toString()));
        Process add = new ProcessBuilder("/usr/sbin/slapadd", "-f", config.toString(), "-l",
                Paths.get("src", "test", "resources", "ldap", "directory.ldif").toString()).inheritIO().start();
        // Stops here, before slapd is started on a database that failed to load.
        if (add.waitFor() != 0) {
            throw new IllegalStateException("slapadd failed");
        }
        // With -d, slapd does not fork, so this Process is the server itself and the destroy in
        // stop reaches it.
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-f", config.toString(), "-h", "ldap://localhost:" + PORT + "/", "-d", "0")
                .redirectErrorStream(true).redirectOutput(dir.resolve("slapd.log").toFile()).start();
        // Up to 100 attempts 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("slapd did not start");
    }

    void stop() throws InterruptedException {
        if (slapd != null) {
            slapd.destroy();
            slapd.waitFor();
        }
    }
}
