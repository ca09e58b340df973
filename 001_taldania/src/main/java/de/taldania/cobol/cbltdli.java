/*
 * Intercepts CBLTDLI calls made by COBOL programs on the Heirloom runtime and serves the message
 * functions from the MPS session bound to the current thread. call(parameterList) validates the
 * arguments, maps the trimmed function code to an ImsFunctionCode and dispatches to one process
 * method per code. Each process method checks the argument count and reads the PCB; unless the
 * PCB's reserved status is NX, it runs the matching ImsFunction subclass against the session. Each
 * process method returns whether the call must also reach Heirloom's own CBLTDLI, and a code that
 * is not recognised always goes there.
 */
package de.taldania.cobol;

import com.heirloomcomputing.ecs.exec.ICallableProgram;
import com.heirloomcomputing.ecs.exec.Variable;
import com.heirloomcomputing.ecs.exec.parameterList;
import com.heirloomcomputing.ecs.libcall.CBLTDLI;

import de.taldania.cobol.ims.ImsChange;
import de.taldania.cobol.ims.ImsFunctionCode;
import de.taldania.cobol.ims.ImsGetNext;
import de.taldania.cobol.ims.ImsGetUnique;
import de.taldania.cobol.ims.ImsInsert;
import de.taldania.cobol.ims.ImsPurge;
import de.taldania.cobol.ims.ImsRollback;
import de.taldania.cobol.ims.ImsRollbackAndTransctionClose;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsSession;

import java.util.logging.Logger;

/**
 * This class is an interface for a managed subroutine for ims calls on Heirloom.
 *
 * @see CBLTDLI original Heirloom subroutine
 */
public class cbltdli implements ICallableProgram {

  /**
   * Prefixes every log and error message here and is handed to the ims handlers through
   * getProgramName.
   */
  private static final String PGM_CBLTDLI = "CBLTDLI";
  private static final String MISSING_PARAMETER = ": missing parameter for calling ";

  /**
   * These are positions in the parameterList: 0 holds the function code, 1 the PCB, 2 the message
   * area or, for CHNG, the destination code, and 3 the optional output descriptor of ISRT.
   */
  private static final int PARM_NR_FUNKTION = 0;
  private static final int PARM_NR_PCB = 1;
  private static final int PARM_NR_MSG_AREA = 2;
  /**
   * Shares index 2 with PARM_NR_MSG_AREA because CHNG passes its destination where other calls
   * pass the message area.
   */
  private static final int PARM_NR_TRX_CODE = 2;
  private static final int PARM_NR_OUTPUT_DESC = 3;

  private static Logger LOG = Logger.getLogger(cbltdli.class.getPackage().getName());

  /**
   * Reports an error, because every supported call carries at least a function code.
   */
  @Override
  public void call() throws Throwable {
    HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": called without parameters which are mandatory");
  }

  /**
   * Set by the dispatched handler; when true, the same argument list is also given to Heirloom's
   * CBLTDLI after local processing.
   */
  public void call(parameterList the_args) throws Throwable {
    boolean isCall4Heirloom = false;
    checkCallByReference(the_args);

    // Trimming lets a blank-padded COBOL field such as "GU  " match the code "GU".
    String functionCode = the_args.getString(PARM_NR_FUNKTION).trim();
    ImsFunctionCode imsFunction = ImsFunctionCode.getImsFunction(functionCode);
    if (imsFunction != null) {
      switch (imsFunction) {
        case CHNG:
          isCall4Heirloom = processChange(the_args);
          break;
        case GN:
          isCall4Heirloom = processGetNext(the_args);
          break;
        case GU:
          isCall4Heirloom = processGetUnique(the_args);
          break;
        case ISRT:
          isCall4Heirloom = processInsert(the_args);
          break;
        case PURG:
          isCall4Heirloom = processPurge(the_args);
          break;
        case ROLB:
          isCall4Heirloom = processRollback(the_args);
          break;
        case ROLL:
          isCall4Heirloom = processRollbackAndTransactionClose(the_args);
          break;
        default:
          HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": called with unknown function code " + imsFunction);  // Unreachable for the current function codes.
          break;
      }
    } else {
      // Pass to real Heirloom CBLTDLI program
      isCall4Heirloom = true;
    }
    // A new Heirloom CBLTDLI instance is created for each redirected call and receives the
    // parameter list unchanged.
    if (isCall4Heirloom) {
      LOG.info(PGM_CBLTDLI + ": Redirect call with function code " + functionCode + " to Heirloom " + PGM_CBLTDLI);
      CBLTDLI orig = new CBLTDLI();
      orig.call(the_args);
    }
  }

  public static String getProgramName() {
    return PGM_CBLTDLI;
  }

  @Override
  public void cancel() {
  }

  @Override
  public String redirectCall() {
    return null;
  }

  /**
   * Checks that arguments are given, that the PCB and the message area are passed by reference
   * and that no argument is null.
   *
   * @param the_args Call arguments
   */
  private void checkCallByReference(parameterList the_args) {
    // By-reference is required only at positions 1 and 2, where the handlers write results back
    // with fromByteArray. The function code and the output descriptor may come by value, but every
    // position is checked for null.
    if ((the_args == null) || (the_args.count() == 0)) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": Missing arguments");
    }
    for (int i = 0; i < the_args.count(); i++) {
      if (!the_args.isByReference(i)) {
        if (i == PARM_NR_PCB || i == PARM_NR_MSG_AREA) {
          HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": Only by reference is supported for " + (i + 1) + ". argument");
        }
      }
      if (the_args.isNull(i)) {
        HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": Missing " + (i + 1) + ". argument");
      }
    }
  }

  /**
   * Helper function to find the mps session of the current thread.
   * <p>
   * The session is looked up by the name of the current thread.
   * </p>
   *
   * @return Mps session for current thread.
   */
  private MpsSession determineMpsSession() {
    String threadName = Thread.currentThread().getName();
    LOG.info(PGM_CBLTDLI + ": MPS thread-name: " + threadName);
    // The map is keyed by thread name, so the session must be registered under the name of the
    // thread running the COBOL program before its first call.
    MpsSession mps = MPSHandler.getInstance().getMpsMap().get(threadName);
    if (mps == null) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + ": Could not get MPS session");
    }
    return mps;
  }

  private boolean processGetUnique(final parameterList the_args) {
    // count() - 1 leaves out the function code. For example, GU with function, PCB and message
    // area gives 3 - 1 = 2, which meets the minimum of 2; without the area, 1 < 2 is reported.
    if (ImsFunctionCode.GU.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.GU.getCode());
    }
    Variable paramPcb = the_args.getVariable(PARM_NR_PCB);
    // A PCB whose reserved status is NX is not served locally; the method then returns true and
    // Heirloom handles the call.
    boolean isTrxMessage = isTrxMessage(paramPcb);
    if (isTrxMessage) {
      Variable paramMsgArea = the_args.getVariable(PARM_NR_MSG_AREA);
      new ImsGetUnique(determineMpsSession(), paramPcb, paramMsgArea).process();
    }
    return !isTrxMessage;
  }

  private boolean processGetNext(final parameterList the_args) {
    if (ImsFunctionCode.GN.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.GN.getCode());
    }
    Variable paramPcb = the_args.getVariable(PARM_NR_PCB);
    boolean isTrxMessage = isTrxMessage(paramPcb);
    if (isTrxMessage) {
      Variable paramMsgArea = the_args.getVariable(PARM_NR_MSG_AREA);
      new ImsGetNext(determineMpsSession(), paramPcb, paramMsgArea).process();
    }
    return !isTrxMessage;
  }

  private boolean processInsert(final parameterList the_args) {
    if (ImsFunctionCode.ISRT.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.ISRT.getCode());
    }
    Variable paramPcb = the_args.getVariable(PARM_NR_PCB);
    boolean isTrxMessage = isTrxMessage(paramPcb);
    if (isTrxMessage) {
      Variable paramMsgArea = the_args.getVariable(PARM_NR_MSG_AREA);
      Variable paramOutputDesc = null;
      ImsInsert imsIsrt = null;
      // The descriptor is used only when exactly four arguments are passed (count 4, so 4 - 1 ==
      // 3). With three arguments, or with more than four, the insert gets no descriptor.
      if (the_args.count() - 1 == PARM_NR_OUTPUT_DESC) {
        paramOutputDesc = the_args.getVariable(PARM_NR_OUTPUT_DESC);
        imsIsrt = new ImsInsert(determineMpsSession(), paramPcb, paramMsgArea, paramOutputDesc);
      } else {
        imsIsrt = new ImsInsert(determineMpsSession(), paramPcb, paramMsgArea);
      }
      imsIsrt.process();
    }
    return !isTrxMessage;
  }

  private boolean processRollback(final parameterList the_args) {
    if (ImsFunctionCode.ROLB.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.ROLB.getCode());
    }
    Variable paramPcb = the_args.getVariable(PARM_NR_PCB);
    if (isTrxMessage(paramPcb)) {
      new ImsRollback(determineMpsSession(), paramPcb).process();
    }
    // Returns true in both branches, so a ROLB is handed to Heirloom even after a local rollback
    // on a non-NX PCB.
    return true;
  }

  private boolean processRollbackAndTransactionClose(final parameterList the_args) {
    if (ImsFunctionCode.ROLL.getMinParamCnt() > the_args.count() - 1) {
      String message = PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.ROLL.getCode();
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(message);
    }
    // ROLL needs no PCB (its minimum is 0) and is always handled locally, never redirected.
    new ImsRollbackAndTransctionClose(determineMpsSession()).process();
    return false;
  }

  private boolean processChange(final parameterList the_args) {
    if (ImsFunctionCode.CHNG.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.CHNG.getCode());
    }
    Variable paramAltPcb = the_args.getVariable(PARM_NR_PCB);
    boolean isTrxMessage = isTrxMessage(paramAltPcb);
    if (isTrxMessage) {
      Variable paramAltTrxCode = the_args.getVariable(PARM_NR_TRX_CODE);
      new ImsChange(determineMpsSession(), paramAltPcb, paramAltTrxCode).process();
    }
    return !isTrxMessage;
  }

  private boolean processPurge(final parameterList the_args) {
    if (ImsFunctionCode.PURG.getMinParamCnt() > the_args.count() - 1) {
      HeirloomCobolExceptionWrapper.throwHeirloomCobolException(PGM_CBLTDLI + MISSING_PARAMETER + ImsFunctionCode.PURG.getCode());
    }
    Variable paramAltPcb = the_args.getVariable(PARM_NR_PCB);
    boolean isTrxMessage = isTrxMessage(paramAltPcb);
    if (isTrxMessage) {
      new ImsPurge(determineMpsSession(), paramAltPcb).process();
    }
    return !isTrxMessage;
  }

  private boolean isTrxMessage(Variable pcb) {
    // PCB.getReservedInfoFromPcb reads the status from the raw PCB bytes. Any value other than NX,
    // including a null result, counts as a transaction message.
    return !PCB.ImsReservedStatus.NX.equals(PCB.getReservedInfoFromPcb(pcb.getBytes()));
  }
}
