package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.server.SendException;

/**
 * Carries the failing session, the message, or both. Either may be null depending on the
 * constructor used.
 */
public class MpsSendException extends SendException {

    private String shortMessage;
    private MpsSession session;
    private MpsMessage mpsMessage;

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param session
     * MpsSession, die die Ursache der Exception ist
     *
     * @param t
     * Ursache
     */
    public MpsSendException(String shortMsg, MpsSession session, Throwable t) {
        // No message is recorded, and the cause is kept.
        this(shortMsg, session, null, t);
    }

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param mpsMessage
     * Nachricht, bei deren Übergabe an die MPS der Fehler passiert ist
     *
     * @param t
     * Ursache
     */
    public MpsSendException(String shortMsg, MpsMessage mpsMessage, Throwable t) {
        // No session is recorded, so the text gets no address appended.
        this(shortMsg, null, mpsMessage, t);
    }

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param session
     * MpsSession, die die Ursache der Exception ist
     *
     * @param mpsMessage
     * Nachricht, bei deren Übergabe an die Mps der Fehler passiert ist
     *
     * @param t
     * Ursache
     */
    public MpsSendException(String shortMsg, MpsSession session, MpsMessage mpsMessage, Throwable t) {
        // The session's remote address is appended only when a session is given, separated by one
        // space.
        super(session == null ? shortMsg :  shortMsg + " " + session.getRemoteAddress(), t);
        this.shortMessage = shortMsg;
        this.session = session;
        this.mpsMessage = mpsMessage;
    }

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param session
     * MpsSession, die die Ursache der Exception ist
     */
    public MpsSendException(String shortMsg, MpsSession session) {
        // Resolves to the message-and-session constructor with a null message. No cause is set.
        this(shortMsg, null, session);
    }
    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param mpsMessage
     * Nachricht, bei deren Übergabe an die Mps der Fehler passiert ist
     */
    public MpsSendException(String shortMsg, MpsMessage mpsMessage) {
        // The cast selects the message-and-session constructor. A bare null would also match the
        // constructor taking a Throwable, and the call would not compile.
        this(shortMsg, mpsMessage, (MpsSession)null);
    }

    /**
     * Exception, die geworfen wird, wenn ein Fehler durch
     * einen Sendeprozess (TerminalSession oder MpsSession) produziert wurde.
     *
     * @param shortMsg
     * Fehlermeldung ohne Stack-Trace
     *
     * @param session
     * MpsSession, die die Ursache der Exception ist
     *
     * @param mpsMessage
     * Nachricht, bei deren Übergabe an die Mps der Fehler passiert ist
     */
    public MpsSendException(String shortMsg, MpsMessage mpsMessage, MpsSession session) {
        // Same text rule as the four-argument constructor, but without a cause.
        super(session == null ? shortMsg :  shortMsg + " " + session.getRemoteAddress());
        this.shortMessage = shortMsg;
        this.session = session;
        this.mpsMessage = mpsMessage;
    }

    /**
     * @return Kurztext der Exception
     */
    public String getShortMessage() {
        return shortMessage;
    }

    /**
     * Null when built from a message only.
     */
    public MpsSession getSession() {
        return session;
    }

    public MpsMessage getMpsMessage() {
        return mpsMessage;
    }
}
