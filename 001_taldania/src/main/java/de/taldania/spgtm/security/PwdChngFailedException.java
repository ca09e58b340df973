/*
 * Password-change failure the user can correct; as a TrxSecurityException it is also caught by
 * handlers of that type.
 */
package de.taldania.spgtm.security;

public class PwdChngFailedException extends TrxSecurityException {

    private static final long serialVersionUID = -9083671811839300543L;

    public PwdChngFailedException(String message) {
        super(message);
    }

    public PwdChngFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
