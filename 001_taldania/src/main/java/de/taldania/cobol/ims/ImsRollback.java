/*
 * Handles a ROLB call: it drops the session's SPA-inserted flag, rolls back the session's database
 * connection and hands the caller's PCB back with its status cleared. Any exception along the way,
 * including a failed rollback, goes to the COBOL exception wrapper with the program name and
 * message.
 */
package de.taldania.cobol.ims;

import com.heirloomcomputing.ecs.api.IDatatype;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.server.mps.MpsSession;

import java.util.logging.Logger;

public class ImsRollback extends ImsFunction {
    private static Logger LOG = Logger.getLogger(ImsRollback.class.getPackage().getName());
    
    private final IDatatype paramPcb;
    
    private byte[] pcb;

    public ImsRollback(final MpsSession mpsSession, final IDatatype paramPcb) {
        super(mpsSession);
        this.paramPcb = paramPcb;
        pcb = paramPcb.toByteArray();
    }

    @Override
    public void process() {
        LOG.info(cbltdli.getProgramName() + ": Rollback (ROLB) called");
        
        try {
            // Reset before the rollback, so a later ROLL in this session will not try to delete an
            // SPA row.
            getMpsSession().setSpaInserted(false);
            getMpsSession().getConnection().rollback();
            pcb = PCB.clearStatusInPcb(pcb);
            paramPcb.fromByteArray(pcb);
        } catch (Exception e) {
        	HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": Exception in ROLB caught: " + e.getMessage(), e);
        }
    }

}
