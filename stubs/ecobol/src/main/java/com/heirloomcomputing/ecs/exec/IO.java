/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Where ACCEPT and DISPLAY of the programs read and write.
 */
public class IO {

    private static final IO SYSTEM = new IO(System.in, System.out);
    private static volatile IO active = SYSTEM;

    private final InputStream in;
    private final PrintStream out;

    public IO(InputStream in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /** Standard input and output of the process. */
    public static IO system() {
        return SYSTEM;
    }

    public static void setActiveIO(IO io) {
        active = io;
    }

    public static IO getActiveIO() {
        return active;
    }

    public InputStream getIn() {
        return in;
    }

    public PrintStream getOut() {
        return out;
    }
}
