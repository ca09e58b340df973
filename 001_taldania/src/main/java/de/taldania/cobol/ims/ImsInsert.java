/*
 * Handles ISRT. A PCB with reserved status CX, as set by CHNG, takes the alternate path, and any
 * other PCB takes the I/O path. On each path, the first ISRT while the matching PCB's SPA size is
 * above zero stores the area as SPA in SpaTable and sets the session's SPA flag. Every other ISRT
 * replaces the session's output or alternate buffer with the area, optionally sets the output
 * descriptor and marks the message inserted. Finally the PCB status is cleared and written back.
 */
package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.db.SpaTable;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.MpsSession;

import java.sql.SQLException;
import java.util.logging.Logger;

public class ImsInsert extends ImsFunction {

  private static Logger LOG = Logger.getLogger(ImsInsert.class.getPackage().getName());

  private final IDatatype paramPcb;
  private byte[] pcb;
  private final IDatatype paramOutMsgArea;
  private byte[] outMsgArea;
  private final IDatatype paramOutputDesc;
  private String outputDesc;

  public ImsInsert(MpsSession mpsSession, IDatatype paramPcb, IDatatype paramOutMsgArea) {
    this(mpsSession, paramPcb, paramOutMsgArea, null);
  }

  public ImsInsert(MpsSession mpsSession, IDatatype paramPcb, IDatatype paramOutMsgArea, IDatatype paramOutputDesc) {
    super(mpsSession);
    this.paramPcb = paramPcb;
    this.pcb = paramPcb.toByteArray();
    this.paramOutMsgArea = paramOutMsgArea;
    this.outMsgArea = this.paramOutMsgArea.toByteArray();
    this.paramOutputDesc = paramOutputDesc;
    // Only four-argument calls from cbltdli pass a descriptor; the three-argument constructor
    // passes null.
    if (paramOutputDesc != null) {
      this.outputDesc = this.paramOutputDesc.toText();
    } else {
      this.outputDesc = null;
    }
  }

  @Override
  public void process() {
    try {
      if (PCB.ImsReservedStatus.CX == PCB.getReservedInfoFromPcb(pcb)) {
        LOG.info(cbltdli.getProgramName() + ": ISRT with alternate pcb");
        processAlternatePcb();
      } 
      else {
        processPcb();
      }
      pcb = PCB.clearStatusInPcb(pcb);
      paramPcb.fromByteArray(pcb);
    } catch (Exception e) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": Exception in ISRT caught: " + e.getMessage(), e);
    }
  }

  private void processAlternatePcb() throws SQLException {
    MpsSession mpsSession = getMpsSession();
    AbsMpsMessage currentMessage = mpsSession.getAbsCurrentMessage();

    if (!mpsSession.isAltSpaInserted()
        && currentMessage.getAltPcb().getSpaSize() > 0
    ) {
      // The alternate SPA is keyed by the I/O PCB's terminal name, not by the alternate PCB's.
      SpaTable.insertSpa(
          mpsSession.getConnection(),
          currentMessage.getPcb().getTerminalName(),
          outMsgArea
      );
      mpsSession.setAltSpaInserted(true);
    } 
    else {
      // Clear, put, rewind and limit leave position 0 and limit equal to the area length. A
      // 120-byte area therefore gives position 0 and limit 120, and each ISRT replaces the
      // previous message instead of appending to it.
      mpsSession.getAltMessageBuffer().clear();
      mpsSession.getAltMessageBuffer().put(outMsgArea);
      mpsSession.getAltMessageBuffer().rewind();
      mpsSession.getAltMessageBuffer().limit(outMsgArea.length);
      if (outputDesc != null) {
        currentMessage.getAltPcb().setOutputDescriptor(outputDesc);
      }
      mpsSession.setAltMsgInserted(true);
      // Marks the newly inserted alternate message as not purged, whatever an earlier PURG set.
      mpsSession.setAltMsgPurged(false);
    }      
  }
  
  private void processPcb() throws SQLException {
    MpsSession mpsSession = getMpsSession();
    AbsMpsMessage currentMessage = mpsSession.getAbsCurrentMessage();
    
    // The SPA check uses the I/O PCB's SPA size and the session's SPA flag, which are separate
    // from the alternate ones above.
    if (!mpsSession.isSpaInserted()
        && currentMessage.getPcb().getSpaSize() > 0
    ) {
      SpaTable.insertSpa(
          mpsSession.getConnection(),
          currentMessage.getPcb().getTerminalName(),
          outMsgArea
      );
      mpsSession.setSpaInserted(true);
    } 
    else {
      mpsSession.getOutMessageBuffer().clear();
      mpsSession.getOutMessageBuffer().put(outMsgArea);
      mpsSession.getOutMessageBuffer().rewind();
      mpsSession.getOutMessageBuffer().limit(outMsgArea.length);
      if (outputDesc != null) {
        currentMessage.getPcb().setOutputDescriptor(outputDesc);
      }
      mpsSession.setMsgInserted(true);
    }    
  }

}
