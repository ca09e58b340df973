/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * What a running program gets from its caller: named JDBC connections, and the package in which
 * a CALL looks for a managed subroutine before the runtime's own library.
 */
public class Context {

    private static final String LIBRARY_PACKAGE = "com.heirloomcomputing.ecs.libcall";

    private final Map<String, Connection> connections = new HashMap<>();
    private String packageName;

    public void setJDBCConnection(String name, Connection connection) {
        connections.put(name, connection);
    }

    public Connection getJDBCConnection(String name) {
        return connections.get(name);
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    /**
     * CALL 'NAME' USING arguments: runs class name (lower case) of the context's package, else
     * NAME of the runtime library.
     */
    public void call(String program, parameterList arguments) throws Throwable {
        Class<?> callee = null;
        if (packageName != null) {
            callee = find(packageName + "." + program.toLowerCase());
        }
        if (callee == null) {
            callee = find(LIBRARY_PACKAGE + "." + program.toUpperCase());
        }
        if (callee == null) {
            CobolException.runtimeError("Program not found: " + program);
        }
        ((ICallableProgram) callee.getDeclaredConstructor().newInstance()).call(arguments);
    }

    private static Class<?> find(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
