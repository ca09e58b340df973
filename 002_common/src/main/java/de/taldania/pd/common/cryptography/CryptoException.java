package de.taldania.pd.common.cryptography;

public class CryptoException extends Exception {

    private static final long serialVersionUID = -6589482325207346434L;

    /**
     * Init with cause.
     *
     * @param cause Exception that occured.
     */
    public CryptoException(final Exception cause) {
        super(cause);
    }

    /**
     * Init with message.
     *
     * @param message Error message.
     */
    public CryptoException(final String message) {
        super(message);
    }

}
