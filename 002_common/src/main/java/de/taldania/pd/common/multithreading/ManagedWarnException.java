/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package de.taldania.pd.common.multithreading;

public class ManagedWarnException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ManagedWarnException(String msg) {
        super(msg);
    }

}
