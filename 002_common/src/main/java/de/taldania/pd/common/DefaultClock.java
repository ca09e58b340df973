/*
 * A Clock that reads the system clock and returns a new Timestamp with millisecond precision on
 * each call.
 */
package de.taldania.pd.common;

import java.sql.Timestamp;

public class DefaultClock implements Clock {

    @Override
    public Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

}
