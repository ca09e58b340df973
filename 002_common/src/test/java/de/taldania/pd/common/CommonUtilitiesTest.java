/*
 * Round-trip and edge-case tests for the common utilities: zip archives, symmetric and asymmetric
 * encryption and signatures, JDBC URL parsing and data source creation, a cache bounded by size
 * and age, and licence checks. File-based tests write into a JUnit temporary directory, and the
 * data source test uses an in-memory database.
 */
package de.taldania.pd.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.pd.common.cryptography.CryptoService;
import de.taldania.pd.common.db.DataSourceCreator;
import de.taldania.pd.common.db.DbServer;
import de.taldania.pd.common.file.ZipFile;
import de.taldania.pd.common.license.LicenceException;
import de.taldania.pd.common.license.LicenceService;
import de.taldania.pd.common.license.LicenseClass;
import de.taldania.pd.common.util.CacheMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilitiesTest {

    @Test
    void zipFileReadsBackWhatItWrote(@TempDir Path dir) throws Exception {
        ZipFile zip = new ZipFile();
        zip.getContent().put("a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        zip.getContent().put("dir/b.bin", new byte[] {1, 2, 3});
        Path target = dir.resolve("out.zip");
        zip.save(target);

        // The archive is read back both from the saved file and from its byte-array form, and both
        // must hold the same entries and bytes that were written.
        ZipFile read = ZipFile.readArchive(target);
        assertEquals(2, read.getContent().size());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getContent().get("dir/b.bin"));
        assertEquals("alpha", new String(ZipFile.readArchive(zip.toBytes()).getContent().get("a.txt"), StandardCharsets.UTF_8));
        // Saving an archive with no entries must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new ZipFile().save(dir.resolve("empty.zip")));
    }

    @Test
    void cryptoServiceRoundTripsAndSigns(@TempDir Path dir) throws Exception {
        CryptoService crypto = new CryptoService();
        // The key is saved into dir and then loaded again under its default file name, so
        // decryption checks the saved file and not only the in-memory key.
        Key sym = crypto.generateAndSaveSymKey(56, dir + "/");
        String secret = crypto.encrypt("top secret", sym);
        assertEquals("top secret", crypto.decrypt(secret, crypto.loadSymPrivateKey(dir + "/" + CryptoService.PRIVATE_SYM_KEY_DEFAULT_FILE_NAME)));

        // Data encrypted with the public key must come back unchanged when decrypted with the
        // private key.
        KeyPair pair = crypto.generateAndSaveAsymKeys(2048, dir + "/");
        byte[] data = "message".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, crypto.decrypt(crypto.encrypt(data, pair.getPublic()), pair.getPrivate()));

        String privateFile = dir + "/" + CryptoService.PRIVATE_KEY_DEFAULT_FILE_NAME;
        String publicFile = dir + "/" + CryptoService.PUBLIC_KEY_DEFAULT_FILE_NAME;
        // Signing and verifying read the saved key files by path; changing one letter of the
        // message must make verification fail.
        String signature = crypto.sign("message", privateFile);
        assertTrue(crypto.verify(signature, publicFile, "message"));
        assertFalse(crypto.verify(signature, publicFile, "massage"));
    }

    @Test
    void dbServerParsesJdbcUrlsAndDataSourceCreatorConnects() throws Exception {
        // Each URL form is split into DBMS, host, port and database: the slash form with a port,
        // the colon form with '@', the form with a semicolon property, and the tcp form with no
        // port.
        DbServer postgres = new DbServer("jdbc:postgresql://dbhost:5433/trxengine", "postgres", "pw");
        assertEquals("postgresql", postgres.getDbms());
        assertEquals("dbhost", postgres.getServer());
        assertEquals(5433, postgres.getPort());
        assertEquals("trxengine", postgres.getDatabase());
        DbServer oracle = new DbServer("jdbc:oracle:thin:@orahost:1521:ORCL", "scott", "tiger");
        assertEquals("orahost", oracle.getServer());
        assertEquals(1521, oracle.getPort());
        assertEquals("ORCL", oracle.getDatabase());
        DbServer mssql = new DbServer("jdbc:sqlserver://mshost:1433;databaseName=tm", "sa", "pw");
        assertEquals("mshost", mssql.getServer());
        assertEquals(1433, mssql.getPort());
        assertEquals("tm", mssql.getDatabase());
        DbServer h2Tcp = new DbServer("jdbc:h2:tcp://h2host/~/tm", "sa", "");
        assertEquals("h2host", h2Tcp.getServer());
        assertEquals("tm", h2Tcp.getDatabase());
        // A URL with no host part leaves the server null and the port 0. A URL that does not start
        // with jdbc is rejected with IllegalArgumentException.
        DbServer noPort = new DbServer("jdbc:db2", "u", null);
        assertNull(noPort.getServer());
        assertEquals(0, noPort.getPort());
        assertThrows(IllegalArgumentException.class, () -> new DbServer("odbc:x", " ", "p"));

        // The in-memory URL must give a working DataSource, checked by evaluating 40 + 2. A DBMS
        // the creator does not handle throws IllegalStateException.
        DataSource ds = DataSourceCreator.createDataSource(new DbServer("jdbc:h2:mem:ds", "sa", ""));
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 40 + 2")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        assertThrows(IllegalStateException.class,
                () -> DataSourceCreator.createDataSource(new DbServer("jdbc:mysql://h:1/d", "u", "p")));
    }

    @Test
    void cacheMapExpiresAndLimitsItsSize() throws Exception {
        // With a maximum size of 2, adding "c" as the third key pushes out "a", the first one
        // added. The lifetime of 60000 is long enough that nothing expires here.
        CacheMap<String, Integer> bySize = new CacheMap<>(60000, 2);
        bySize.put("a", 1);
        bySize.put("b", 2);
        bySize.put("c", 3);
        assertEquals(2, bySize.size());
        assertNull(bySize.get("a"));
        assertEquals(3, bySize.get("c"));

        // A lifetime of 100 followed by a 150 ms sleep makes the entry expire, so containsKey
        // turns false.
        CacheMap<String, Integer> byTime = new CacheMap<>(100, 10);
        byTime.put("a", 1);
        assertTrue(byTime.containsKey("a"));
        Thread.sleep(150);
        assertFalse(byTime.containsKey("a"));
    }

    @Test
    void licenceCheckRefusesMissingFileWrongProductAndExpiredDate(@TempDir Path dir) {
        // A licence path that does not exist must throw LicenceException.
        assertThrows(LicenceException.class, () -> LicenceService.check("PRODUCT", dir.resolve("none.licence").toString()));

        // The service is built straight from a LicenseClass, so verifyLicence checks only the
        // values. A different PRODUCT must produce a "wrong product" message.
        LicenceService wrongProduct = new LicenceService(new CryptoService(),
                new LicenseClass(Map.of(LicenceService.PRODUCT_KEY, "OTHER")));
        LicenceException wrong = assertThrows(LicenceException.class, () -> wrongProduct.verifyLicence("PRODUCT"));
        assertTrue(wrong.getMessage().contains("wrong product"));

        // Date(0) is the epoch, long past, so a matching product with this end date must be
        // reported as expired.
        LicenceService expired = new LicenceService(new CryptoService(),
                new LicenseClass(Map.of(LicenceService.PRODUCT_KEY, "PRODUCT", LicenceService.ENDDATE_KEY, new Date(0))));
        LicenceException old = assertThrows(LicenceException.class, () -> expired.verifyLicence("PRODUCT"));
        assertTrue(old.getMessage().contains("expired"));
    }
}
