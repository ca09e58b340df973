/*
 * Handles CHNG by looking up the destination code in StageTable. It then fills the current
 * message's alternate PCB with the stage entry's program name and SPA size, the destination as
 * terminal name, the I/O PCB's user id and reserved status CX. The result is serialised back into
 * the caller's PCB area with its status cleared; ImsInsert later checks the CX status to route an
 * ISRT to the alternate path.
 */
package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.AbsMpsMessage;
import de.taldania.spgtm.server.mps.MpsSession;

public class ImsChange extends ImsFunction {

  private final IDatatype paramAltPcb;
  private byte[] outAltPcb;
  private final IDatatype paramAltTrxCode;
  private String altTrxCode;

  public ImsChange(MpsSession mpsSession, IDatatype paramAltPcb, IDatatype paramAltTrxCode) {
    super(mpsSession);
    this.paramAltPcb = paramAltPcb;
    this.outAltPcb = paramAltPcb.toByteArray();
    this.paramAltTrxCode = paramAltTrxCode;
    this.altTrxCode = this.paramAltTrxCode.toText();
  }

  @Override
  public void process() {
    AbsMpsMessage currentMessage = getMpsSession().getAbsCurrentMessage();
    PCB pcb = currentMessage.getPcb();
    PCB altpcb = currentMessage.getAltPcb();
    // The lookup uses the trimmed code, while setTerminalName below receives the text exactly as
    // read from the argument.
    StageTableEntry stageTableEntry = StageTable.getInstance().getStageTableEntry(altTrxCode.trim());
    if (stageTableEntry == null) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": undefined destination in CHNG call: " + altTrxCode);
    } else {
      altpcb.setProgramName(stageTableEntry.getProgramName());
      altpcb.setSpaSize(stageTableEntry.getSpaSize());
    }
    altpcb.setTerminalName(altTrxCode);
    altpcb.setUserId(pcb.getUserId());
    // A later ISRT whose PCB carries this CX status is treated by ImsInsert as an insert on the
    // alternate PCB.
    altpcb.setImsReserved(PCB.ImsReservedStatus.CX);
    try {
      outAltPcb = altpcb.getPcbByteArray();
    } catch (ConverterException e) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": could not write pcbByteArray in CHNG call", e);
    }
    outAltPcb = PCB.clearStatusInPcb(outAltPcb);
    paramAltPcb.fromByteArray(outAltPcb);
  }
}
