/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings that hold for every program of the process.
 */
public final class RuntimeEnvironment {

    private static final Map<String, String> GLOBAL_PARAMETERS = new ConcurrentHashMap<>();

    private RuntimeEnvironment() {
    }

    public static void setGlobalParameter(String name, String value) {
        GLOBAL_PARAMETERS.put(name, value);
    }

    public static String getGlobalParameter(String name) {
        return GLOBAL_PARAMETERS.get(name);
    }
}
