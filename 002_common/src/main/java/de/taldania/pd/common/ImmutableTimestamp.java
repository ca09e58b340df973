/*
 * Wraps a Timestamp by keeping only its millisecond value, so later changes to the passed
 * Timestamp or to returned copies cannot alter it.
 */
package de.taldania.pd.common;

import java.sql.Timestamp;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Immutable representation of {@link Timestamp}
 */
public class ImmutableTimestamp {
    private final Long time;

    public ImmutableTimestamp(Timestamp t) {
        // Timestamp.getTime folds the nanos in only to whole milliseconds, so finer precision is
        // dropped. A null argument throws NullPointerException here.
        this.time=t.getTime();
    }

    public Timestamp getTimestamp() {
        // Each call builds a fresh Timestamp, so callers may mutate the result without affecting
        // this instance.
        return new Timestamp(time);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("time", getTimestamp())
                .toString();
    }
}
