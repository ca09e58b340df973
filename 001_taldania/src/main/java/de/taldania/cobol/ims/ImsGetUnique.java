/*
 * Handles GU on the I/O PCB. The first GU of a session sets the session's GU flag and fills the
 * message area: with the SPA from SpaTable when the PCB's SPA size is above zero, otherwise with
 * the MPS message after its 71-byte header. Any later GU only sets status QC. ImsGetNext also
 * reads the GU flag.
 */
package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.db.SpaTable;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.MpsSession;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class ImsGetUnique extends ImsFunction {

  private static Logger LOG = Logger.getLogger(ImsGetUnique.class.getPackage().getName());

  private final IDatatype paramPcb;
  private byte[] pcb;
  private final IDatatype paramMsgArea;
  private byte[] msgArea;

  public ImsGetUnique(MpsSession mpsSession, IDatatype paramPcb, IDatatype paramMsgArea) {
    super(mpsSession);
    this.paramPcb = paramPcb;
    this.pcb = paramPcb.toByteArray();
    this.paramMsgArea = paramMsgArea;
    this.msgArea = paramMsgArea.toByteArray();
  }

  @Override
  public void process() {
    if (getMpsSession().isGuCalled()) {
      LOG.info(cbltdli.getProgramName() + ": No more messages in GU -> Status QC");
      pcb = PCB.setStatusInPcb(pcb, "QC");
      paramPcb.fromByteArray(pcb);
    } 
    else {
      // The flag is set before reading, so a GU that fails still counts as done for later GU and
      // GN calls.
      getMpsSession().setGuCalled(true);
      try {
        AbsMpsMessage currentMessage = getMpsSession().getAbsCurrentMessage();
        ByteBuffer imsMessageByteBuffer;
        if (currentMessage.getPcb().getSpaSize() > 0) {
          // The SPA is looked up by the I/O PCB's terminal name, the message's transaction and the
          // SPA size.
          imsMessageByteBuffer = ByteBuffer.wrap(
              SpaTable.getSpa(
                  getMpsSession().getConnection(),
                  currentMessage.getPcb().getTerminalName(),
                  currentMessage.getTrx(),
                  currentMessage.getPcb().getSpaSize()
              )
          );
        } 
        else {
          imsMessageByteBuffer = currentMessage.toByteBuffer();
          // Skipping header of mps message
          imsMessageByteBuffer.position(71);          
        }
        // Copies min(remaining, area length) bytes. For example, 100 bytes left and an 80-byte
        // area copy 80; 50 bytes left replace only the first 50 bytes and keep the rest of the
        // area as passed in.
        imsMessageByteBuffer.get(
            msgArea,
            0,
            imsMessageByteBuffer.remaining() < msgArea.length ? imsMessageByteBuffer.remaining() : msgArea.length
        );
        paramMsgArea.fromByteArray(msgArea);
        pcb = PCB.clearStatusInPcb(pcb);
        paramPcb.fromByteArray(pcb);
      } catch (Exception e) {
        HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": Exception in GU caught: " + e.getMessage(), e);
      }
    }
  }
}
