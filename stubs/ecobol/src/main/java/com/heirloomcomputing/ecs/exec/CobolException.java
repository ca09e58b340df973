/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

/**
 * A runtime error of a COBOL program; it ends the running program.
 */
public class CobolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CobolException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void runtimeError(String message) {
        throw new CobolException(message, null);
    }

    public static void runtimeError(String message, Throwable cause) {
        throw new CobolException(message, cause);
    }
}
