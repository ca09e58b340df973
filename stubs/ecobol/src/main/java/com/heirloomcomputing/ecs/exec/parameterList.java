/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a CALL ... USING. An argument passed by value is a copy, so the called program
 * cannot change the caller's item.
 */
public class parameterList {

    private final List<Variable> arguments = new ArrayList<>();
    private final List<Boolean> byReference = new ArrayList<>();

    /** All arguments by reference, as CALL ... USING passes them by default. */
    public parameterList(Variable... byReferenceArguments) {
        for (Variable argument : byReferenceArguments) {
            add(argument, true);
        }
    }

    public parameterList add(Variable argument, boolean reference) {
        arguments.add(reference || argument == null ? argument : new Variable(argument.toByteArray()));
        byReference.add(reference);
        return this;
    }

    public int count() {
        return arguments.size();
    }

    public boolean isByReference(int index) {
        return byReference.get(index);
    }

    public boolean isNull(int index) {
        return arguments.get(index) == null;
    }

    public Variable getVariable(int index) {
        return arguments.get(index);
    }

    public String getString(int index) {
        return arguments.get(index).toText();
    }
}
