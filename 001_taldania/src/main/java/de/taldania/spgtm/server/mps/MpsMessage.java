package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.exception.ConverterException;

import java.nio.ByteBuffer;

/**
 * Stellt Methoden für Nachrichten bereit, die einem MPS-Prozess zugestellt werden sollen.
 */
public interface MpsMessage {
    /**
     * Wandelt MpsMessage in genormten Puffer um,
     * der an die MPS gesendet werden kann.
     *
     */
    ByteBuffer toByteBuffer() throws ConverterException;

    /**
     * Where the answer or an error message goes back to. The dispatcher compares it by identity
     * with a disconnecting terminal.
     */
    MpsMsgSource getSender();

    /**
     * @return Name der Transaktion.
     */
    String getTrx();

    /**
     * @return terminal related user Id (PCB).
     */
    String getUser();

    /**
     * @return Terminalname (PCB).
     */
    String getTerminalName();

    /**
     * Looked up together with a server name in MpsConfig to decide which MPS may run the message.
     */
    short getIMSClass();

    String getMessageLogText();

    long getTrxStartTime();

    void setTrxStartTime(long startTime);

    String getUserID();

    String getMessage();

    void setWaitingStart();
    void setWaitingDuration();
    long getWaitingDuration();

    boolean getTrace();
    int getMessageID();

    /**
     * Purged messages stay queued when their terminal disconnects.
     */
    boolean isPurged();
}
