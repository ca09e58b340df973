/*
 * Renders the progress of named procedures as a live text display on standard output. Each
 * notification creates or updates a Spinner. Spinners are kept both in a map by id and in a
 * CliTree, which orders them and nests ids containing "::" under their parent. A background thread
 * started by start() calls update() about every 750 ms. Each update builds a frame of logo, name
 * and then the spinner tree, cut to a configured line count. It clears the terminal with ANSI
 * codes, prints the frame and ages out finished spinners. The methods that change the shared map
 * and tree are synchronized on the observer.
 */
package de.taldania.pd.common.cli;

import de.taldania.pd.common.configuration.ConfigurationService;
import de.taldania.pd.common.observer.ApplicationObserver;
import de.taldania.pd.common.observer.ProcedureState;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"squid:S106"})
public class CliApplicationObserver implements ApplicationObserver, Runnable {

    private static final int REFRESH_MILLIS = 750;
    private static final String ANSI_HOME = "\033[H";
    private static final String ANSI_CLEAR = "\033[2J";
    // The integer under this key is read once in the constructor and caps the number of line
    // separators kept in a frame.
    public static final String MAX_LINE_COUNT_KEY = "cli.max_line_count";
    private static final Logger LOGGER =
            LoggerFactory.getLogger(CliApplicationObserver.class);
    // Splits a spinner id into parent and child parts, e.g. "build::compile" is a child of
    // "build".
    public static final String TREE_SEPARATOR = "::";

    private final int refreshInterval;
    static final String REGEX_LINE_BREAK = "\r\n|\r|\n";
    private static final String INTERRUPTED_ERROR = "CommandLinePrinter was interrupped";

    // Holds every spinner by id, including those never placed in the tree. Removal has to drop a
    // spinner from this map and from spinnersTree together.
    private final HashMap<String, Spinner> spinners = new HashMap<>();
    private final CliTree<Spinner> spinnersTree = new CliTree<>();

    // Set by stop() from a thread other than the CLI thread and read by the run loop, hence
    // atomic.
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final String name;
    // Every print overwrites this. After update() it holds the frame, because the ANSI codes are
    // printed before it.
    private String lastPrinted = "";
    // Length of the longest header passed to start so far, and it only grows. Every spinner pads
    // to it so that the bars line up.
    private int currentHeaderOffset;
    private final String[] logo;
    private final int maxLines;

    public CliApplicationObserver(String name,
                                  ConfigurationService configurationService,
                                  String[] logoLines) {

        this.name = name;
        this.logo = logoLines;
        this.maxLines = configurationService.getInt(MAX_LINE_COUNT_KEY);
        this.refreshInterval = REFRESH_MILLIS;

    }

    // Runs this observer on a new thread named "CLI" and returns the thread to the caller.
    public Thread start() {
        Thread commandLinePrinterThread = new Thread(this, "CLI");
        commandLinePrinterThread.start();
        return commandLinePrinterThread;
    }

    // Draws one last frame before raising the flag, so the final states appear. The run loop exits
    // at its next check.
    public void stop() {
        this.update();
        this.getStop().set(true);
    }

    @Override
    public void run() {
        // Any exception from sleep, including an interrupt, is logged and ignored, so only the
        // stop flag ends the loop.
        while (!getStop().get()) {
            this.update();
            try {
                Thread.sleep(this.refreshInterval);
            } catch (Exception e) {
                LOGGER.warn(INTERRUPTED_ERROR, e);
            }
        }
    }

    private String[] getLogo() {
        return this.logo;
    }

    // The frame is built first, then the screen is cleared and the frame printed. Aging comes
    // last, so a spinner that ended since the previous frame is still drawn once with its final
    // marker.
    synchronized void update() {
        String updatedPrint = updatedPrint();
        removeLastOutput();
        print(updatedPrint);
        removeFinished();

    }

    // Only DONE and SUCCESS spinners count down, one step per frame, while FAIL and WARN stay.
    // With the start value of 20, a spinner is removed on the 21st update after finishing, about
    // 21 × 750 ms ≈ 16 s. Removal goes through the iterator so that the map can change during the
    // loop.
    private void removeFinished() {
        Iterator<Spinner> i = this.getSpinners().values().iterator();
        while(i.hasNext()) {
            Spinner cu = i.next();
            if (cu.getState().equals(ProcedureState.DONE) || cu.getState().equals(ProcedureState.SUCCESS)) {
                if(cu.removeAfterFinishedCounter <= 0) {
                    this.getSpinnersTree().remove(cu);
                    i.remove();
                } else {
                    cu.removeAfterFinishedCounter--;
                }
            }
        }
    }


    // Drops DONE spinners at once without the countdown, then prints a frame without clearing the
    // screen first.
    public synchronized void flush() {
        removeAllDone();
        String updatedPrint = updatedPrint();
        print(updatedPrint);
    }

    private void removeAllDone() {
        Iterator<Spinner> i = this.getSpinners().values().iterator();
        while(i.hasNext()) {
            Spinner cu = i.next();
            if (cu.getState().equals(ProcedureState.DONE)) {
                this.getSpinnersTree().remove(cu);
                i.remove();
            }
        }
    }

    // The logo and name lines count toward maxLines. The text is cut just before the maxLines-th
    // separator, and "..." is added on a new line when anything was cut. For example, with
    // maxLines 3 and five lines, three lines are kept plus "...". If there are fewer separators,
    // or maxLines is zero or below, ordinalIndexOf returns -1 and nothing is cut.
    private String updatedPrint() {
        StringBuilder res = new StringBuilder();

        printHeadSpeedgain(res);

        Collection<Spinner> roots = this.getSpinnersTree().getRoots();
        createSpinnerString(roots, res, "");

        String preCut = res.toString();
        int ordinalIndexOf = StringUtils.ordinalIndexOf(preCut, System.lineSeparator(), maxLines);

        int cutIndex = ordinalIndexOf == -1 ? preCut.length() : ordinalIndexOf;
        String cut = preCut.substring(0, cutIndex);
        if (preCut.length() > cut.length()) {
            cut = cut + System.lineSeparator() + "...";
        }
        return cut;
    }

    // Appends each logo line and then the observer name, each followed by a line separator, and
    // returns the same builder.
    private StringBuilder printHeadSpeedgain(StringBuilder res) {
        for (String logoLine : this.getLogo()) {
            res.append(logoLine);
            res.append(System.lineSeparator());
        }

        res.append(this.getName());
        res.append(System.lineSeparator());

        return res;
    }

    // Walks the tree depth-first, so each spinner's line comes right before its children's, and
    // each level adds one more " -- " to the prefix. Calling step also advances the spinner's
    // animation, so every running bar moves one position per frame.
    private void createSpinnerString(Collection<Spinner> level, StringBuilder res, String prefix) {

        for (Spinner cu : level) {
            res.append(prefix + cu.step(this.getCurrentHeaderOffset()));
            this.createSpinnerString(this.getSpinnersTree().getChildren(cu), res, (prefix + " -- "));


        }
    }

    @Override
    public synchronized void notify(String sourceId, ProcedureState procedureState, String detail) {
        switch (procedureState) {
            case STARTING:
                start(sourceId, detail);
                break;
            case PENDING:
            case RUNNING:
                setAdditionalPrint(sourceId, detail, procedureState);
                break;

            default:
                end(sourceId, procedureState, detail);
        }
    }

    // The text is keyed by the spinner's own id, so a newer call replaces the older text rather
    // than adding to it.
    private synchronized void setAdditionalPrint(String spinnerId, String text, ProcedureState procedureState) {

        Spinner sp = this.getOrCreateSpinner(spinnerId);
        sp.setState(procedureState);
        sp.setAdditionalPrint(spinnerId, text);
    }

    // Prints only the logo and name once, without clearing the screen.
    public void printHeadSpeedgain() {
        print(printHeadSpeedgain(new StringBuilder()).toString());
    }

    synchronized void start(String spinnerId, String spinnerHeader) {

        // Widens the shared column before the spinner starts. For example, headers "build" (5) and
        // then "compile" (7) leave the offset at 7.
        this.setCurrentHeaderOffset(Math.max(this.getCurrentHeaderOffset(), spinnerHeader.length()));

        Spinner sp = this.getOrCreateSpinner(spinnerId);
        sp.start(spinnerHeader, getCurrentHeaderOffset());

    }

    synchronized void end(String spinnerId, ProcedureState status, String detail) {
        Spinner sp = this.getOrCreateSpinner(spinnerId);

        // Detail replaces the stored text before stop renders the final line, so that final line
        // shows it.
        sp.setAdditionalPrint(spinnerId, detail);
        sp.stop(status);

    }

    private Spinner getOrCreateSpinner(String spinnerId) {
        Spinner sp = this.getSpinners().get(spinnerId);
        if (sp == null) {
            sp = createSpinner(spinnerId);
        }
        return sp;
    }

    private Spinner createSpinner(String spinnerId) {
        Spinner sp;
        sp = new Spinner();
        this.getSpinners().put(spinnerId, sp);

        // An id containing "::" is a child. Its parent is the spinner whose key is the id up to the
        // last separator: "a::b::c" looks for key "a::b". If no such key exists, the spinner goes
        // into the map but not into the tree, so it is never drawn.
        if (spinnerId.contains(TREE_SEPARATOR)) {
            handleSubSpinner(spinnerId, sp);
        } else {
            this.getSpinnersTree().add(sp);
        }
        return sp;
    }

    // Compares each key with the parent id and adds the child under the matching spinner. Since
    // map keys are unique, at most one entry can match.
    private void handleSubSpinner(String spinnerId, Spinner cu) {
        String parentId = StringUtils.substringBeforeLast(spinnerId, TREE_SEPARATOR);
        for (Map.Entry<String, Spinner> entry :
                this.spinners.entrySet()) {
            if (entry.getKey().equals(parentId)) {
                getSpinnersTree().add(entry.getValue(), cu);
                return;
            }
        }
    }

    private void removeLastOutput() {
        // Clears the whole screen, then moves the cursor to the top left, so the next print starts
        // at the top.
        print(ANSI_CLEAR);
        print(ANSI_HOME);
    }

    private void print(String text) {
        System.out.print(text);
        this.setLastPrinted(text);
    }

    static void println(String str) {
        System.out.println(str);
    }

    private AtomicBoolean getStop() {
        return this.stop;
    }

    String getLastPrinted() {
        return this.lastPrinted;
    }

    private void setLastPrinted(String lastPrinted) {
        this.lastPrinted = lastPrinted;
    }

    private HashMap<String, Spinner> getSpinners() {
        return spinners;
    }

    private CliTree<Spinner> getSpinnersTree() {
        return spinnersTree;
    }

    private String getName() {
        return this.name;
    }

    private int getCurrentHeaderOffset() {
        return currentHeaderOffset;
    }

    private void setCurrentHeaderOffset(int currentHeaderOffset) {
        this.currentHeaderOffset = currentHeaderOffset;
    }

}
