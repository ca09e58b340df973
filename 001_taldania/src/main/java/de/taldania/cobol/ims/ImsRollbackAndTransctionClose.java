/*
 * Handles a ROLL call: the session's database work is rolled back, and the transaction is ended
 * through the COBOL exception wrapper even when every step succeeds.
 */
package de.taldania.cobol.ims;

import de.taldania.cobol.HeirloomCobolExceptionWrapper;
import de.taldania.cobol.cbltdli;
import de.taldania.spgtm.db.SpaTable;
import de.taldania.spgtm.server.mps.MpsSession;

import java.sql.SQLException;
import java.util.logging.Logger;

public class ImsRollbackAndTransctionClose extends ImsFunction {
    private static Logger LOG = Logger.getLogger(ImsRollbackAndTransctionClose.class.getPackage().getName());

    public ImsRollbackAndTransctionClose(MpsSession mpsSession) {
        super(mpsSession);
    }

    @Override
    public void process() {
        LOG.info(cbltdli.getProgramName() + ": Rollback (ROLL) called");
        try {
            getMpsSession().getConnection().rollback();
            // The terminal's SPA row is deleted only if this session inserted one; it needs its
            // own commit because the rollback above has already run.
            if (getMpsSession().isSpaInserted()) {
                SpaTable.deleteSpa(getMpsSession().getConnection(), getMpsSession().getAbsCurrentMessage().getTerminalName());
                getMpsSession().getConnection().commit();
            }
        	// Reached on success too; ending through the wrapper is how ROLL stops the program.
        	String message = cbltdli.getProgramName() + ": ROLL - transaction terminated";
        	HeirloomCobolExceptionWrapper.throwHeirloomCobolException(message);
        } catch (SQLException e) {
        	HeirloomCobolExceptionWrapper.throwHeirloomCobolException(cbltdli.getProgramName() + ": Exception in ROLL caught: " + e.getMessage(), e);
        }
    }
}
