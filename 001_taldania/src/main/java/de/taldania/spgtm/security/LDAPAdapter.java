/*
 * Authenticates users and answers permission questions against an LDAP directory. Every search,
 * lookup and write goes through one technical-user connection, ReconnectDirContext, which connects
 * on first use and retries an operation once on a fresh connection after a communication failure.
 * login finds the user's entry, binds as that user, checks password-policy state, registers a
 * UserContext with a login count and loads the user's groups; logoff counts down and drops the
 * user at the last logoff. checkGroup maps a transaction or command to a directory entry and
 * grants it when any member value of that entry is one of the user's group DNs, caching those
 * members per transaction. The remaining methods manage accounts and passwords through the
 * technical connection.
 */
package de.taldania.spgtm.security;

import de.taldania.spgtm.admin.ConfigurationHandler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Directory-backed AuthenticationHandler; its connection state is managerContext, and per-user
 * state lives in registeredUsers.
 */
class LDAPAdapter extends AuthenticationHandler {

    /**
     * Holds the technical user's directory context and reconnects it on demand; each public method
     * below runs its operation once and, on CommunicationException, once more on a forced new
     * connection, so a second communication failure reaches the caller.
     */
    private class ReconnectDirContext {

        /**
         * Null until the first connect and after any failed connect; volatile because it is also
         * written outside the lock.
         */
        private volatile DirContext ctx = null;
        private Hashtable<String, String> env;
        /**
         * True only while one thread is opening a connection; other callers then fail at once
         * instead of waiting.
         */
        private volatile boolean reconnectActive = false;

        /**
         * Returns the shared context, connecting first when none exists or when forceReconnect
         * asks to drop the current one. The connect runs outside the lock, so the lock is held
         * only briefly. Communication failures and other naming failures, such as a rejected
         * technical login, become TrxSecurityException with different messages, and ctx is cleared
         * so the next call tries again.
         */
        private DirContext getCtx(boolean forceReconnect) throws TrxSecurityException {
            boolean doReconnect = false;
            // The context this call hands out, taken under the lock: another thread may replace ctx.
            DirContext current;
            try {
                synchronized (this) {
                    if (reconnectActive) {
                        throw new TrxSecurityException("LDAP not available.\n");
                    }
                    // After a communication error the old context is dropped, so the null check
                    // below starts a new connect.
                    if (forceReconnect && ctx != null) {
                        try {
                            ctx.close();
                        } catch (NamingException ex) {
                            // the old context is discarded anyway
                        }
                        ctx = null;
                    }
                    // Marks this thread as the one connecting; only this thread clears the flag
                    // again in finally.
                    doReconnect = reconnectActive = ctx == null;
                    current = ctx;
                }

                if (doReconnect) {
                    LOG.log(Level.FINE, "trying ldap connect");
                    ctx = current = new InitialDirContext(env);
                    LOG.log(Level.FINE, "ldap connect successful");
                }
                return current;
            } catch (CommunicationException ex) {
                ctx = null;
                String msg = "LDAP not available.";
                LOG.log(Level.WARNING, msg, ex);
                throw new TrxSecurityException(msg, ex);
            } catch (NamingException e) {
                ctx = null;
                String msg = "Unable to login technical user on LDAP.";
                LOG.log(Level.WARNING, msg, e);
                throw new TrxSecurityException(msg, e);
            } finally {
                // Only the connecting thread resets the flag; a caller turned away at the top
                // never set it.
                if (doReconnect) {
                    reconnectActive = false;
                }
            }
        }

        public ReconnectDirContext() throws TrxSecurityException {
            env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            String ldapURL = "ldap://"
                    + ConfigurationHandler.getInstance().getLdapServer() + ":"
                    + ConfigurationHandler.getInstance().getLdapPort();

            env.put(Context.PROVIDER_URL, ldapURL);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL,
                    ConfigurationHandler.getInstance().getLdapTechnicalUserDN());
            env.put(Context.SECURITY_CREDENTIALS,
                    ConfigurationHandler.getInstance().getLdapTechnicalPwd());

        }

        /**
         * filterArgs fill the {n} placeholders in filterExpr, and JNDI encodes them as filter
         * values; scope and returned attributes come from cons.
         */
        NamingEnumeration<SearchResult> search(String name,
                String filterExpr, Object[] filterArgs,
                SearchControls cons) throws NamingException, TrxSecurityException {
            try {
                return getCtx(false).search(name, filterExpr, filterArgs,
                        cons);
            } catch (CommunicationException ex) {
                return getCtx(true).search(name, filterExpr, filterArgs,
                        cons);
            }
        }

        public Attributes getAttributes(String name)
                throws TrxSecurityException, NamingException {
            try {
                return getCtx(false).getAttributes(name);
            } catch (CommunicationException ex) {
                return getCtx(true).getAttributes(name);
            }
        }

        /**
         * Requests only the named attribute of the entry at path; the result is null when the
         * entry has no such attribute.
         */
        public Attribute getAttribute(String path, String name) throws NamingException, TrxSecurityException {
            try {
                return getCtx(false).getAttributes(path, new String[]{name}).get(name);
            } catch (CommunicationException ex) {
                return getCtx(true).getAttributes(path, new String[]{name}).get(name);
            }
        }

        public void modifyAttributes(String name, ModificationItem[] mods)
                throws TrxSecurityException, NamingException {
            try {
                getCtx(false).modifyAttributes(name, mods);
            } catch (CommunicationException ex) {
                getCtx(true).modifyAttributes(name, mods);
            }
        }

        public void createSubcontext(String name, Attributes attrs)
                throws TrxSecurityException, NamingException {
            try {
                getCtx(false).createSubcontext(name, attrs);
            } catch (CommunicationException ex) {
                getCtx(true).createSubcontext(name, attrs);
            }
        }

        public void unbind(String name)
                throws TrxSecurityException, NamingException {
            try {
                getCtx(false).unbind(name);
            } catch (CommunicationException ex) {
                getCtx(true).unbind(name);
            }
        }

        public Object lookup(String name)
                throws TrxSecurityException, NamingException {
            try {
                return getCtx(false).lookup(name);
            } catch (CommunicationException ex) {
                return getCtx(true).lookup(name);
            }
        }
    }
    /**
     * Users with at least one active login, keyed by username; each context carries its login
     * count and role set.
     */
    private ConcurrentHashMap<String, UserContext> registeredUsers = new ConcurrentHashMap<String, UserContext>();
    /**
     * Member values of each transaction's directory entry, keyed by the normalized transaction
     * string; soft references let the garbage collector drop entries under memory pressure, which
     * only forces a re-read.
     */
    private ConcurrentHashMap<String, SoftReference<TrxGroups>> trxCache = new ConcurrentHashMap<String, SoftReference<TrxGroups>>();
    private ReconnectDirContext managerContext = null;
    /**
     * Lock that makes the registration check, the put and the login count change in login and
     * logoff one step.
     */
    private Object synch = new Object();
    /**
     * Commands whose trailing arguments are ignored for permission checks, so '/DIS X' needs the
     * same rights as '/DIS'.
     */
    private static final String[] cmdsWithArgs = new String[]{"/DIS", "/FOR", "/KILL", "/TRACE"};
    private static final Logger LOG = Logger.getLogger(LDAPAdapter.class.getPackage().getName());

    protected LDAPAdapter() throws TrxSecurityException {
        managerContext = new ReconnectDirContext();
    }

    /**
     * Decides whether the user must change the password. Each value of pwdGraceUseTime is one
     * grace login already used; once their count reaches the policy limit the account is reported
     * locked. Example: limit 3 and two values gives true, three values throws. With no grace
     * values, a pwdReset in the search result also forces a change.
     */
    private boolean isPwdChangeRequired(SearchResult userRDN, String username) throws NamingException, TrxSecurityException {
        // Read anew from the directory, after the user's bind in login, rather than from the
        // search result taken before it.
        Attribute grace = managerContext.getAttribute(userRDN.getNameInNamespace(), "pwdGraceUseTime");
        int graceUse = grace == null ? 0 : grace.size();
        if (graceUse > 0) {
            if (graceUse >= getGraceAuthNLimit()) {
                String msg = String.format("account '%s' is locked", username);
                LOG.log(Level.WARNING, msg);
                throw new TrxSecurityException(msg);
            }
            return true;
        } else if (userRDN.getAttributes().get("pwdReset") != null) {
            return true;
        }
        return false;
    }

    @Override
    protected LogonResult login(String username, String password) throws TrxSecurityException {
        if (username == null || "".equals(username)) {
            throw new TrxSecurityException("username missing");
        }
        if (password == null || "".equals(password)) {
            throw new TrxSecurityException("password missing");
        }

        SearchResult userRDN = null;
        LogonResult logonResult = LogonResult.SUCCESS;
        try {
            userRDN = getUserRDN(username);
        } catch (NamingException ex) {
            throw new TrxSecurityException("getUserRDN", ex);
        }
        try {
            if (userRDN == null) {
                throw new TrxSecurityException("User not found: " + username);
            }
            // A separate context for the user's own DN; its login with the password is the
            // credential check, and an AuthenticationException from it is mapped below to an
            // invalid-credentials or locked message.
            UserContext userContext = new UserContext(userRDN.getNameInNamespace());
            userContext.login(password);
            boolean pwdChangeRequired;
            try {
                pwdChangeRequired = isPwdChangeRequired(userRDN, username);
            } catch (TrxSecurityException e) {
                // a locked account keeps no bound context
                userContext.closeContext();
                throw e;
            }
            // Only in the change-password case does the user's bound context stay open; otherwise
            // it is closed here and the context serves only for its name and roles.
            if (pwdChangeRequired) {
                logonResult = LogonResult.CHG_PWD;
            } else {
                userContext.closeContext();
            }

            // The registered check and the put or count increment run as one step under synch, as
            // in logoff, so two concurrent logins of one user end with count 2 rather than two
            // entries each counting 1.
            synchronized (synch) {
                if (!isUserRegistered(username)) {
                    userContext.addCountLogins();
                    registeredUsers.put(username, userContext);
                } else {
                    // The registered context serves this login too; the one bound here is closed.
                    userContext.closeContext();
                    userContext = registeredUsers.get(username);
                    userContext.addCountLogins();
                }
            }
            // Loads the groups into whichever context is now registered, so roles are refreshed on
            // every login.
            readGroups(userContext);
        } catch (AuthenticationException authEx) {
            String msg = "invalid credentials";
            String lockedMsg = String.format("account '%s' is locked", username);
            if (userRDN.getAttributes().get("pwdAccountLockedTime") != null) {
                msg = lockedMsg;
            } else {
                Attribute grace = userRDN.getAttributes().get("pwdGraceUseTime");
                if (grace != null && grace.size() >= getGraceAuthNLimit()) {
                    msg = lockedMsg;
                }
            }
            LOG.log(Level.WARNING, msg, authEx);
            throw new TrxSecurityException(msg);
        } catch (NamingException namEx) {
            LOG.log(Level.WARNING, namEx.getMessage(), namEx);
            throw new TrxSecurityException(namEx.getMessage(), namEx);
        }
        return logonResult;
    }

    /**
     * Replaces the context's role set with the DNs of all groups under the configured group base
     * whose member attribute equals the user's DN; blank DNs are skipped. Any directory failure,
     * including a missing group base, becomes TrxSecurityException.
     */
    private void readGroups(UserContext userContext)
            throws TrxSecurityException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Filterausdruck mit Parameter
        String filter = "(member={0})";
        String[] werte = {userContext.getNameInNamespace()};
        Set<String> roles = new HashSet<String>();
        try {
            NamingEnumeration<SearchResult> ne
                    = managerContext.search(ConfigurationHandler.getInstance().
                                    getLdapGroupDN(),
                            filter, werte, sc);
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                String name = sr.getNameInNamespace();
                if (!"".equalsIgnoreCase(name.trim())) {
                    roles.add(name);
                }
            }
            userContext.setRoles(roles);
        } catch (NamingException e) {
            String msg = String.format("LDAP %s not found.",
                    ConfigurationHandler.getInstance().getLdapGroupDN());
            LOG.log(Level.WARNING, msg);
            throw new TrxSecurityException(msg, e);
        }
    }

    @Override
    protected void logoff(String username) {
        synchronized (synch) {
            UserContext userContext = registeredUsers.get(username);
            if (userContext != null) {
                if (userContext.getCountLogins() == 1) {
                    registeredUsers.remove(username);
                    try {
                        userContext.closeContext();
                    } catch (NamingException e) {
                        LOG.log(Level.WARNING, String.format("logoff: %s ", e.getMessage()));
                    }
                } else {
                    userContext.subCountLogins();
                }
            }
        }
    }

    @Override
    protected boolean checkGroup(String username, String trx) throws TrxSecurityException {
        String strx = trx;
        if (!isUserRegistered(username)) {
            throw new TrxSecurityException("user " + username + " not authenticated");
        }

        // Only a space after the first character counts; a listed command loses its arguments, and
        // any other string with a space is used whole.
        int spaceIdx = trx.indexOf(' ');
        if (spaceIdx > 0) {
            String sub = trx.substring(0, spaceIdx).toUpperCase();
            for (String cmd : cmdsWithArgs) {
                if (cmd.equals(sub)) {
                    strx = cmd;
                }
            }
        }

        UserContext ldapContext = registeredUsers.get(username);
        // Re-reads the user's groups when checkLastUpdate returns true, so group changes in the
        // directory reach open sessions.
        if (ldapContext.checkLastUpdate()) {
            readGroups(ldapContext);
        }

        // A cache hit needs the reference, an object not yet collected, and checkLastUpdate not
        // asking for a reload.
        SoftReference<TrxGroups> ref = trxCache.get(strx);
        TrxGroups groups = ref != null ? ref.get() : null;
        if (ref == null || groups == null || groups.checkLastUpdate()) {
            String trxPath = null;
            // An empty transaction string is granted nothing.
            if (strx != null && strx.length() > 0) {
                if (strx.trim().startsWith("/")) {
                    trxPath = "cn=" + Rdn.escapeValue(strx.replaceFirst("/", "")) + ","
                            + ConfigurationHandler.getInstance().getLdapImsDN();
                } else {
                    trxPath = "cn=" + Rdn.escapeValue(strx) + ","
                            + ConfigurationHandler.getInstance().getLdapTrxDN();
                }

                Set<String> roles = ldapContext.getRoles();
                try {
                    Set<String> trxroles = new HashSet<String>();
                    Attributes attrs = managerContext.getAttributes(trxPath);
                    // Only values of the member attribute count; its ID is compared ignoring case.
                    for (NamingEnumeration<String> enm = attrs.getIDs(); enm.hasMore();) {
                        String name = enm.next();
                        Attribute attr = attrs.get(name);
                        for (int i = 0; i < attr.size(); i++) {
                            if ("member".equalsIgnoreCase(name)) {
                                trxroles.add((String) attr.get(i));
                            }
                        }
                    }
                    TrxGroups trxgr = new TrxGroups(trxroles);
                    // The cache is refreshed before matching, so it holds the members even when
                    // this user's check fails.
                    trxCache.put(strx, new SoftReference<TrxGroups>(trxgr));
                    for (String trxrole : trxroles) {
                        if (roles.contains(trxrole)) {
                            return true;
                        }
                    }
                } catch (NamingException e) {
                    String msg = String.format("LDAP %s not found.", trxPath);
                    LOG.log(Level.WARNING, msg);
                    throw new TrxSecurityException(msg, e);
                }
            }
        } else {
            Set<String> roles = ldapContext.getRoles();
            for (String group : groups.getGroups()) {
                if (roles.contains(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isUserAdmin(String username) throws TrxSecurityException {
        if (!isUserRegistered(username)) {
            throw new TrxSecurityException("user " + username + " not authenticated");
        }
        checkGroup(username, "/DIS");
        UserContext ldapContext = registeredUsers.get(username);
        if (ldapContext != null) {
            Set<String> roles = ldapContext.getRoles();
            if (roles != null && roles.contains("cn=Admin,"
                    + ConfigurationHandler.getInstance().getLdapGroupDN())) {
                roles.add("cn=SessionAdmin,"
                        + ConfigurationHandler.getInstance().getLdapGroupDN());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserSessionAdmin(String username) throws TrxSecurityException {
        if (!isUserRegistered(username)) {
            throw new TrxSecurityException("user " + username + " not authenticated");
        }
        checkGroup(username, "/DIS");
        UserContext ldapContext = registeredUsers.get(username);
        if (ldapContext != null) {
            Set<String> roles = ldapContext.getRoles();
            if (roles != null) {
                return roles.contains("cn=SessionAdmin,"
                        + ConfigurationHandler.getInstance().getLdapGroupDN())
                        || roles.contains("cn=Admin,"
                        + ConfigurationHandler.getInstance().getLdapGroupDN());
            }
        }
        return false;
    }

    @Override
    protected boolean isUserRegistered(String username) {
        return registeredUsers.containsKey(username);
    }

    /**
     * Adds the user's DN as a member value of the default group, whose configured RDN is joined to
     * the group base, e.g. cn=Users plus ',' plus the base. When no default group is configured
     * nothing happens.
     */
    private void addUserToDefaultGroup(String username) throws TrxSecurityException {
        String msg = "can't add user to default group";
        String defaultGroup = ConfigurationHandler.getInstance().getLdapDefaultGroup();
        if (defaultGroup != null) {
            try {
                SearchResult userRDN = getUserRDN(username);
                if (userRDN == null) {
                    throw new TrxSecurityException(msg);
                }
                String trxPath = defaultGroup
                        + "," + ConfigurationHandler.getInstance().getLdapGroupDN();
                managerContext.modifyAttributes(trxPath, new ModificationItem[]{
                    new ModificationItem(DirContext.ADD_ATTRIBUTE,
                    new BasicAttribute("member", userRDN.getNameInNamespace()))});
            } catch (NamingException e) {
                LOG.log(Level.WARNING, msg, e);
                throw new TrxSecurityException(msg, e);
            }
        }
    }

    @Override
    public void chngPassword(String username, String oldpw, String newpw, String repw)
            throws PwdChngFailedException, TrxSecurityException {
        UserContext userContext = registeredUsers.get(username);

        if (newpw == null || "".equals(newpw) || repw == null || "".equals(repw)) {
            throw new PwdChngFailedException("Please fill new password and reenter password.");
        }
        if (!newpw.equals(repw)) {
            throw new PwdChngFailedException("New and reentered password are different.");
        }
        try {
            userContext.changePwd(oldpw, newpw);
        } catch (NamingException e) {
            LOG.log(Level.WARNING, "Unable to change password.", e);
            if (e instanceof InvalidAttributeValueException) {
                throw new PwdChngFailedException(e.getExplanation(), e);
            } else {
                throw new TrxSecurityException(e.getExplanation(), e);
            }
        }
    }

    @Override
    public void resetPassword(String username, String newpw) throws TrxSecurityException {
        try {
            SearchResult userRDN = getUserRDN(username);
            if (userRDN == null) {
                throw new TrxSecurityException("Unknown user " + username);
            }
            if (userMustChngPwdAfterResetPolicyActive()) {
                managerContext.modifyAttributes(userRDN.getNameInNamespace(), new ModificationItem[]{
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute("userpassword", newpw)),
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute("pwdReset", "TRUE"))});
            } else {
                managerContext.modifyAttributes(userRDN.getNameInNamespace(), new ModificationItem[]{
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute("userpassword", newpw))});
            }
        } catch (NamingException e) {
            LOG.log(Level.WARNING, "Unable to change password.", e);
            throw new TrxSecurityException("Unable to change password.", e);
        }
    }

    @Override
    public void createUser(String username, String pw, String name,
            String gruppe, String mail, String desc) throws TrxSecurityException {
        if (username == null || "".equals(username)
                || pw == null || "".equals(pw)) {
            throw new TrxSecurityException("Please enter username and password.");
        }
        Attributes attrs = new BasicAttributes();
        Attribute ocls = new BasicAttribute("objectClass");
        ocls.add("inetOrgPerson");
        attrs.put(ocls);
        attrs.put("cn", username);
        attrs.put("sn", "unknown");
        attrs.put("uid", username);
        attrs.put("userPassword", pw);
        if (mail != null && !mail.isEmpty()) {
            attrs.put("mail", mail);
        }
        if (desc != null && !desc.isEmpty()) {
            attrs.put("description", desc);
        }
        // With a must-change policy the new account starts flagged, so its first login returns
        // CHG_PWD.
        if (userMustChngPwdAfterResetPolicyActive()) {
            attrs.put("pwdReset", "TRUE");
        }
        if (gruppe != null && !gruppe.isEmpty()) {
            attrs.put("departmentNumber", gruppe);
        }
        if (name != null && !name.isEmpty()) {
            attrs.put("displayName", name);
        }
        if (managerContext != null) {
            try {
                managerContext.createSubcontext("cn=" + Rdn.escapeValue(username) + ","
                        + ConfigurationHandler.getInstance().getLdapUserDN(), attrs);
                // Runs after the entry exists, since it looks the user up by uid.
                addUserToDefaultGroup(username);
            } catch (NamingException e) {
                LOG.log(Level.WARNING, "Unable to create new user.", e);
                throw new TrxSecurityException("Unable to create new user.", e);
            }
        } else {
            throw new TrxSecurityException("No technical user available.");
        }
    }

    @Override
    public void changeUser(String username, String name, String gruppe,
            String mail, String desc) throws TrxSecurityException {
        try {
            SearchResult userRDN = getUserRDN(username);
            if (userRDN == null) {
                throw new TrxSecurityException("User not found: " + username);
            }
            List<ModificationItem> mods = new ArrayList<>(Arrays.asList(
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("mail", mail)),
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("description", desc))));
            // Group and name as createUser stores them: only when given.
            if (gruppe != null && !gruppe.isEmpty()) {
                mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("departmentNumber", gruppe)));
            }
            if (name != null && !name.isEmpty()) {
                mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("displayName", name)));
            }
            managerContext.modifyAttributes(userRDN.getNameInNamespace(), mods.toArray(new ModificationItem[0]));
        } catch (NamingException e) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.log(Level.WARNING, String.format("Unable to change user %s.", username));
            }
            if (e instanceof InvalidAttributeValueException) {
                throw new PwdChngFailedException(e.getExplanation(), e);
            } else {
                throw new TrxSecurityException(e.getExplanation(), e);
            }
        }
    }

    /**
     * Round-trip check for changeUser: creates a throwaway user, writes one random string to mail
     * and description, reads the entry back, deletes the user and reports whether both values
     * match. Empty name and group leave those fields as created.
     */
    public boolean testChangeUser() throws TrxSecurityException, NamingException {
        String username = "ChgUser";
        createUser(username, "changeme", "ChgUser", "IT", "chguser@mail.example", "You shouldnt see this");

        SearchResult userRDN = getUserRDN(username);

        if (userRDN == null) {
            throw new NamingException("User not found: " + username
                    + "! createUser() failed, it seems.");
        }

        // cn des neuen Users nicht aendern um einfachen Abgleich des rueckgelesenen mit
        // changeUser()-Parametern zu ermoeglichen...

        String rnd1 = Double.toString(Math.random());

        changeUser(username, "", "", rnd1, rnd1);

        // Read before deleteUser, since the entry is gone afterwards.
        Attributes attrs = managerContext.getAttributes(userRDN.getNameInNamespace());

        deleteUser(username);

        String mail = (String) attrs.get("mail").get();
        String desc = (String) attrs.get("description").get();

        if (mail.equals(rnd1) && desc.equals(rnd1)) {
            return true;
        }
        return false;
    }

    @Override
    public void deleteUser(String username) throws TrxSecurityException {
        try {
            // Every login of the user ends, so no session keeps its rights.
            while (isUserRegistered(username)) {
                // Each logoff lowers the count until the one at count 1 unregisters the user and
                // ends the loop.
                logoff(username);
            }
            SearchResult userRDN = getUserRDN(username);
            if (userRDN == null) {
                throw new TrxSecurityException("Unknown user: " + username);
            }
            UserContext ldapContext = new UserContext(userRDN.getNameInNamespace());
            readGroups(ldapContext);
            Set<String> roles = ldapContext.getRoles();
            // Each group gets one REMOVE of exactly this member value; other members stay.
            for (String role : roles) {
                ModificationItem[] mods = new ModificationItem[1];
                Attribute mod0 = new BasicAttribute("member", userRDN.getNameInNamespace());
                mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod0);
                managerContext.modifyAttributes(role, mods);
            }
            managerContext.unbind(userRDN.getNameInNamespace());
        } catch (NamingException e) {
            LOG.log(Level.WARNING, "Unable to delete user.", e);
            throw new TrxSecurityException("Unable to delete user.", e);
        }
    }

    /**
     * Finds the user's entry by uid among inetOrgPerson entries under the user base, with the
     * username passed as a filter argument instead of spliced into the filter. Only the three
     * password-policy attributes are fetched, as login and isPwdChangeRequired read just those. No
     * match throws; with several matches the first is returned.
     */
    private SearchResult getUserRDN(String username)
            throws TrxSecurityException, NamingException {
        NamingEnumeration<SearchResult> ne;
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(new String[]{"pwdAccountLockedTime", "pwdReset", "pwdGraceUseTime"});
        // Filterausdruck mit Parameter
        String filter = "(&(objectClass=inetOrgPerson)(uid={0}))";
        String[] werte = {username};
        ne = managerContext.search(ConfigurationHandler.getInstance().
                getLdapUserDN(), filter, werte, sc);
        if (ne == null || !ne.hasMore()) {
            throw new TrxSecurityException("User not found: " + username);
        }
        return ne.next();
    }

    /**
     * Reads pwdGraceAuthNLimit from the policy entry, named relative to the base entry. Missing
     * attributes yield Integer.MAX_VALUE, so grace counts never reach it and no account is
     * reported locked on that ground.
     */
    private int getGraceAuthNLimit() throws TrxSecurityException {
        try {
            DirContext base = (DirContext) managerContext.lookup(ConfigurationHandler.getInstance().getLdapBaseName());
            Attributes attribs;
            try {
                attribs = base.getAttributes(ConfigurationHandler.getInstance().getLdapPolicy());
            } finally {
                // The looked-up base context is closed whether the read succeeds or fails.
                base.close();
            }
            if (attribs == null) {
                return Integer.MAX_VALUE;
            }
            Attribute attr = attribs.get("pwdGraceAuthNLimit");
            if (attr == null) {
                return Integer.MAX_VALUE;
            }
            return Integer.parseInt((String) (attr.get()));
        } catch (NamingException ex) {
            String msg = "can't get grace time limit";
            LOG.log(Level.WARNING, msg, ex);
            throw new TrxSecurityException(msg, ex);
        }
    }

    /**
     * True only when the policy entry's pwdMustChange value is exactly 'TRUE'; a missing policy
     * entry or attribute means false, other directory errors throw.
     */
    private boolean userMustChngPwdAfterResetPolicyActive() throws TrxSecurityException {
        try {
            Attribute attr = managerContext.getAttribute(ConfigurationHandler.getInstance().getLdapPolicy() + "," + ConfigurationHandler.getInstance().getLdapBaseName(), "pwdMustChange");
            if (attr == null) {
                return false;
            }
            return ((String) (attr.get())).equals("TRUE");
        } catch (NameNotFoundException ex) {
            return false;
        } catch (NamingException ex) {
            String msg = "pwdMustChange";
            LOG.log(Level.WARNING, msg, ex);
            throw new TrxSecurityException(msg, ex);
        }
    }
}
