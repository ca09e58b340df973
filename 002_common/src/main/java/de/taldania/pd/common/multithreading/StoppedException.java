/*
 * Signals a requested stop, typed as InterruptedException so interrupt paths carry it.
 */
package de.taldania.pd.common.multithreading;

public class StoppedException extends InterruptedException {

    private static final long serialVersionUID = 1L;

}
