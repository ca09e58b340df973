/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

/**
 * A program that another program can CALL.
 */
public interface ICallableProgram {

    void call() throws Throwable;

    void call(parameterList arguments) throws Throwable;

    void cancel();

    /** The name of a program to call instead, or null. */
    String redirectCall();
}
