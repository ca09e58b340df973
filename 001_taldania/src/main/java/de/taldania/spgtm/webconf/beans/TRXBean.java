/*
 * Holds the transaction stage entries for one view. The constructor loads every entry from the
 * StageTable singleton and sorts them with StageTableEntryComparator. edit() prepares
 * editStageTableEntry from the selection. add() and delete() change the table first and only then
 * mirror the change in the in-memory list. Each successful table change sets the configuration's
 * restart-required flag. Any exception is logged and shown as the err_msg_db faces message instead
 * of being thrown.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.db.StageTableEntryComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name="trxBean")
@ViewScoped 
public class TRXBean {
    /**
     * Sorted after loading and after each insert; an update through add() changes an entry in
     * place without sorting again.
     */
    private List<StageTableEntry> transaktionen;
    private StageTableEntry selectedStageTableEntry;
    private StageTableEntry editStageTableEntry;
    private Logger logger = Logger.getLogger(TRXBean.class.getName());
    private StageTableEntryComparator steComperator = new StageTableEntryComparator();

    public TRXBean() {
        transaktionen = new ArrayList<StageTableEntry>();				
		try { 
			// If loading or sorting throws, the list keeps whatever it reached and
			// editStageTableEntry stays null until edit() or its setter assigns it.
			final Collection<StageTableEntry> trx = StageTable.getInstance().loadEntry();
			transaktionen.addAll(trx);
            Collections.sort(transaktionen, steComperator);
            editStageTableEntry = new StageTableEntry(null, null, (short)0, (short)0);
		} catch (Exception e) {
			logger.log(Level.WARNING, "SQL Error ", e);
            JsfUtility.addFacesMessage(null, "err_msg_db");
		}        
    }

    /**
     * @param transaktionen the transaktionen to set
     */
    public void setTransaktionen(final List<StageTableEntry> transaktionen) {
        this.transaktionen = transaktionen;
    }

    /**
     * @return the transaktionen
     */
    public List<StageTableEntry> getTransaktionen() {
        return transaktionen;
    }

    /**
     * @return the selectedStageTableEntry
     */
    public StageTableEntry getSelectedStageTableEntry() {
        return selectedStageTableEntry;
    }

    /**
     * @param selectedStageTableEntry the selectedStageTableEntry to set
     */
    public void setSelectedStageTableEntry(final StageTableEntry selectedStageTableEntry) {
        this.selectedStageTableEntry = selectedStageTableEntry;
    }

    /**
     * @return the editStageTableEntry
     */
    public StageTableEntry getEditStageTableEntry() {
        return editStageTableEntry;
    }

    /**
     * @param editStageTableEntry the editStageTableEntry to set
     */
    public void setEditStageTableEntry(final StageTableEntry editStageTableEntry) {
        this.editStageTableEntry = editStageTableEntry;
    }        

    /**
     * Einen Satz zum Bearbeiten bereitstellen: Kopie des ausgewählten oder einen neuen.
     */
    public void edit() {
        if (selectedStageTableEntry != null) {
            // The selected entry is not edited directly: edits go to the result of clone(), and
            // add() later copies them into the listed entry through update().
            editStageTableEntry = selectedStageTableEntry.clone();
        } else {
            // With nothing selected, editing starts from a no-argument entry, which add() inserts
            // unless its trxName matches a listed one.
            editStageTableEntry = new StageTableEntry();
        }
    }

    /**
     * Transaktionssatz löschen.
     */
    public String delete() {
        try {
            // If deleteEntry throws, the remaining steps are skipped, so no restart is flagged.
            StageTable.getInstance().deleteEntry(selectedStageTableEntry);
            // The list follows the table only once the row is gone.
            transaktionen.remove(selectedStageTableEntry);
            // Neustart markieren.
            ConfigurationHandler.getInstance().setRestartRequired(true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "SQL Error ", e);
            JsfUtility.addFacesMessage(null, "err_msg_db");
        }
        return "#";
    }

    /**
     * Neue Transaktion hinzufügen oder vorhandene aktualisieren.
     */
    public String add() {

        try {
            // Entries are matched only by trxName: for example, renaming a cloned entry from A to
            // B inserts B as a new row and leaves A in place.
            final StageTableEntry entry = get(editStageTableEntry.getTrxName());
            // The list takes a change only after the table has stored it.
            if (entry != null) {
                StageTable.getInstance().updateEntry(editStageTableEntry);
                entry.update(editStageTableEntry);
            } else {
                StageTable.getInstance().insertEntry(editStageTableEntry);
                transaktionen.add(editStageTableEntry);
                Collections.sort(transaktionen, steComperator);
                // Only an insert gives editStageTableEntry a fresh entry; after an update it keeps
                // the edited values.
                editStageTableEntry = new StageTableEntry();
            }
            // Neustart markieren.
            ConfigurationHandler.getInstance().setRestartRequired(true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "SQL Error ", e);
            JsfUtility.addFacesMessage(null, "err_msg_db");
        }
        return "#";
    }

    /**
     * Sucht den Eintrag mit dem angegebenen Transaktionsnamen.
     * @param trx Transaktionsname
     * @return gefundener Eintrag oder null
     */
    private StageTableEntry get(final String trx) {
        // A linear scan returns the first entry whose trxName equals the argument; a null argument
        // matches none, so add() takes the insert path.
        final ListIterator<StageTableEntry> it = transaktionen.listIterator();
        while(it.hasNext()) {
            final StageTableEntry trxentry = it.next();
            if (trxentry.getTrxName().equals(trx)) {
                return trxentry;
            }
        }
        return null;

    }
}
