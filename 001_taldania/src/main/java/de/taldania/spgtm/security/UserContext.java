/*
 * Keeps per-user LDAP state: the entry name used as bind principal, cached roles with the time
 * they were set, a login counter and an optional directory context. login and changePwd bind
 * through getLoginEnvironment, and closeContext releases the bound context. checkLastUpdate tells
 * whether the cached roles have expired.
 */
package de.taldania.spgtm.security;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

public class UserContext {

	private String nameInNamespace = "";
	private Set<String> roles;
	private Date lastCheck;
	/**
	 * Atomic, so concurrent logins and logoffs of one user do not lose counts.
	 */
	private AtomicInteger countLogins = new AtomicInteger();
	private DirContext ctx;

	public UserContext (String nameInNamespace) {
		this.nameInNamespace = nameInNamespace;
		this.roles = new HashSet<String>();
	}
	public Set<String> getRoles() {
		return roles;
	}
	/**
	 * Stamps lastCheck; until the first call it stays null and checkLastUpdate reports a refresh
	 * as due.
	 */
	public void setRoles(Set<String> roles) {
		this.roles = roles;
		this.lastCheck = new Date();
	}
	/**
	 * Compares minutes since setRoles with the interval: with an interval of 10 and roles set 12
	 * minutes ago, 12.0 is not below 10.0, so it returns true; -1 always gives true.
	 */
	public boolean checkLastUpdate(){
		Date now = new Date();
		if(this.lastCheck!=null
				&& ConfigurationHandler.getInstance().getLdapCheckUserGroupsInterval()!= -1 ){
			Double checkTime = new Double( ConfigurationHandler.getInstance().getLdapCheckUserGroupsInterval());
			double last = (now.getTime() - this.lastCheck.getTime())/60000.0;
			if(last<checkTime)
				return false;
		}
		return true;
	}
	public String getNameInNamespace() {
		return nameInNamespace;
	}
	public void addCountLogins() {
		countLogins.addAndGet(1);
	}
	public void subCountLogins() {
		countLogins.addAndGet(-1);
	}
	public int getCountLogins(){
		return countLogins.get();
	}
	public void login(String pwd) throws NamingException{
		ctx = new InitialDirContext(getLoginEnvironment(pwd));
	}
	/**
	 * Clears the field before closing, so a close that throws still leaves no stale context
	 * behind.
	 */
	public void closeContext () throws NamingException{
		if(ctx!=null){
			DirContext myCtx = ctx;
			ctx = null;
			myCtx.close();
		}
	}
	/**
	 * Replaces the user's password and closes the context afterwards.
	 * 
	 * @throws NamingException
	 */
	public void changePwd(String oldpw, String newpw) throws NamingException {
		// Binds with the old password only when no context from login is open.
		if(ctx==null)
			ctx = new InitialDirContext(getLoginEnvironment(oldpw));
		// Removing the old userpassword value and adding the new one are sent as one modification
		// request.
		ctx.modifyAttributes(getNameInNamespace(), new ModificationItem[] {
				new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(
						"userpassword", oldpw)),
				new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(
						"userpassword", newpw)) });

		ctx.close();
		ctx = null;
	}

	private Hashtable<String,String> getLoginEnvironment(String password) {
		Hashtable<String, String> authEnv = new Hashtable<String, String>();
		ConfigurationHandler ch = ConfigurationHandler.getInstance();
		String ldapURL = String.format("ldap://%s:%d", ch.getLdapServer(), ch.getLdapPort());
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		authEnv.put(Context.PROVIDER_URL, ldapURL);
		authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		authEnv.put(Context.SECURITY_PRINCIPAL, nameInNamespace);
		authEnv.put(Context.SECURITY_CREDENTIALS, password);
		return authEnv;
	}
}
