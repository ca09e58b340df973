/*
 * Abstracts the current time behind a single method returning a Timestamp, which implementations
 * supply.
 */
package de.taldania.pd.common;

import java.sql.Timestamp;

public interface Clock {
    Timestamp now();
}
