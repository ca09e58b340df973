/*
 * Turns one inbound IMS Connect data segment into a dispatchable MPS message: the transaction code
 * is the 8 bytes after the segment's 4-byte header, and the stage table must know it. The stage
 * table entry fills the pcb with program name and SPA size, while the sending session supplies
 * user and terminal name. toByteBuffer serialises the pcb followed by the untouched segment, and
 * the text getters convert the segment without its header.
 */
package de.taldania.spgtm.server.connect;

import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.MpsMsgSource;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MsgFromConnect extends AbsMpsMessage
{

    IMSSession sender;
    /**
     * The complete segment as received, including its 4-byte length header.
     */
    byte[] imsMsg;
    StageTableEntry trxDescription;

    public MsgFromConnect(IMSSession sender, byte[] imsMsg) throws IMSException, ConverterException
    {
        super(CharConverter.fromTransactionMonitor(Arrays.copyOfRange(imsMsg, 4, 12)).trim());

        // get trx-description from stagetable
        this.sender = sender;
        this.trxDescription = StageTable.getInstance().getStageTableEntry(getTrx());
        // An unknown transaction code fails construction with IMSException, which IMSSession
        // answers with a DFS001 error.
        if (this.trxDescription == null) {
            throw new IMSException("unknown destination " + getTrx());
        }

        // setup pcb
        pcb.setProgramName(trxDescription.getProgramName());
        pcb.setUserId(sender.getUser());
        pcb.setSpaSize(trxDescription.getSpaSize());
        pcb.setTerminalName(sender.getName());

        this.imsMsg = imsMsg;
    }

    @Override
    public ByteBuffer toByteBuffer() throws ConverterException
    {
        // Reserves 71 bytes ahead of the segment for pcb.write; flip leaves the buffer readable
        // from position 0.
        ByteBuffer buffer = ByteBuffer.allocate(71 + imsMsg.length);
        pcb.write(buffer);
        buffer.put(imsMsg);
        buffer.flip();
        return buffer;
    }

    @Override
    public MpsMsgSource getSender()
    {
        return sender;
    }

    @Override
    public short getIMSClass()
    {
        // The class is looked up in the stage table on every call and narrowed to short.
        return (short) StageTable.getInstance().getKlasse(getTrx());
    }

    @Override
    public String getMessageLogText()
    {
        return pcb.toString() + CharConverter.fromTransactionMonitor(Arrays.copyOfRange(imsMsg, 4, imsMsg.length));
    }

    @Override
    public String getUser()
    {
        return pcb.getUserId();
    }

    @Override
    public String toString()
    {
        return getTrx() + " message from IMSConnect client" + pcb.getTerminalName();
    }

    @Override
    public String getMessage()
    {
        // Needs a segment of at least 4 bytes; IMSSession only builds segments of 12 bytes or
        // more.
        byte[] dataCpy = new byte[imsMsg.length - 4];
        System.arraycopy(imsMsg, 4, dataCpy, 0, dataCpy.length);
        return CharConverter.fromTransactionMonitor(dataCpy);
    }

    @Override
    public boolean isPurged()
    {
        return false;
    }

}
