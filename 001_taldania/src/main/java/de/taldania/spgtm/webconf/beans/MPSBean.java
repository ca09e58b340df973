/*
 * View-scoped bean for editing the MPS limits held by the MpsConfig singleton. The table's
 * selection lands in selectedMPS, and edit puts it, or a blank entry, into editMPS for the form.
 * add writes editMPS's server, class and max count through update, and delete removes the selected
 * row by server and class. Both actions return "#" to redisplay the view, and getConfigMPS reads
 * the list afresh on every call.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.db.MPSCount;
import de.taldania.spgtm.server.mps.MpsConfig;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Bean fuer MPS
 * 
 */
@ManagedBean(name = "mpsBean")
@ViewScoped
public class MPSBean {
	private MPSCount selectedMPS;
	private MPSCount editMPS = new MPSCount(null, 0, 0);

	public void edit() {
		if (selectedMPS != null) {
			// Assigns the same object, not a copy, so form edits change the selected row's object
			// directly before add is called.
			editMPS = selectedMPS;
		} else {
			editMPS = new MPSCount(null, 0, 0);
		}
	}

	public String delete() {
		MpsConfig.getInstance().remove(selectedMPS.getServer(), selectedMPS.getMpsclass());
		return "#";
	}

	public String add() {
		MpsConfig.getInstance().update(editMPS.getServer(), editMPS.getMpsclass(), editMPS.getMpsmaxcount());
		return "#";
	}

	public List<MPSCount> getConfigMPS() {
		return MpsConfig.getInstance().getAll();
	}

	public MPSCount getSelectedMPS() {
		return selectedMPS;
	}

	public void setSelectedMPS(MPSCount selectedMPS) {
		this.selectedMPS = selectedMPS;
	}

	public MPSCount getEditMPS() {
		return editMPS;
	}

	public void setEditMPS(MPSCount editMPS) {
		this.editMPS = editMPS;
	}
}
