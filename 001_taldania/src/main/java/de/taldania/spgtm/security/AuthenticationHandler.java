/*
 * Defines the contract that an authentication backend must implement. Logon, logoff, group check
 * and registration check are protected, so only this package or subclasses can call them. Admin
 * checks and user management are public. Most methods declare TrxSecurityException.
 */
package de.taldania.spgtm.security;

public abstract class AuthenticationHandler {
    
    /**
     * The outcome comes back as a LogonResult value.
     */
    protected abstract LogonResult login(String username, String password) throws TrxSecurityException;

    /**
     * Unlike login, this takes a userid and declares no checked exception.
     */
    protected abstract void logoff(String userid);

    protected abstract boolean checkGroup(String username, String group) throws TrxSecurityException;
    
    protected abstract boolean isUserRegistered(String username);

    public abstract boolean isUserAdmin(String username) throws TrxSecurityException;

    public abstract boolean isUserSessionAdmin(String username) throws TrxSecurityException;

    /**
     * The new password is passed twice, as newpw and repw. PwdChngFailedException is declared next
     * to TrxSecurityException.
     */
    public abstract void chngPassword(String username, String oldpw, String newpw, String repw) throws PwdChngFailedException, TrxSecurityException;

    public abstract void resetPassword(String userid, String newpw) throws TrxSecurityException;

    public abstract void createUser(String username, String pw, String name, String gruppe, String mail, String descString) throws TrxSecurityException;

    public abstract void changeUser(String username, String name, String gruppe, String mail, String description) throws TrxSecurityException;

    public abstract void deleteUser(String userid) throws TrxSecurityException;
    
}
