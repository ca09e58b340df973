/*
 * Builds a message that starts a transaction with no terminal behind it. The constructor fills the
 * PCB from the stage table entry, with a fixed user and terminal name. toByteBuffer writes that
 * PCB, followed by a message that holds only the transaction code. Its sender ignores replies and
 * errors, so whatever the transaction answers is dropped.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.SendException;

import java.nio.ByteBuffer;

/**
 * Message from init
 * 
 *
 */
public class MsgFromInit extends AbsMpsMessage
{
    /**
     * Initialized after the super constructor returns, so getTrx already holds the name. An
     * unknown transaction yields null, and the constructor then throws IMSException.
     */
    StageTableEntry  trxDescription = StageTable.getInstance().getStageTableEntry(getTrx());

    public MsgFromInit(String trxName) throws IMSException
    {
        super(trxName);

        if (trxDescription == null)
            throw new IMSException("unknown destination " + getTrx());
        
        
        pcb.setProgramName(trxDescription.getProgramName());
        pcb.setUserId("inituser");
        pcb.setSpaSize(trxDescription.getSpaSize());
        pcb.setTerminalName("initlun0");
    }

    @Override
    public ByteBuffer toByteBuffer() throws ConverterException
    {
        // The PCB, then the message: LL ZZ and the transaction code, as GU and GN read it.
        ByteBuffer messageData = ByteBuffer.allocate(PCB.SEND_SIZE + 12);
        pcb.write(messageData);
        // LL is 12, the length of LL, ZZ and the 8-byte code. The code is padded or cut to 8
        // characters, so a 3-character code gets 5 trailing spaces.
        messageData.putShort((short) 12).putShort((short) 0);
        messageData.put(CharConverter.toTransactionMonitor(String.format("%-8.8s", getTrx())));
        return messageData.flip();
    }

    @Override
    public MpsMsgSource getSender()
    {
        // A new source is built on each call. Both send methods do nothing, and name and user come
        // from the PCB, so they read "initlun0" and "inituser".
        MpsMsgSource msgSource = new MpsMsgSource() {
            
            @Override
            public void sendErrorMsg(String message) throws SendException
            {
            }
            
            @Override
            public void processMpsAnswer(String trxName, String outputDescriptor, ByteBuffer msgBuf, int id) throws SendException
            {
            }
            
            @Override
            public String getUser()
            {
                return pcb.getUserId();
            }
            
            @Override
            public String getName()
            {
                return pcb.getTerminalName();
            }
            
            @Override
            public String getCurrentFormatName()
            {
                return "";
            }
            
            @Override
            public void close()
            {
            }
        };
        
        
        return msgSource;
    }

    @Override
    public String getUser()
    {
        return pcb.getUserId();
    }

    @Override
    public short getIMSClass()
    {
         // The stage table's class for the transaction, narrowed to short.
         return (short)StageTable.getInstance().getKlasse(getTrx());

    }

    @Override
    public String getMessageLogText()
    {
        return "";
    }

    @Override
    public String getMessage()
    {
        return "";
    }

    @Override
    public boolean isPurged()
    {
        return false;
    }

}
