/*
 * Checked exception carrying only a caller-supplied message, without a cause.
 */
package de.taldania.spgtm.exception;

public class IACException extends Exception {

	public IACException(String msg) {
		super(msg);
	}
}
