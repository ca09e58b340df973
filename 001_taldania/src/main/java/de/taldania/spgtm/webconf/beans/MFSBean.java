/*
 * Request-scoped bean that, on construction, copies the format names from the configuration
 * handler's format store into a list for the view. Each request therefore reads the names afresh,
 * and the setter simply replaces that list.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

/**
 * Bean für die Namen der MFS-Formate
 * 
 */
@ManagedBean(name = "mfsBean")
@RequestScoped
public class MFSBean {
	private List<String> formate = new ArrayList<>();

	public MFSBean() {
		Collection<String> fmt = ConfigurationHandler.getInstance().getFormatStore().getFormatNames();
		formate.addAll(fmt);
	}

	public void setFormate(List<String> formate) {
		this.formate = formate;
	}

	public List<String> getFormate() {
		return formate;
	}
}
