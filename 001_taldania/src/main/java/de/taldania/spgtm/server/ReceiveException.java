package de.taldania.spgtm.server;

/**
 * Thrown when a message cannot be received from a terminal, an IMS Connect client or an MPS.
 */
public class ReceiveException extends Exception
{

    public ReceiveException(String msg)
    {
        super(msg);
    }

    public ReceiveException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
