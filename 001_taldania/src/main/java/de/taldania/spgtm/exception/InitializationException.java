package de.taldania.spgtm.exception;

/**
 * Thrown when a part of the server cannot be set up, e.g. its configuration or database.
 */
public class InitializationException extends Exception {

	public InitializationException(String msg) {
		super(msg);
	}

	public InitializationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
