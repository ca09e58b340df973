/*
 * Tests the console progress display. Notifications keyed by id build a tree of steps, update
 * renders a frame, and getLastPrinted returns that frame as text so its lines can be checked. The
 * line limit is read from the configuration under MAX_LINE_COUNT_KEY.
 */
package de.taldania.pd.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.pd.common.configuration.MapConfigurationService;
import de.taldania.pd.common.observer.ProcedureState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CliApplicationObserverTest {

    /**
     * Each test builds a fresh observer with its own line limit. With 0, the first test still sees
     * all four lines it checks.
     */
    private static CliApplicationObserver observer(int maxLines) {
        MapConfigurationService configuration = new MapConfigurationService();
        configuration.setProperty(CliApplicationObserver.MAX_LINE_COUNT_KEY, maxLines);
        return new CliApplicationObserver("Server", configuration, new String[] {"LOGO"});
    }

    @Test
    void printsLogoNameAndATreeOfSpinners() {
        CliApplicationObserver cli = observer(0);
        cli.notify("load", ProcedureState.STARTING, "Loading");
        // The test expects "load::step" to render as an indented child of "load" with a " -- "
        // prefix. The child shows FAIL while its parent shows OK.
        cli.notify("load::step", ProcedureState.STARTING, "Step");
        cli.notify("load::step", ProcedureState.FAIL, "broken");
        cli.notify("load", ProcedureState.DONE, "");
        cli.update();

        List<String> lines = cli.getLastPrinted().lines().collect(java.util.stream.Collectors.toList());
        assertEquals("LOGO", lines.get(0));
        assertEquals("Server", lines.get(1));
        assertTrue(lines.get(2).startsWith("Loading") && lines.get(2).contains(" OK "), lines.get(2));
        assertTrue(lines.get(3).startsWith(" -- Step") && lines.get(3).contains("FAIL"), lines.get(3));
    }

    @Test
    void treeListsEveryNodeOnce() {
        CliTree<String> tree = new CliTree<>();
        tree.add("root");
        tree.add("root", "a");
        tree.add("root", "b");
        tree.add("a", "leaf");
        assertEquals(Set.of("root", "a", "b", "leaf"), new HashSet<>(tree.getNodes()));
        assertEquals(4, tree.getNodes().size());
    }

    @Test
    void cutsTheFrameAtMaxLines() {
        // Logo, name and two steps make four lines against a limit of 3. The test expects three
        // lines kept and "..." added as a fourth.
        CliApplicationObserver cli = observer(3);
        cli.notify("a", ProcedureState.STARTING, "A");
        cli.notify("b", ProcedureState.STARTING, "B");
        cli.update();
        List<String> lines = cli.getLastPrinted().lines().collect(java.util.stream.Collectors.toList());
        assertEquals(4, lines.size());
        assertEquals("...", lines.get(3));
    }
}
