/*
 * Wraps an input message from a terminal so it can run as a transaction. The constructor resolves
 * the transaction in the stage table and copies into the PCB the terminal session's user, LU name,
 * current output descriptor and the trace flag. toByteBuffer then writes the PCB and the terminal
 * message framed by an LL ZZ header. The terminal session itself is the sender, so replies and
 * errors go back to it.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.mfs.MSG;
import de.taldania.spgtm.server.terminal.TerminalSession;

import java.nio.ByteBuffer;

/**
 * Message from IMS-TM terminal
 * 
 */
public class MsgFromTerminal extends AbsMpsMessage
{
    private TerminalSession sender;
    private MSG             terminalMsg;
    /**
     * Package-private. It is null for an unknown transaction, and the constructor then throws
     * before filling the PCB.
     */
    StageTableEntry         trxDescription;
    private boolean         deleteSpa;

    public MsgFromTerminal(TerminalSession sender, String trx, MSG terminalMsg, boolean traceFlag) throws IMSException
    {
        super(trx);

        this.sender = sender;
        this.terminalMsg = terminalMsg;
        trxDescription = StageTable.getInstance().getStageTableEntry(getTrx());

        if (trxDescription == null)
            throw new IMSException("unknown destination " + getTrx());

        pcb.setProgramName(trxDescription.getProgramName());
        pcb.setUserId(sender.getUser());

        pcb.setOutputDescriptor(sender.getCurrentOuputDescriptor());
        pcb.setSpaSize(trxDescription.getSpaSize());
        pcb.setTerminalName(sender.getLuName());
        pcb.setTrace(traceFlag);
    }

    @Override
    public ByteBuffer toByteBuffer() throws ConverterException
    {
        // A fixed 4096 bytes must hold both the PCB and the message.
        ByteBuffer messageData = ByteBuffer.allocate(4096);
        pcb.write(messageData);

        int headerPos = messageData.position();
        // Reserves 4 bytes for LL ZZ; the ZZ bytes stay zero from allocation.
        messageData.position(headerPos + 4);

        // LL counts the header too, so a 20-byte message gives LL 24.
        terminalMsg.write(messageData);

        // set size in header
        messageData.putShort(headerPos, (short)(messageData.position() - headerPos));

        return messageData.flip();
    }

    @Override
    public TerminalSession getSender()
    {
        return sender;
    }

    @Override
    public String getTerminalName()
    {
        // Taken from the session's LU name when the message was built.
        return pcb.getTerminalName();
    }

    @Override
    public short getIMSClass()
    {
        return trxDescription.getKlasse();
    }

    @Override
    public String getMessageLogText()
    {
        return pcb.toString() + terminalMsg.toString();
    }

    /**
     * Marks the first message of a terminal session: the terminal's old SPAs are deleted before
     * its transaction runs.
     */
    public void setDeleteSpaFlag()
    {
        deleteSpa = true;
    }

    /**
     * MpsSession.run reads this on the message it is running.
     */
    public boolean isDeleteSpa()
    {
        return deleteSpa;
    }

    @Override
    public String toString()
    {
        return trxDescription.getTrxName() + " message from terminal " + sender.getLuName();
    }

    @Override
    public String getUser()
    {
        // Asks the session on each call; the PCB user, by contrast, was copied at construction.
        return sender.getUser();
    }

    @Override
    public String getMessage()
    {
        return terminalMsg.getImsLogString();
    }

    @Override
    public boolean isPurged()
    {
        return false;
    }
}
