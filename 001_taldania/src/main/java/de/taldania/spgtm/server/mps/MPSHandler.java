/*
 * Creates the MPS sessions, keeps them in a map under generated ids "MPS0", "MPS1", …, and
 * registers each with the Dispatcher. initialize creates the configured maximum count. addMps and
 * removeMps grow or shrink the pool from the top of the numbering, and restartMps swaps in a fresh
 * session under an existing id. The mutating methods synchronize on the handler, and the
 * concurrent map lets getMpsMap readers iterate while changes happen.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPSHandler {
    private static Logger         LOG             = Logger.getLogger(MPSHandler.class.getName());
    private static MPSHandler     mpsHandler;
    /**
     * Next id number. While only addMps and removeMps change it, ids run contiguously from 0 to
     * idCounter-1. Example: addMps(3) gives MPS0 to MPS2 and a counter of 3; removeMps(1) then
     * removes MPS2.
     */
    int                           idCounter       = 0;
    private ConcurrentHashMap<String, MpsSession>    mpsMap;

    public static synchronized MPSHandler getInstance() {
        if (mpsHandler == null) {
            mpsHandler = new MPSHandler();
        }
        return mpsHandler;
    }

    public MPSHandler() {
        mpsMap = new ConcurrentHashMap<String, MpsSession>();
    }

    public MPSHandler initialize() throws Exception {
        try {
            addMps(ConfigurationHandler.getInstance().getMaxMps());
            return this;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could not initialize MPSHandler", e);
            // The failure is logged here and still rethrown to the caller.
            throw e;
        }
    }

    public synchronized void addMps(int delta) throws Exception {
        for (int i = 0; i < delta; i++) {
            String mpsId = new String("MPS" + String.valueOf(idCounter++));
            MpsSession mpsSession = new MpsSession(mpsId);
            mpsMap.put(mpsId, mpsSession);
            // sessionIdle puts the new session in the idle list and may at once hand it a queued
            // message and start its thread.
            Dispatcher.getInstance().sessionIdle(mpsSession);
        }
    }

    public synchronized void removeMps(int delta) {
        for (int i = 0; i < delta; i++) {
            // the last added session has id idCounter - 1
            String mpsId = new String("MPS" + String.valueOf(--idCounter));
            MpsSession mpsSession = mpsMap.remove(mpsId);
            // Marked closed first, so if it is running a transaction, its later sessionIdle call
            // returns without putting it back on the idle list.
            mpsSession.markClosed();
            Dispatcher.getInstance().mpsDisconnected(mpsSession);
        }
    }

    public synchronized void restartMps(String mpsId) throws Exception {
        // The Dispatcher drops the old session by identity before the new one is registered under
        // the same id.
        Dispatcher.getInstance().mpsDisconnected(mpsMap.get(mpsId));
        mpsMap.remove(mpsId);
        MpsSession mpsSession = new MpsSession(mpsId);
        mpsMap.put(mpsId, mpsSession);
        Dispatcher.getInstance().sessionIdle(mpsSession);
    }

    public int getMPSCount() {
        return mpsMap.size();
    }

    public Map<String, MpsSession> getMpsMap() {
        return mpsMap;
    }
}
