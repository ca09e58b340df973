/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.libcall;

import com.heirloomcomputing.ecs.exec.CobolException;
import com.heirloomcomputing.ecs.exec.ICallableProgram;
import com.heirloomcomputing.ecs.exec.parameterList;

/**
 * The runtime's own DL/I interface. This stand-in has no DL/I database: a ROLB has nothing left to
 * roll back here, and every other call is a runtime error.
 */
public class CBLTDLI implements ICallableProgram {

    @Override
    public void call() throws Throwable {
        CobolException.runtimeError("CBLTDLI: called without parameters");
    }

    @Override
    public void call(parameterList arguments) throws Throwable {
        String function = arguments.getString(0).trim();
        if (!"ROLB".equals(function)) {
            CobolException.runtimeError("CBLTDLI: no DL/I database for function " + function);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public String redirectCall() {
        return null;
    }
}
