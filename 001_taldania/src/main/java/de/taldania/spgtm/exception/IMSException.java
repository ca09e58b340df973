package de.taldania.spgtm.exception;

/**
 * General exception class used to distinguish between IMS specific exceptions
 * and others.
 * 
 */
public class IMSException extends Exception {
	
	public IMSException(String msg) {
		super(msg);
	}
	
	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public IMSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
