/*
 * Checked exception for the security layer, with a message and optionally the underlying cause.
 */
package de.taldania.spgtm.security;

public class TrxSecurityException extends Exception {

	private static final long serialVersionUID = 5641762689130304862L;

	public TrxSecurityException(String message) {
		super(message);
	}

	public TrxSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

}
