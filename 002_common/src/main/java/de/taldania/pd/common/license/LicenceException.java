/*
 * Unchecked exception that carries every licence load or validation failure, with either a cause
 * or a message.
 */
package de.taldania.pd.common.license;

public class LicenceException extends RuntimeException {
    private static final long serialVersionUID = 486351766718888839L;

    public LicenceException(final Throwable e) {
        super(e);
    }

    public LicenceException(final String text) {
        super(text);
    }

}
