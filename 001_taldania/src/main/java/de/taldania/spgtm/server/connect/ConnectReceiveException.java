/*
 * Signals a malformed, oversized or cut-off inbound IMS Connect message, or a remote close, while
 * IMSSession reads it.
 */
package de.taldania.spgtm.server.connect;

import de.taldania.spgtm.server.ReceiveException;

public class ConnectReceiveException extends ReceiveException
{

    public ConnectReceiveException(String msg)
    {
        super(msg);
    }

    public ConnectReceiveException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
