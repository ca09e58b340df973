/*
 * Carries out a PURG call for the current message. The alternate PCB held by the message is marked
 * with reserved status PX and dispatched as a new outgoing message, together with the session's
 * alternate message buffer. The caller's PCB parameter is then rewritten from the byte copy taken
 * in the constructor, with PX set and the status cleared. Finally the session records that the
 * alternate message was purged.
 */
package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MpsSendException;
import de.taldania.spgtm.server.mps.MpsSession;
import de.taldania.spgtm.server.mps.MsgFromMPS;

public class ImsPurge extends ImsFunction {
    private final IDatatype paramAltPcb;
    
    private byte[] outAltPcb;

    public ImsPurge(MpsSession mpsSession, IDatatype paramAltPcb) {
        super(mpsSession);
        this.paramAltPcb = paramAltPcb;
        outAltPcb = paramAltPcb.toByteArray();
    }

    @Override
    public void process() {
        MpsSession mpsSession = getMpsSession();
        AbsMpsMessage currentMessage = mpsSession.getAbsCurrentMessage();
        PCB altpcb = currentMessage.getAltPcb();
        altpcb.setImsReserved(PCB.ImsReservedStatus.PX);
        try {
            Dispatcher.getInstance().dispatchMessage(new MsgFromMPS(altpcb, mpsSession.getAltMessageBuffer(),currentMessage));
        } catch (MpsSendException e) {
        	HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": PURG could not dispatch new transaction", e);
        }
        // Works on the constructor's byte snapshot, so the parameter itself changes only when
        // fromByteArray copies the result back.
        outAltPcb = PCB.setReservedInfoInPcb(outAltPcb, PCB.ImsReservedStatus.PX);
        outAltPcb = PCB.clearStatusInPcb(outAltPcb);
        paramAltPcb.fromByteArray(outAltPcb);
        mpsSession.setAltMsgPurged(true);
    }

}
