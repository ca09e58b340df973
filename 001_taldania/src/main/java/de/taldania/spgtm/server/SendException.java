package de.taldania.spgtm.server;

/**
 * Thrown when a message cannot be sent to a terminal, an IMS Connect client or an MPS.
 */
public class SendException extends Exception
{

    public SendException(String msg)
    {
        super(msg);
    }

    public SendException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
