/*
 * End-to-end tests of the configuration services. They cover the in-memory map service and its
 * prefix views, and the composite service that layers system properties and the environment over
 * Commons Configuration sources. They also cover a read-only properties file, a database table
 * with category and group columns, and the static key-segment and value-conversion helpers.
 * Category and group are the key segments at indexes 2 and 3, so the keys in the view tests carry
 * two leading segments.
 */
package de.taldania.pd.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.pd.common.db.DbServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationServicesTest {

    /**
     * Reduces properties to their keys so assertions depend neither on collection order nor on
     * values.
     */
    private static Set<String> keys(java.util.Collection<ConfigProperty> properties) {
        return properties.stream().map(ConfigProperty::getKey).collect(Collectors.toSet());
    }

    @Test
    void mapServiceStoresConvertsAndViewsThroughPrefix() {
        MapConfigurationService service = new MapConfigurationService();
        // The value is stored as the string "7", and getInt converts it on read.
        service.setProperty("db.pool.size", "7");
        service.setProperty("db.url", "jdbc:h2:mem:x", "the url");
        service.setProperty("flag", true);
        // "dbx.a" starts with the text "db" but has a different first segment, so
        // getKeySuccessors("db") must leave it out.
        service.setProperty("dbx.a", "beside db");

        assertEquals(7, service.getInt("db.pool.size"));
        assertEquals("the url", service.getConfigProperty("db.url").getDescription());
        assertTrue(service.getBoolean("flag"));
        assertEquals(Set.of("pool", "url"), service.getKeySuccessors("db"));
        assertThrows(ConfigurationParameterNotFoundException.class, () -> service.getString("missing"));

        // The view at "db" writes through, so "user" lands as db.user in the parent, description
        // included.
        ConfigurationService db = service.getConfigurationAt("db");
        db.setConfigProperty(new ConfigProperty("user", "sa", "login"));
        assertEquals("sa", service.getString("db.user"));
        assertEquals("login", service.getConfigProperty("db.user").getDescription());
        assertEquals(7, db.getInt("pool.size"));
        assertEquals(Set.of("size"), db.getKeySuccessors("pool"));
        // Prefix views reject category lookups with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> db.getConfigurationByCategory("x"));
    }

    @Test
    void compositeTakesSystemPropertiesBeforeItsConfigurationsAndWritesToMaps() {
        Map<String, Object> map = new HashMap<>();
        map.put("taldania.test.shadowed", "map");
        map.put("taldania.test.list", "a,b");
        MapConfiguration mapConfiguration = new MapConfiguration(map);
        // This system property uses the same key as a map entry, and the composite must return the
        // system value. The finally block removes the property again.
        System.setProperty("taldania.test.shadowed", "system");
        try {
            // With both flags true, the service also serves system properties and environment
            // variables, as the shadowed and PATH lookups show.
            ConfigurationServiceDefaultImpl service = new ConfigurationServiceDefaultImpl(true, true, mapConfiguration);
            assertEquals("system", service.getString("taldania.test.shadowed"));
            // The comma-separated value "a,b" comes back as a two-element list.
            assertEquals(List.of("a", "b"), service.getStrings("taldania.test.list"));
            assertEquals(System.getenv("PATH"), service.getString("PATH"));

            // The write lands in the map-backed configuration itself, which then holds the Integer
            // 5.
            service.setProperty("taldania.test.added", 5);
            assertEquals(5, mapConfiguration.getProperty("taldania.test.added"));
            assertEquals(5, service.getInt("taldania.test.added"));
            // "shadowed" exists both as a system property and in the map but is listed once, next
            // to the map's other keys.
            assertEquals(Set.of("shadowed", "list", "added"), service.getKeySuccessors("taldania.test"));
            assertThrows(ConfigurationParameterNotFoundException.class, () -> service.getInt("taldania.test.none"));
            assertThrows(ConfigurationParameterNotFoundException.class, () -> service.getString("taldania.test.none"));
        } finally {
            System.clearProperty("taldania.test.shadowed");
        }
    }

    @Test
    void fileBasedConfigurationReadsPropertiesAndRejectsWrites(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("app.properties");
        // The properties file has two keys, and dump gives one key=value line for each. The lines
        // are sorted before comparing, so their order does not matter.
        Files.writeString(file, "server.port=4711\nserver.name=tm\n");
        ConfigurationServiceDefaultImpl service = new ConfigurationServiceDefaultImpl(false, false,
                new FileBasedConfiguration(file.toFile()));

        assertEquals(4711, service.getInt("server.port"));
        assertEquals("server.name=tm" + System.lineSeparator() + "server.port=4711",
                String.join(System.lineSeparator(), service.dump().lines().sorted().collect(Collectors.toList())));
        // A file-based configuration is read-only, so setProperty throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> new FileBasedConfiguration(file.toFile()).setProperty("server.port", 1));
        // Construction throws ConfigurationException both for a missing file and for a file
        // without the .properties extension, even one whose content is valid.
        assertThrows(ConfigurationException.class, () -> new FileBasedConfiguration(new File(dir.toFile(), "none.properties")));
        Path text = Files.writeString(dir.resolve("app.txt"), "a=b");
        assertThrows(ConfigurationException.class, () -> new FileBasedConfiguration(text.toFile()));
    }

    @Test
    void dbBasedConfigurationWritesCategoryAndGroupAndServesViews() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so the
        // schema created below stays there for the configuration's own connections.
        DbServer server = new DbServer("jdbc:h2:mem:config;DB_CLOSE_DELAY=-1", "sa", "");
        DbBasedConfiguration table = new DbBasedConfiguration(server, "CFG", "PARAMS");
        try (Connection c = de.taldania.pd.common.db.DataSourceCreator.createDataSource(server).getConnection();
                Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA CFG");
            // The column names are quoted because GROUP is a reserved word in SQL.
            s.execute("CREATE TABLE CFG.PARAMS (\"CATEGORY\" varchar(64), \"GROUP\" varchar(64), "
                    + "\"PARAMETER\" varchar(255), \"VALUE\" varchar(255), \"DESCRIPTION\" varchar(255))");
        }
        // With caching off, each read queries the table.
        table.setCacheEnabled(false);
        ConfigurationServiceDefaultImpl service = new ConfigurationServiceDefaultImpl(false, false, table);
        // In this key, "net" is the category and "terminal" the group, and the table receives them
        // in its CATEGORY and GROUP columns.
        service.setProperty("tm.server.net.terminal.port", 3270, "terminal port");
        service.setProperty("tm.server.net.connect.port", 9999);
        service.setProperty("tm.server.db.pool.size", 4);
        // Setting the same key again replaces both value and description, so the checks expect
        // 3271 and "changed".
        service.setProperty("tm.server.net.terminal.port", 3271, "changed");

        assertEquals(3271, service.getInt("tm.server.net.terminal.port"));
        assertEquals("changed", service.getConfigProperty("tm.server.net.terminal.port").getDescription());
        assertEquals(Set.of("tm.server.net.terminal.port", "tm.server.net.connect.port"),
                keys(service.getConfigPropertiesByCategory("net")));
        assertEquals(Set.of("tm.server.net.terminal.port"),
                keys(service.getConfigPropertiesByCategoryAndGroup("net", "terminal")));

        // The view for group "pool" holds only tm.server.db.pool.size. For other keys it throws on
        // reads and reports exist as false, and its dump lists only its own entry.
        ConfigurationService db = service.getConfigurationByGroup("pool");
        assertEquals(4, db.getInt("tm.server.db.pool.size"));
        assertThrows(ConfigurationParameterNotFoundException.class, () -> db.getInt("tm.server.net.connect.port"));
        assertFalse(db.exist("tm.server.net.connect.port"));
        assertEquals("tm.server.db.pool.size=4", db.dump());

        // Clearing the key in the parent also shows through the view, which is then empty.
        service.clearProperty("tm.server.db.pool.size");
        assertFalse(service.exist("tm.server.db.pool.size"));
        assertTrue(db.isEmpty());

        DbBasedConfiguration cachedTable = new DbBasedConfiguration(server, "CFG", "PARAMS");
        // With a refresh interval of 0 and the short sleep below, the next read is due to reload
        // from the table.
        cachedTable.setRefreshIntervalMinutes(0);
        ConfigurationServiceDefaultImpl cached = new ConfigurationServiceDefaultImpl(false, false, cachedTable);
        cached.setProperty("tm.server.db.pool.timeout", 30, "secs");
        // The Integer 30 is stored and read back as the string "30".
        assertEquals("30", cached.getString("tm.server.db.pool.timeout"));

        // a reload that fails keeps the cached values
        try (Connection c = de.taldania.pd.common.db.DataSourceCreator.createDataSource(server).getConnection();
                Statement s = c.createStatement()) {
            // Once the table is renamed, the reload triggered by the next read fails.
            s.execute("ALTER TABLE CFG.PARAMS RENAME TO PARAMS_AWAY");
        }
        Thread.sleep(5);
        // The read must still return the value cached before the failed reload.
        assertEquals("30", cached.getString("tm.server.db.pool.timeout"));
    }

    @Test
    void cachedDbConfigurationAndMapServiceMatchCategoriesByKeySegment() {
        // Two keys fall under category "net" and one under category "db" with group "terminal".
        // The bare "net" has too few segments to have a category.
        MapConfigurationService service = new MapConfigurationService();
        service.setProperty("a.b.net.terminal.port", "1");
        service.setProperty("a.b.net.connect.port", "2");
        service.setProperty("a.b.db.terminal.x", "3");
        service.setProperty("net", "4");

        assertEquals(Set.of("a.b.net.terminal.port", "a.b.net.connect.port"), keys(service.getConfigPropertiesByCategory("net")));
        // Groups are matched at index 3, so "terminal" picks keys from both the net and db
        // categories.
        assertEquals(Set.of("a.b.net.terminal.port", "a.b.db.terminal.x"), keys(service.getConfigPropertiesByGroup("terminal")));
        assertEquals(Set.of("a.b.net.terminal.port"), keys(service.getConfigPropertiesByCategoryAndGroup("net", "terminal")));
        // The combined view filters on category at index 2 and group at index 3. It throws for
        // keys outside both, and its successors, properties and dump cover only the one key that
        // matches.
        ConfigurationService view = service.getConfigurationByCategoryAndGroup("net", "terminal");
        assertEquals("1", view.getString("a.b.net.terminal.port"));
        assertThrows(ConfigurationParameterNotFoundException.class, () -> view.getString("a.b.db.terminal.x"));
        assertEquals(Set.of("a.b.net.terminal.port"), keys(view.getConfigProperties()));
        assertEquals(Set.of("port"), view.getKeySuccessors("terminal"));
        assertEquals("a.b.net.terminal.port=1", view.dump());
        // The full dump holds all four keys and is sorted, so the check does not depend on map
        // order.
        assertEquals(List.of("a.b.db.terminal.x=3", "a.b.net.connect.port=2", "a.b.net.terminal.port=1", "net=4"),
                service.dump().lines().sorted().collect(Collectors.toList()));
    }

    @Test
    void keySegmentHelpersAtTheirEdges() {
        // Segments count from 0: in "a.b.c" index 2 is "c", index 3 is past the end and so gives
        // false, and a negative index always gives false.
        assertTrue(AbstractConfigurationService.isSubKeyPartOfKey("a.b.c", "c", 2));
        assertFalse(AbstractConfigurationService.isSubKeyPartOfKey("a.b.c", "c", 3));
        assertFalse(AbstractConfigurationService.isSubKeyPartOfKey("a.b.c", "b", 2));
        assertFalse(AbstractConfigurationService.isSubKeyPartOfKey("a.b.c", "a", -1));
        // Splitting keeps empty segments, so "a..c" has "" at index 1.
        assertTrue(AbstractConfigurationService.isSubKeyPartOfKey("a..c", "", 1));

        // getKeySuccessor returns the segment right after the prefix. A key equal to the prefix
        // gives "".
        assertEquals("pool", AbstractConfigurationService.getKeySuccessor("db", "db.pool.size"));
        assertEquals("url", AbstractConfigurationService.getKeySuccessor("db", "db.url"));
        assertEquals("", AbstractConfigurationService.getKeySuccessor("db", "db"));

        // A key with two segments has neither a category nor a group; one with three segments has
        // only a category.
        ConfigProperty shortKey = new ConfigProperty("a.b", "x");
        assertNull(shortKey.getCategory());
        assertNull(shortKey.getGroup());
        ConfigProperty category = new ConfigProperty("a.b.c", "x");
        assertEquals("c", category.getCategory());
        assertNull(category.getGroup());
    }

    @Test
    void configPropertyConversions() {
        // A Long converts via intValue, padded digits are trimmed, and a word that is not a number
        // throws NumberFormatException.
        assertEquals(12, ConfigProperty.getInteger(new ConfigProperty("k", 12L)));
        assertEquals(12, ConfigProperty.getInteger(new ConfigProperty("k", " 12 ")));
        assertThrows(NumberFormatException.class, () -> ConfigProperty.getInteger(new ConfigProperty("k", "twelve")));
        assertTrue(ConfigProperty.getBoolean(new ConfigProperty("k", Boolean.TRUE)));
        // parseBoolean ignores case, so "TRUE" counts as true, while any other word counts as
        // false.
        assertTrue(ConfigProperty.getBoolean(new ConfigProperty("k", "TRUE")));
        assertFalse(ConfigProperty.getBoolean(new ConfigProperty("k", "yes-please")));
        assertEquals("3", ConfigProperty.getString(new ConfigProperty("k", 3)));
        // Equality and hash code use only the key, so values 1 and 2 under the same key compare
        // equal, and a set holds just one of them.
        assertEquals(new ConfigProperty("k", 1), new ConfigProperty("k", 2));
        assertEquals(1, Set.of(new ConfigProperty("k", 1)).size());
    }
}
