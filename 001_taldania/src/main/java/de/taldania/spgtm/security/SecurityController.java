/*
 * Picks one authentication back end from configuration and forwards user, group and password
 * operations to it. The shared instance comes from getInstance, and initialize must run on it
 * first: it reads the configured AuthMethod and creates the matching AuthenticationHandler. Apart
 * from login, the delegating methods call that handler without a null check, so before initialize
 * they throw NullPointerException.
 */
package de.taldania.spgtm.security;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.security.InvalidParameterException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityController {
	
	/**
	 * Supported back ends; createAuthenticationHandler maps each constant to its handler class.
	 */
	public static enum AuthMethod {
		ANONYMOUS,
		LDAP
	}

	private static SecurityController securityController = null;
	private AuthMethod authMethod = null;
	private AuthenticationHandler authHandler = null;
	private Logger logger;

	/**
	 * Lazily creates a logger named after the package, not the class.
	 */
	public Logger getLogger() {
		if (logger == null)
			logger = Logger.getLogger(getClass().getPackage().getName());
		return logger;
	}

	public void initialize() throws TrxSecurityException {
		authMethod = ConfigurationHandler.getInstance().getAuthMethod();

		createAuthenticationHandler();
		getLogger().log(Level.FINE, "SecurityController created, AuthMethod=" + authMethod);
	}

	/**
	 * A null authMethod makes the switch throw NullPointerException; both constants have a case,
	 * so the default branch only applies to a constant without its own case.
	 */
	private void createAuthenticationHandler() throws TrxSecurityException {
		switch (authMethod) {
		case ANONYMOUS:
			authHandler = new AnonymousAuthentication();
			break;
		case LDAP:
			authHandler = new LDAPAdapter();
			break;
		default:
			throw new InvalidParameterException("Please set parameter AuthMethod.");
		}
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards; creating it
	 * does not initialize it.
	 */
	public static SecurityController getInstance() {
		if (securityController == null) {
			securityController = new SecurityController();
		}
		return securityController;
	}

	/**
	 * Returns the handler's LogonResult; without a handler, that is before initialize, it logs a
	 * warning and throws TrxSecurityException.
	 */
	public LogonResult login(String username, String password) throws TrxSecurityException {
		getLogger().log(Level.FINE, "login for user '" + username + "'");
		if (authHandler != null) {
			return authHandler.login(username, password);
		}
		getLogger().log(Level.WARNING, "check if LDAP is running and accessible.");
		throw new TrxSecurityException("LDAP authentication not available");
	}

	public void logoff(String username) {
		getLogger().log(Level.FINE, "logoff for user '" + username + "'");
		authHandler.logoff(username);
	}

	public boolean checkGroup(String username, String trx) throws TrxSecurityException {
		getLogger().log(Level.FINE, "check group for user '" + username + "' group '" + trx + "'");
		return authHandler.checkGroup(username, trx);
	}

	public boolean isUserRegistered(String username) {
		return authHandler.isUserRegistered(username);
	}

	public boolean isUserAdmin(String username) throws TrxSecurityException {
		return authHandler.isUserAdmin(username);
	}

	public boolean isUserSessionAdmin(String username) throws TrxSecurityException {
		return authHandler.isUserSessionAdmin(username);
	}

	public void chngPassword(String username, String oldpw, String newpw, String repwd) throws TrxSecurityException {
		authHandler.chngPassword(username, oldpw, newpw, repwd);
	}

	public void resetPassword(String username, String newpw) throws TrxSecurityException {
		authHandler.resetPassword(username, newpw);
	}

	public void createUser(String username, String pw, String name, String gruppe, String mail, String desc) throws TrxSecurityException {
		authHandler.createUser(username, pw, name, gruppe, mail, desc);
	}

	/**
	 * Forwards only mail and description, passing empty strings for the two handler parameters
	 * between username and mail.
	 */
	public void changeUser(String username, String mail, String desc) throws TrxSecurityException {
		authHandler.changeUser(username, "", "", mail, desc);
	}

	public void deleteUser(String username) throws TrxSecurityException {
		authHandler.deleteUser(username);
	}
}
