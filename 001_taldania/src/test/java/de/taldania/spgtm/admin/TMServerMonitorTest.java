/*
 * Starts the shared test server once, opens two 3270 sessions logged on as the same user and reads
 * the monitor MBean through the platform MBean server, comparing each attribute with the
 * WorkloadMonitor or MPSHandler value it reports.
 */
package de.taldania.spgtm.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.TMServer;
import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.terminal.Tn3270Client;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TMServerMonitorTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void mbeanAttributesMatchTheServer() throws Exception {
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        ObjectName monitor = new ObjectName(TMServer.MONITOR_MBEAN_NAME);
        // Both terminals stay connected while the attributes are read, so the session count
        // includes them; try-with-resources closes them afterwards.
        try (Tn3270Client first = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTJMX1");
                Tn3270Client second = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTJMX2")) {
            first.logon("JMXUSER", "pw");
            second.logon("JMXUSER", "pw");
            assertEquals("SPGTM001", jmx.getAttribute(monitor, "Name"));
            // SessionCount and MpsCount are exposed as strings, while TransactionCount is compared
            // directly with what getTrxCount returns.
            assertEquals(String.valueOf(WorkloadMonitor.getInstance().getSessionCount()), jmx.getAttribute(monitor, "SessionCount"));
            assertEquals(String.valueOf(MPSHandler.getInstance().getMPSCount()), jmx.getAttribute(monitor, "MpsCount"));
            assertEquals(WorkloadMonitor.getInstance().getTrxCount(), jmx.getAttribute(monitor, "TransactionCount"));

            @SuppressWarnings("unchecked")
            List<String> terminals = (List<String>) jmx.getAttribute(monitor, "TermClasses");
            assertEquals(WorkloadMonitor.getInstance().getSessionCount(), terminals.size());
            for (String terminal : terminals) {
                // When text follows the last match, splitting on Terminal= gives one more piece
                // than there are occurrences, so each entry must contain it exactly once.
                assertEquals(1, terminal.split("Terminal=").length - 1, terminal);
            }
            // The entry of the first terminal shows its LU name and the logged-on user side by
            // side.
            assertTrue(terminals.stream().anyMatch(t -> t.contains("LuName:TESTJMX1;User:JMXUSER")), terminals.toString());
        }
    }
}
