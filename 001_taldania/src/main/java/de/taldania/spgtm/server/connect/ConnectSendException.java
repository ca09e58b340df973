/*
 * Wraps the I/O failure when IMSSession cannot send an answer back to its client.
 */
package de.taldania.spgtm.server.connect;

import de.taldania.spgtm.server.SendException;

public class ConnectSendException extends SendException
{

    public ConnectSendException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
