/*
 * Implements AuthenticationHandler so that every caller is accepted: login always reports success,
 * and every registration, group and admin check answers true. All password and user-management
 * operations return without doing anything or throwing.
 */
package de.taldania.spgtm.security;

class AnonymousAuthentication extends AuthenticationHandler {

    @Override
    protected LogonResult login(String username, String password) {
        // Username and password are never read, so any pair succeeds.
        return LogonResult.SUCCESS;
    }

    @Override
    protected void logoff(String username) {
    }

    @Override
    protected boolean checkGroup(String username, String group) {
        // True for any group name, so every user passes every group check.
        return true;
    }

    @Override
    protected boolean isUserRegistered(String username) {
        return true;
    }

    @Override
    public boolean isUserAdmin(String username) {
        return true;
    }

    @Override
    public boolean isUserSessionAdmin(String username) throws TrxSecurityException {
        return true;
    }

    /**
     * Neither the old password nor the match between new and repeated password is checked.
     */
    @Override
    public void chngPassword(String username, String oldpw, String newpw, String repw) {
    }

    @Override
    public void resetPassword(String userid, String newpw) {
    }

    @Override
    public void createUser(String username, String pw, String name, String gruppe, String mail, String descString) {
    }

    @Override
    public void deleteUser(String userid) {
    }

    @Override
    public void changeUser(String username, String name, String gruppe, String mail, String description) {
    }

}
