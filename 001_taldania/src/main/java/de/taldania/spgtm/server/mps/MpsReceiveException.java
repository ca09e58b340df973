package de.taldania.spgtm.server.mps;

/**
 * getMessage carries the remote address, while getShortMessage holds only the text.
 */
public class MpsReceiveException extends Exception {

    private String shortMessage;

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Empfangsprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param remoteAddress
     * IP-Adresse des Senders, der dem fehlerhaften Verbindungsobjekt zugeordnet werden muss.
     *
     */
    public MpsReceiveException(String shortMsg, String remoteAddress) {
        // Example: remote address "term1" and short text "timeout" give "term1 : timeout".
        super(String.format("%s : %s", remoteAddress, shortMsg));
        this.shortMessage = shortMsg;
    }

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Empfangsprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param remoteAddress
     * IP-Adresse des Senders, der dem fehlerhaften Verbindungsobjekt zugeordnet werden muss.
     *
     * @param t
     * Ursache
     *
     */
    public MpsReceiveException(String shortMsg, String remoteAddress, Throwable t) {
        super( String.format( "%s : %s", remoteAddress, shortMsg ), t );
        this.shortMessage = shortMsg;
    }

    /**
     * @return Kurztext der Exception
     */
    public String getShortMessage() {
        return shortMessage;
    }
}
