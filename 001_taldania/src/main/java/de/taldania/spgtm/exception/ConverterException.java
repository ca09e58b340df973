package de.taldania.spgtm.exception;

/**
 * Thrown when a value cannot be converted, e.g. to or from packed decimal.
 */
public class ConverterException extends Exception {

	public ConverterException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
