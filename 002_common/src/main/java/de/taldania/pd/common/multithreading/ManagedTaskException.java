/*
 * Checked exception that tasks throw; fromCause passes one through unchanged and wraps any other
 * exception, and getCauseMessage reports the deepest cause's message, falling back to a fixed text
 * when no message exists.
 */
package de.taldania.pd.common.multithreading;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ManagedTaskException extends Exception {

    private static final String NO_EXCEPTION_DETAIL = "No exception detail information available";

    private static final long serialVersionUID = 1L;

    public ManagedTaskException(Throwable throwable) {
        super(throwable);
    }

    public ManagedTaskException(String msg) {
        super(msg);
    }

    /**
     * An existing instance is returned as it is, so repeated calls never nest it inside a second
     * wrapper.
     */
    public static ManagedTaskException fromCause(Exception e) {
        if (e instanceof ManagedTaskException) {
            return (ManagedTaskException) e;
        } else {
            return new ManagedTaskException(e);
        }
    }

    public String getCauseMessage() {
        Throwable rootCause = ExceptionUtils.getRootCause(this);
        if (rootCause != null) {
            return rootCause.getMessage() != null ? rootCause.getMessage() : NO_EXCEPTION_DETAIL;
        } else {
            return getMessage() != null && !getMessage().isEmpty() ? getMessage() : NO_EXCEPTION_DETAIL;
        }
    }



}
