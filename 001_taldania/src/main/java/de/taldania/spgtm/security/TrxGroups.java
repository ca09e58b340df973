/*
 * Holds a set of group names and the time it was stored, for interval-based refresh checks.
 */
package de.taldania.spgtm.security;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.util.Date;
import java.util.Set;

public class TrxGroups {
	
	private Set<String> groups;
	private Date lastCheck;

	public TrxGroups (Set<String> groups) {
		this.groups = groups;
		this.lastCheck = new Date();
	}

	public Set<String> getGroups() {
		return groups;
	}
	/**
	 * Returns true when a refresh is due: with an interval of 5 minutes and 3 minutes elapsed, 3.0
	 * < 5.0 gives false; an interval of -1 always gives true.
	 */
	public boolean checkLastUpdate(){
		Date now = new Date();
		if(lastCheck!=null
				&& ConfigurationHandler.getInstance().getLdapCheckTrxGroupsInterval()!= -1 ){
			Double checkTime = new Double( ConfigurationHandler.getInstance().getLdapCheckTrxGroupsInterval());
			double last = (now.getTime() - lastCheck.getTime())/60000.0;
			if(last<checkTime)
				return false;
		}
		return true;
	}

}
