/*
 * Starts a slapd directory and the test server, points ConfigData at the directory and
 * reinitializes SecurityController for LDAP, then drives terminal logons, IMS Connect requests,
 * web admin logins and SecurityController calls against the users and groups of that directory;
 * afterwards it switches back to ANONYMOUS and stops the directory.
 */
package de.taldania.spgtm.security;

import static de.taldania.spgtm.server.connect.ImsConnectClient.reply;
import static de.taldania.spgtm.server.connect.ImsConnectClient.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.admin.ConfigData;
import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.connect.ImsConnectClient;
import de.taldania.spgtm.server.terminal.Tn3270Client;
import de.taldania.spgtm.webconf.WebClient;

import java.net.Socket;
import java.net.http.HttpRequest;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AuthMethod=LDAP against slapd: the server started behind the licence check switches to the
 * directory of LdapServer with the LDAP settings that ConfigData reads.
 */
class LdapSecurityTest {

    /**
     * One directory instance serves the whole class: started before all tests and stopped after
     * them.
     */
    private static final LdapServer LDAP = new LdapServer();

    @BeforeAll
    static void ldap() throws Exception {
        LDAP.start();
        // The directory runs before the server starts, and every LDAP setting must be in
        // ConfigData before initialize switches the authentication method.
        TestServer.start();
        ConfigData settings = ConfigurationHandler.getInstance().getConfigData();
        settings.setLdapServer("localhost");
        settings.setLdapPort(LdapServer.PORT);
        settings.setLdapBasename("dc=taldania,dc=test");
        settings.setLdapUserAttribute("ou=users");
        settings.setLdapTechnicalUser("cn=admin");
        settings.setLdapTechnicalPwd("secret");
        settings.setLdapCheckUserGroupsInterval(-1);
        settings.setLdapCheckTrxGroupsInterval(-1);
        settings.setLdapDnGroup("ou=groups");
        settings.setLdapDnTrx("ou=transactions");
        settings.setLdapDnIms("ou=commands");
        settings.setLdapDefaultGroup("cn=Users");
        settings.setLdapPolicy("cn=default,ou=policies");
        settings.setAuthMethod(SecurityController.AuthMethod.LDAP);
        SecurityController.getInstance().initialize();
    }

    @AfterAll
    static void anonymous() throws Exception {
        // Resetting the method and reinitializing before the directory stops leaves later test
        // classes on anonymous logon.
        ConfigurationHandler.getInstance().getConfigData().setAuthMethod(SecurityController.AuthMethod.ANONYMOUS);
        SecurityController.getInstance().initialize();
        LDAP.stop();
    }

    private static Tn3270Client terminal(String lu) throws Exception {
        return Tn3270Client.connect(TestServer.TERMINAL_PORT, lu);
    }

    @Test
    void terminalLogonChecksThePassword() throws Exception {
        try (Tn3270Client terminal = terminal("TESTLD01")) {
            // A wrong password keeps the terminal on the login screen with invalid credentials
            // shown.
            String refused = terminal.logon("user1", "wrong");
            assertTrue(refused.contains("TRX Engine - Login") && refused.contains("invalid credentials"), refused);
        }
        try (Tn3270Client terminal = terminal("TESTLD02")) {
            // Each attempt uses its own LU name, so the refused session does not affect the next
            // one.
            assertTrue(terminal.logon("user1", "user1pw").contains("User:    user1"));
        }
    }

    @Test
    void userWhosePasswordWasResetChangesItAtLogon() throws Exception {
        try (Tn3270Client terminal = terminal("TESTLD03")) {
            // An account whose password was reset gets the change prompt instead of the start
            // screen.
            String change = terminal.logon("newuser", "initpw");
            assertTrue(change.contains("please change password"), change);
            // The keystrokes fill the new password and its repeat, then erase and retype the next
            // two fields with the user name and the old password before Enter.
            String start = terminal.type("changed1").tab().type("changed1").tab()
                    .eraseField().type("newuser").tab().eraseField().type("initpw").enter();
            assertTrue(start.contains("Password successfully changed.") && start.contains("User:    newuser"), start);
        }
        try (Tn3270Client terminal = terminal("TESTLD04")) {
            // A new connection with the changed password must reach the start screen directly.
            assertTrue(terminal.logon("newuser", "changed1").contains("User:    newuser"));
        }
    }

    @Test
    void transactionsAndCommandsRunOnlyForTheUsersGroups() throws Exception {
        try (Tn3270Client terminal = terminal("TESTLD05")) {
            terminal.logon("user1", "user1pw");
            // The same user may run /DIS STAT and SAMPLE but is refused /KILL and SAMPONE; clear
            // resets the screen between commands.
            assertTrue(terminal.command("/DIS STAT").contains("SessCount:"));
            terminal.clear();
            assertTrue(terminal.command("/KILL TESTLD99").contains("isn't authorized to execute /KILL TESTLD99"));
            terminal.clear();
            assertTrue(terminal.command("SAMPONE").contains("isn't authorized to execute SAMPONE"));
            terminal.clear();
            assertTrue(terminal.command("SAMPLE").contains("ANSWER:           HELLO "));
        }
        // Over IMS Connect each request carries its own credentials; a reply starting with 0:
        // holds the answer, and 1:*REQSTS* marks a refusal both for a missing right and for a
        // wrong password.
        try (Socket socket = TestServer.connect(ImsConnectClient.PORT)) {
            send(socket, "user1", "user1pw", "SAMPLE", "LDAP");
            assertEquals("0:SAMPLE  HELLO LDAP", reply(socket));
            send(socket, "user1", "user1pw", "SAMPONE", "LDAP");
            assertEquals("1:*REQSTS*", reply(socket));
            send(socket, "user1", "wrong", "SAMPLE", "LDAP");
            assertEquals("1:*REQSTS*", reply(socket));
            // admin1 may run SAMPONE where user1 may not.
            send(socket, "admin1", "admin1pw", "SAMPONE", "LDAP");
            assertEquals("0:SAMPONE HELLO LDAP", reply(socket));
        }
    }

    @Test
    void adminAndSessionAdminRights() throws Exception {
        WebClient admin = new WebClient(8080);
        assertTrue(admin.login("admin1", "admin1pw").contains("<title>Configuration</title>"));
        assertFalse(admin.form("actions").isEmpty());
        // The Save button is enabled for admin1 but rendered disabled for user1.
        assertTrue(admin.get("/TMAdmin/configtm.jsf").matches("(?s).*id=\"config:save\"[^>]*value=\"Save\" />.*"));
        WebClient user = new WebClient(8080);
        assertTrue(user.login("user1", "user1pw").matches("(?s).*id=\"config:save\"[^>]*disabled=\"disabled\".*"));
        assertTrue(user.login("user1", "wrong").contains("Login failed"));

        // Header name-value pairs; indices 7 and 9 hold the user and password that the following
        // requests swap.
        String[] kill = {"server", "TMHEIRLOOM", "pid", "1", "msgid", "99999", "user", "admin1", "pwd", "admin1pw"};
        // admin1 and sess1 both get 404, while user1 gets 403.
        assertEquals(404, user.request(user.to("/killMPS").headers(kill).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        kill[7] = "sess1";
        kill[9] = "sess1pw";
        assertEquals(404, user.request(user.to("/killMPS").headers(kill).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        kill[7] = "user1";
        kill[9] = "user1pw";
        assertEquals(403, user.request(user.to("/killMPS").headers(kill).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
    }

    @Test
    void webLoginLeadsToThePasswordChange() throws Exception {
        WebClient web = new WebClient(8080);
        // A web login with an initial password lands on the change page, and submitting the new
        // and repeated password leads on to Configuration.
        String change = web.login("webuser", "initpw");
        assertTrue(change.contains("<title>Change password</title>"), change);
        String config = web.submit("/TMAdmin/changepwd.jsf", "changepwd", "changepwd:newPassword", "changed2",
                "changepwd:repeatPassword", "changed2", "changepwd:submit", "Change password");
        assertTrue(config.contains("<title>Configuration</title>"), config);
        // A fresh client shows the new password is stored, not just held in the session.
        assertTrue(new WebClient(8080).login("webuser", "changed2").contains("<title>Configuration</title>"));
    }

    /**
     * Reads an entry straight from the directory as its admin, apart from SecurityController, so
     * the test sees what changeUser wrote; the context is closed even when the lookup fails.
     */
    private static Attributes entry(String dn) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + LdapServer.PORT);
        env.put(Context.SECURITY_PRINCIPAL, "cn=admin,dc=taldania,dc=test");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        InitialDirContext ctx = new InitialDirContext(env);
        try {
            return ctx.getAttributes(dn);
        } finally {
            ctx.close();
        }
    }

    @Test
    void userManagementCreatesChangesResetsAndDeletesUsers() throws Exception {
        SecurityController security = SecurityController.getInstance();
        security.createUser("created1", "created1pw", "Created One", "IT", "c1@mail.example", "first");
        // A new user must change the password at first login and belongs to the default group that
        // grants SAMPLE.
        assertEquals(LogonResult.CHG_PWD, security.login("created1", "created1pw"), "policy asks for a change");
        assertTrue(security.checkGroup("created1", "SAMPLE"), "member of the default group");
        security.logoff("created1");

        // changeUser replaces mail and description, which are then read back from the directory
        // entry.
        security.changeUser("created1", "c1@other.example", "second");
        Attributes changed = entry("cn=created1,ou=users,dc=taldania,dc=test");
        assertEquals("c1@other.example", changed.get("mail").get());
        assertEquals("second", changed.get("description").get());

        // After the reset, chngPassword gives user1 its original password again, which the other
        // tests log on with.
        security.resetPassword("user1", "reset1pw");
        assertEquals(LogonResult.CHG_PWD, security.login("user1", "reset1pw"));
        security.chngPassword("user1", "reset1pw", "user1pw", "user1pw");
        security.logoff("user1");
        assertEquals(LogonResult.SUCCESS, security.login("user1", "user1pw"));
        security.logoff("user1");

        // Two open logins for created1 must both end when the user is deleted.
        security.login("created1", "created1pw");
        security.login("created1", "created1pw");
        security.deleteUser("created1");
        assertFalse(security.isUserRegistered("created1"), "every login of a deleted user ends");
        // Logging on afterwards fails with User not found.
        TrxSecurityException gone = assertThrows(TrxSecurityException.class, () -> security.login("created1", "created1pw"));
        assertTrue(gone.getMessage().contains("User not found"), gone.getMessage());
    }
}
