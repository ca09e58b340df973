/*
 * Send failure tied to one terminal session: each message gets the session's remote address
 * appended, and the session is kept in a field.
 */
package de.taldania.spgtm.server.terminal;

import de.taldania.spgtm.server.SendException;

public class TerminalSendException extends SendException {

    TerminalSession terminal;

    public TerminalSendException(String message, TerminalSession terminal) {
        super(message + " " + terminal.getRemoteAddress());
        this.terminal = terminal;
    }

    public TerminalSendException(String message, TerminalSession terminal, Throwable cause) {
        super(message + " " + terminal.getRemoteAddress(), cause);
        this.terminal = terminal;
    }
}
