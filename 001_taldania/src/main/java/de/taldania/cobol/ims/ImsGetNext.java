package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.MpsSession;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Handles GN on the I/O PCB. Only the first GN of a session delivers the current message, and only
 * if GU has not delivered it already.
 */
public class ImsGetNext extends ImsFunction {

  private static Logger LOG = Logger.getLogger(ImsGetNext.class.getPackage().getName());

  private final IDatatype paramPcb;
  private byte[] pcb;
  private final IDatatype paramMsgArea;
  private byte[] msgArea;

  public ImsGetNext(MpsSession mpsSession, IDatatype paramPcb, IDatatype paramMsgArea) {
    super(mpsSession);
    this.paramPcb = paramPcb;
    this.pcb = paramPcb.toByteArray();
    this.paramMsgArea = paramMsgArea;
    this.msgArea = paramMsgArea.toByteArray();
  }

  @Override
  public void process() {
    // Any later GN in the same session gets status QD and leaves the message area untouched; so
    // does a GN after the GU that already read the message of a transaction without SPA.
    if (getMpsSession().isGnCalled() || getMpsSession().isGuCalled()
        && getMpsSession().getAbsCurrentMessage().getPcb().getSpaSize() == 0) {
      LOG.info(cbltdli.getProgramName() + ": No more messages in GN -> Status QD");
      pcb = PCB.setStatusInPcb(pcb, "QD");
      paramPcb.fromByteArray(pcb);
    } 
    else {
      getMpsSession().setGnCalled(true);
      try {
        AbsMpsMessage currentMessage = getMpsSession().getAbsCurrentMessage();
        ByteBuffer imsMessageByteBuffer = currentMessage.toByteBuffer();
        // Skipping header of mps message
        imsMessageByteBuffer.position(71);
        // Copies min(remaining, area length). For a 171-byte message and an 80-byte area, 80 of
        // 100 bytes are copied. With a 200-byte area, 100 are copied and the rest keeps its
        // earlier content.
        imsMessageByteBuffer.get(
            msgArea,
            0,
            imsMessageByteBuffer.remaining() < msgArea.length ? imsMessageByteBuffer.remaining() : msgArea.length
        );
        paramMsgArea.fromByteArray(msgArea);
        pcb = PCB.clearStatusInPcb(pcb);
        paramPcb.fromByteArray(pcb);
      } catch (Exception e) {
        HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": Exception in GN caught: " + e.getMessage(), e);
      }
    }
  }
}
