/*
 * Each test builds ConfigData on an in-memory Store seeded from the shipped configuration text,
 * edits or strips settings with regular expressions, and checks what reaches the store, the
 * database properties or the handler singleton; tests that touch the process-wide handler save its
 * state first and restore it in finally.
 */
package de.taldania.spgtm.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.exception.InitializationException;
import de.taldania.spgtm.server.TestServer;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The settings as ConfigData reads them from its store, writes changes back and hands them to the
 * database connectors, and as ConfigurationHandler initializes from them.
 */
class ConfigDataTest {

    /** A store in memory: the text that the reader gives and the writer replaces. */
    private static final class Store implements ConfigPersistenceProvider {
        private String text;

        Store(String text) {
            this.text = text;
        }

        @Override
        public Reader getReader() {
            return new StringReader(text);
        }

        @Override
        public Writer getWriter() {
            // The store text changes only when this writer is closed, so a test sees written
            // settings only after ConfigData closes its writer.
            return new StringWriter() {
                @Override
                public void close() {
                    text = toString();
                }
            };
        }
    }

    private static String shipped() throws Exception {
        TestServer.installDatabase();
        return Files.readString(TestServer.CONFIG);
    }

    @Test
    void activateDropsAClearedSettingFromTheStore() throws Exception {
        ConfigurationHandler handler = ConfigurationHandler.getInitInstance();
        // The restart flag belongs to the shared handler; it is saved here and restored in finally
        // so whatever activate does to it does not reach other tests.
        boolean restart = handler.isRestartRequired();
        // Appending StartTransaction gives the test a stored setting to clear.
        Store store = new Store(shipped() + "StartTransaction=SAMPLE\n");
        ConfigData settings = new ConfigData(store);
        settings.readFromFile();
        // The clone is edited, so settings keeps the old values and activate has a difference to
        // apply.
        ConfigData edited = settings.clone();
        edited.setStartTrx(null);
        try {
            settings.activate(edited);
        } finally {
            handler.setRestartRequired(restart);
        }
        assertFalse(store.text.contains("StartTransaction"), store.text);
        ConfigData reread = new ConfigData(store);
        reread.readFromFile();
        assertNull(reread.getStartTrx());
        assertEquals(settings.getMfsPath(), reread.getMfsPath());
    }

    @Test
    void databaseSettingsWithoutUserAndPassword() throws Exception {
        // The multiline regex blanks the db-user and db-pwd lines and leaves empty lines in their
        // place.
        ConfigData settings = new ConfigData(new Store(shipped().replaceAll("(?m)^db-(user|pwd)=.*$", "")));
        settings.readFromFile();
        Properties database = settings.getDatabaseProperties();
        assertFalse(database.containsKey("db-user"));
        assertEquals("trxengine", database.get("db-name"));
    }

    @Test
    void failedInitializationIsTriedAgainInsteadOfHandedOut() throws Exception {
        ConfigurationHandler running = ConfigurationHandler.getInitInstance();
        Store noMfsPath = new Store(shipped().replaceAll("(?m)^MfsPath=.*$", ""));
        // Clearing the private singleton by reflection makes getInitInstance build from the broken
        // store; the running instance is put back in finally.
        Field instance = ConfigurationHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            assertThrows(InitializationException.class, () -> ConfigurationHandler.getInitInstance(noMfsPath));
            // The second call must fail again and name MfsPath, which shows the failed instance
            // was not kept and handed out.
            InitializationException again = assertThrows(InitializationException.class, () -> ConfigurationHandler.getInitInstance(noMfsPath));
            assertTrue(again.getMessage().contains("MfsPath"), again.getMessage());
        } finally {
            instance.set(null, running);
        }
    }
}
