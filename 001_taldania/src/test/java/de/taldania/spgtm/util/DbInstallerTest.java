/*
 * Checks the database installer against a local PostgreSQL server. The test drops any leftover
 * database, shows that creation reports true only for a new database, runs the DDL file, and
 * compares the tables it finds in schema speedgtm with the three it expects.
 */
package de.taldania.spgtm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class DbInstallerTest {

    @Test
    void createsTheDatabaseAndItsTablesFromTheShippedDdl() throws Exception {
        DbInstaller installer = new DbInstaller("postgres", "changeme", "localhost", "5432", "trxinstalltest");
        // Dropping first makes the run independent of an earlier failed run; its result is
        // ignored.
        installer.dropDatabase();
        assertTrue(installer.createDatabase());
        assertFalse(installer.createDatabase(), "an existing database is left alone");
        installer.buildFile("trxengine.ddl");

        Set<String> tables = new TreeSet<>();
        try (Connection connection = installer.getConnection();
                ResultSet rs = connection.getMetaData().getTables(null, "speedgtm", "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        // A TreeSet equals a Set.of with the same elements, so the order of the metadata rows does
        // not matter.
        assertEquals(Set.of("servertable", "spatable", "stagetable"), tables);
        assertTrue(installer.dropDatabase());
    }
}
