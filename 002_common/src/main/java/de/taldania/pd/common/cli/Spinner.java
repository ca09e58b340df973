/*
 * Renders one procedure's status line: header, dot padding to a shared column, a bar, and any
 * extra text. While running, each step call advances a five-frame animation. After stop, the final
 * line with a colored FAIL, WARN or OK marker is cached and returned unchanged, unless the shared
 * column has widened since. A call to start resets the spinner for reuse. After it finishes, the
 * observer counts removeAfterFinishedCounter down.
 */
package de.taldania.pd.common.cli;

import de.taldania.pd.common.observer.ProcedureState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@SuppressWarnings({"squid:S106"})
class Spinner {

    // Number of frames a finished spinner stays shown, reset on every start.
    private static final int REMOVE_COUNTER_START = 20;
    public static final String CLI_REMOVE_AFTER_FINISHED_COUNT_KEY = "cli.remove_after_finished_count";
    private static final int NUMBER_OF_SPINNER_STATES = 5;
    // This is the length of "[]", the string values().toString() gives for an empty map, so extra
    // text is only appended when some exists.
    private static final int EMPTY_ADDITIONAL_INFO_SIZE = 2;
    // Minimum number of dots between the header and the bar.
    private static final int HEADING_SPINNER_OFFSET = 3;
    // A new char array is filled with '\0', and replacing those with '.' builds the padding.
    private static final char DEFAULT_CHAR = '\0';
    private static final char OFFSET_CHAR = '.';

    // ANSI definitions to color strings
    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    // Extra text per info id, rendered in map order as "[a, b]".
    private final Map<String, String> additionalPrint = new HashMap<>();
    private String lastPrinted = "";
    private String header = "";
    private int loadBarPos = 0;
    private int offset = 0;
    int removeAfterFinishedCounter;
    // Starts as RUNNING, so a spinner created by a notification before any start call animates as
    // if running.
    private ProcedureState state = ProcedureState.RUNNING;

    public Spinner() {
        this.resetRemoveCounter();
    }

    private void resetRemoveCounter() {
        this.removeAfterFinishedCounter = REMOVE_COUNTER_START;
    }

    // While running, it takes the shared column width and returns a freshly rendered line,
    // advancing the animation. Once stopped, it returns the cached final line and re-renders only
    // when the column has grown, which keeps finished lines aligned.
    public String step(int offset) {
        if (this.getStopped().get()) {
            if(getOffset() < offset) {
                setOffset(offset);
                stop(this.getState());
            }
            return this.getLastPrinted();
        }
        setOffset(offset);
        return printBar(getStateString());
    }

    public String getOffsetString() {
        // Pads to the shared column plus three dots. For example, offset 7 with header "build" (5)
        // gives 2 + 3 = 5 dots. A header longer than the offset gets just three.
        int myOffset = Math.max(0, this.getOffset() - this.getHeader().length());
        myOffset += HEADING_SPINNER_OFFSET;
        return new String(new char[myOffset]).replace(DEFAULT_CHAR, OFFSET_CHAR);
    }

    private String printBar(String loadBar) {
        String text = getHeader() + getOffsetString() + loadBar;
        String additional = this.getAdditionalPrint().values().toString();
        if (additional.length() > EMPTY_ADDITIONAL_INFO_SIZE) {
            text += additional;
        }
        text += System.lineSeparator();
        // Cached so that a stopped spinner can return its final line from step.
        this.setLastPrinted(text);
        return text;
    }


    private String getStateString() {
        if (ProcedureState.PENDING.equals(getState())) {
            return "[ " + ANSI_RED + "PENDING" + ANSI_RESET + " ]";
        }
        return getProcessBar();
    }

    // Positions 0 to 4 show an empty bar and then a star moving right. After 4 the position wraps
    // to 0, and each call advances it, so the frame depends on how often the spinner has been
    // drawn.
    private String getProcessBar() {
        String res;
        switch (getLoadBarPos()) {
            case 0:
                res = "[ ---- ]";
                break;
            case 1:
                res = "[ *--- ]";
                break;
            case 2:
                res = "[ -*-- ]";
                break;
            case 3:
                res = "[ --*- ]";
                break;
            default:
                res = "[ ---* ]";
                break;
        }
        this.setLoadBarPos((getLoadBarPos() + 1) % NUMBER_OF_SPINNER_STATES);
        return res;
    }


    // Only FAIL and WARN get their own markers, and every other status, including DONE and
    // SUCCESS, shows OK. The rendered line goes into lastPrinted, which step then returns.
    public void stop(ProcedureState status) {
        switch (status) {
            case FAIL:
                this.printBar("[ " + ANSI_RED + "FAIL" + ANSI_RESET + " ]");
                break;
            case WARN:
                this.printBar("[ " + ANSI_YELLOW + "WARN" + ANSI_RESET + " ]");
                break;
            default:
                this.printBar("[ " + ANSI_GREEN + " OK " + ANSI_RESET + " ]");
                break;
        }
        this.setState(status);
        getStopped().set(true);
    }


    // Resets a spinner for a new run, including one that finished earlier: the removal countdown
    // starts again and step animates it once more. The extra text and the animation position are
    // kept.
    void start(String spinnerHeader, int offset) {
        this.setHeader(spinnerHeader);
        this.setOffset(offset);
        this.resetRemoveCounter();
        this.setState(ProcedureState.STARTING);
        getStopped().set(false);
    }

    // The same id replaces the earlier text.
    public void setAdditionalPrint(String infoId, String infoText) {
        this.getAdditionalPrint().put(infoId, infoText);
    }

    public void setHeader(String header) {
        this.header = header;
    }

    private int getLoadBarPos() {
        return loadBarPos;
    }

    private void setLoadBarPos(int loadBarPos) {
        this.loadBarPos = loadBarPos;
    }

    private String getLastPrinted() {
        return lastPrinted;
    }

    private void setLastPrinted(String last) {
        this.lastPrinted = last;
    }

    private AtomicBoolean getStopped() {
        return stopped;
    }

    private Map<String, String> getAdditionalPrint() {
        return additionalPrint;
    }

    private String getHeader() {
        return header;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public ProcedureState getState() {
        return this.state;
    }

    public void setState(ProcedureState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.NO_FIELD_NAMES_STYLE)
                .append("header", this.header)
                .toString();
    }
}
