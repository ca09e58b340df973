/*
 * Holds the maximum MPS count per server and IMS class, loaded from ServerTable by initialize,
 * which must run before the other methods. Dispatcher asks getCount whether a class may run on a
 * server: 0 blocks the class, a negative value means no limit and a positive value caps the
 * running transactions. update and remove write to the table and to the in-memory list together.
 * changeMpsCount passes pool resizing on to MPSHandler.
 */
package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.db.MPSCount;
import de.taldania.spgtm.db.ServerTable;
import de.taldania.spgtm.exception.InitializationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Configuration of the MPS counts per server and IMS class.
 */
public class MpsConfig {
    /**
     * Created lazily on the first getInstance call.
     */
    private static  MpsConfig    instance;
    private         List<MPSCount>  mpsList;
    private         Logger logger;

    /**
     * constructor
     */
    public MpsConfig() {
        super();
    }

    /**
     * get instance
     */
    public static MpsConfig getInstance() {
        if (instance == null) {
            instance = new MpsConfig();
        }
        return instance;
    }

    /**
     * Load all MPS configuration
     */
    public void initialize() throws SQLException, InitializationException {
        // Replaces the whole list with the rows loaded from the table.
        mpsList = ServerTable.getInstance().loadMPSKlassen();
    }

    /**
     * Get all MPS configuration settings
     */
    public synchronized List<MPSCount>  getAll(){
        if (mpsList != null) {
            int size = mpsList.size();
            List<MPSCount> list = new ArrayList<>(size);
            MPSCount mpsC;
            for (MPSCount mpsCount : mpsList) {
                // Clones are returned, so callers can change them without altering the live
                // configuration.
                mpsC = mpsCount.clone();
                list.add(mpsC);
            }
            return list;
        }
        // Null before initialize has run.
        return null;
    }

    /**
     * Get maxMps value for a specific serverName and MPS class
     */
    public synchronized int getCount(String server, int imsClass) {
        MPSCount mps = get(server,imsClass);
        if (mps != null) {
            return mps.getMpsmaxcount();
        }
        // With no entry the result is 0, which Dispatcher treats as a blocked class.
        return 0;
    }

    /**
     * Update MPS configuration
     */
    public synchronized void update(String server, int imsClass, int mpsCount) {
        // Rejects zero and negative values, so update can only set positive limits.
        if (mpsCount <= 0) {
            getLogger().log(Level.WARNING, "invalid value for maxMpsCount " + mpsCount);
            return;
        }
        MPSCount mps = get(server,imsClass);
        int delta = 0;
        try {
            if (mps == null) {
                mps = new MPSCount(server, imsClass, mpsCount);
                // The table insert comes first; if it throws, the entry is never added to the
                // list.
                ServerTable.getInstance().insertMPSKlassen(mps);
                mpsList.add(mps);

                delta = mps.getMpsclass();

            } else {
                // Example: an old count of 3 and a new one of 5 give delta 2 and a write. Equal
                // counts write nothing.
                delta = mpsCount - mps.getMpsmaxcount();
                if (delta != 0) {
                    mps.setMpsmaxcount(mpsCount);
                    ServerTable.getInstance().updateMPSKlassen(mps);
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "cant write mps configuration", e);
        }
    }

    /**
     * Only for changing the total MPS count (add or delete processes).
     */
    public synchronized void changeMpsCount(int delta) {
        try {
            // A positive delta adds sessions. Zero or a negative delta calls removeMps with the
            // sign flipped; 0 removes nothing, and -2 removes the two highest-numbered sessions.
            if (delta > 0) {
                MPSHandler.getInstance().addMps(delta);
            } else {
                MPSHandler.getInstance().removeMps(delta * -1);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "cannot change mps count", e);
        }
    }

    /**
     * delete MPS configuration
     */
    public synchronized void remove(String server, int imsClass) {
        boolean foundServerTableEntry = false;
        ListIterator<MPSCount>msgIt = mpsList.listIterator();
        while (msgIt.hasNext()) {
            MPSCount mps = msgIt.next();
            if (mps.getServer().equals(server) && mps.getMpsclass() == imsClass) {
                try {
                    ServerTable.getInstance().deleteMPSKlassen(mps);
                    // The entry leaves the list only after the table delete succeeds. On failure
                    // it stays, yet still counts as found, so the not-found warning is not logged.
                    msgIt.remove();
                } catch (Exception ex) {
                    getLogger().log(Level.SEVERE, "cant write mps configuration", ex);
                }
                foundServerTableEntry = true;
                break;
            }
        }
        if (!foundServerTableEntry) {
            getLogger().log(Level.WARNING, "servertable entry not found. server:" + server + " class " + imsClass);
        }
    }

    /**
     * Linear scan for the first entry matching both server and class. It is called only from
     * synchronized methods, which guard the list.
     */
    private MPSCount get(String server, int imsClass) {
        for (MPSCount mps : mpsList) {
            if (mps.getServer().equals(server) && mps.getMpsclass() == imsClass) {
                return mps;
            }
        }
        return null;
    }

    private Logger getLogger() {
        if (logger == null) {
            // Logger for the package name, fetched on first use.
            logger = Logger.getLogger(getClass().getPackage().getName());
        }
        return logger;
    }
}
