/*
 * A generic one-method interface that maps an input of type A to a result of type R.
 */
package de.taldania.pd.common;

public interface Function<A, R> {
    R apply(A input);
}
