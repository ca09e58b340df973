/*
 * Holds one shared timestamp constant, and the private constructor keeps the class from being
 * instantiated.
 */
package de.taldania.pd.common;

import java.sql.Timestamp;

public class Constants {
    public static final ImmutableTimestamp INFINITY_TIME = new ImmutableTimestamp(new Timestamp(253402210800000L));

    private Constants() {
    }
}
