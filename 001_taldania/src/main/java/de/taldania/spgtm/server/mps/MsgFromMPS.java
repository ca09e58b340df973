/*
 * Carries a message that a transaction program inserted through its alternate PCB on to another
 * transaction. The constructor copies the remaining bytes of the session's buffer and looks up the
 * destination named in the alternate PCB. It then builds a PCB that keeps the originating
 * message's sender, user and trace, so the chained transaction answers the original sender.
 * toByteBuffer writes that PCB followed by the copied data.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.ims.PCB;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Message sent by a transaction program to another transaction
 * 
 *
 */
public class MsgFromMPS extends AbsMpsMessage
{
    private ByteBuffer          dataFromMPS;
    private StageTableEntry     trxDescription;
    private MpsMsgSource        sender;
    private String              fromTrx;
    /**
     * True only when the alternate PCB carried PX status; MpsSession.getAssociatedMpsMessageSource
     * then returns null for this message.
     */
    private boolean             purged;

    

    public MsgFromMPS(PCB altPcb, ByteBuffer dataFromMPS, MpsMessage originMsg) throws MpsSendException
    {

        // The destination transaction is the alternate PCB's terminal name, trimmed and
        // upper-cased, so " trxb " becomes "TRXB".
        super(altPcb.getTerminalName().trim().toUpperCase());
        
        // Copies position to limit into a private array. Later use of the session's buffer then
        // cannot change this message, and array() holds exactly the payload.
        this.dataFromMPS=ByteBuffer.wrap(Arrays.copyOfRange(dataFromMPS.array(), dataFromMPS.position(), dataFromMPS.position()+dataFromMPS.remaining()));
        
        
        trxDescription = StageTable.getInstance().getStageTableEntry(getTrx());
        
        if (trxDescription == null)
            throw new MpsSendException("unknown destination " + getTrx(),originMsg);

        this.sender = originMsg.getSender();
        this.fromTrx = originMsg.getTrx();

        pcb.setProgramName(trxDescription.getProgramName());
        pcb.setUserId(originMsg.getUser());
        pcb.setSpaSize(trxDescription.getSpaSize());
        pcb.setTrace(originMsg.getTrace());
        pcb.setOutputDescriptor(altPcb.getOutputDescriptor());
        // The terminal name is the originating sender's, not the alternate PCB's destination.
        pcb.setTerminalName(sender.getName());
        
        if (altPcb.getImsReserved()==PCB.ImsReservedStatus.PX)
        {
          pcb.setImsReserved(PCB.ImsReservedStatus.PX);
          purged = true;
        }
    }

    @Override
    public ByteBuffer toByteBuffer() throws ConverterException
    {
        // Allocates 71 bytes beyond the payload, which must hold what pcb.write puts first. A
        // 100-byte payload gives 171, the same total toString reports.
        ByteBuffer messageData = ByteBuffer.allocate(dataFromMPS.remaining()+71);
        
        pcb.write(messageData);
        
        // copy SPA and message in one Buffer; a duplicate leaves the payload for the next call
        messageData.put(dataFromMPS.duplicate());
        
        
        return messageData.flip();
    }

    @Override
    public MpsMsgSource getSender()
    {
        return sender;
    }

    @Override
    public short getIMSClass()
    {
         return trxDescription.getKlasse();
    }

    @Override
    public String getMessageLogText()
    {
        // PCB text followed by the originating and destination transactions.
        return pcb.toString()+"program to program call "+ fromTrx + " -> "+trxDescription.getTrxName();
    }

    public String getFromTrx()
    {
        return fromTrx;
    }

    @Override
    public String toString()
    {
        return String.format("%s message from %s (%d) bytes", trxDescription.getTrxName(), fromTrx, dataFromMPS.remaining()+71);
    }

    @Override
    public String getUser()
    {
        return pcb.getUserId();
    }

    @Override
    public String getMessage()
    {
        // Uses the whole backing array, which is exactly the copied data, regardless of position.
        // The data starts with LL ZZ, which is skipped: 100 bytes of data give 96.
        byte[] mpsData = dataFromMPS.array();
        
        byte[] mpsDataCpy = new byte[mpsData.length-4];
        
        System.arraycopy(mpsData, 4, mpsDataCpy, 0, mpsDataCpy.length);
        
        return CharConverter.fromTransactionMonitor(mpsDataCpy);
    }

    @Override
    public boolean isPurged()
    {
        return purged;
    }

}
