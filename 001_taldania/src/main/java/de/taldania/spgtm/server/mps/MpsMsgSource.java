package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.server.SendException;

import java.nio.ByteBuffer;

/**
 * Stellt Methoden bereit, um eine von einer MPS empfangene Nachricht an die Quelle zurückgeben zu können
 *
 *
 * Diese Methoden werden aus dem MPS-Session-Thread heraus aufgerufen.
 *
 */
public interface MpsMsgSource {
    /**
     * Name and current format name are written to the workload log when the dispatcher rejects a
     * message.
     */
    String getName();

    String getUser();

    String getCurrentFormatName();

    /**
     * Wird aufgerufen, um eine Fehlermeldung an die Quelle zurückzugeben.
     */
    void sendErrorMsg(String errMsg) throws SendException;

    /**
     * Wird aufgerufen, um eine Nachricht, die Antwort der MPS auf die Eingangsnachricht, zurückzugeben.
     */
    void processMpsAnswer(String trxName, String outputDescriptor, ByteBuffer msgBuf, int id) throws SendException;

    /**
     * Schließt die Quelle.
     */
    void close();
}
