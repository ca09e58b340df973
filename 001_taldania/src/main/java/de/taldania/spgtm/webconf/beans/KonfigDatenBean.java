/*
 * Request-scoped JSF bean behind the configuration form. When created, it takes a clone of the
 * configuration held by ConfigurationHandler, and every getter/setter pair reads or writes that
 * clone. Nothing reaches the handler's configuration until doSave checks that exactly one database
 * connection style is filled in and passes the clone to activate. isAuthDisable combines the
 * edited auth method with the injected login bean's user to decide whether the auth fields are
 * locked. isRestart reports the handler's restart flag. Because the bean is request scoped, each
 * request starts from a new clone taken from the handler.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.admin.ConfigData;
import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.admin.DBType;
import de.taldania.spgtm.security.SecurityController;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.RequestScoped;

/**
 * Konfiguration
 * 
 */
@ManagedBean(name = "admin")
@RequestScoped
public class KonfigDatenBean {
	/**
	 * Injected from the request's login bean. isAuthDisable dereferences it, so it must be set
	 * before that getter is evaluated.
	 */
	@ManagedProperty("#{login}")
	private LoginBean loginBean;
	/**
	 * Set once per bean instance. The setters below change only this object until doSave passes it
	 * to activate.
	 */
	private ConfigData configData = ConfigurationHandler.getInstance().getConfigData().clone();

	/**
	 * Saves the form and always returns "#", so the same view is shown again. The outcome is
	 * reported only through a faces message keyed msg_config_save, msg_config_db_choice or
	 * err_msg_config2.
	 */
	public String doSave() {
		try {

			// The ^ demands exactly one of two database setups: either the LDAP host, LDAP port
			// and context are all non-null and non-empty, or the server is non-empty with a port
			// above zero. Example: server "db1" with port 50000 and no LDAP host passes. Filling
			// in both the LDAP triple and that server makes both sides true, so the XOR is false
			// and the choice message is shown instead.
			if	((((getDbldap1() != null && getDbldapPort1() != null && getDbldapCtx() != null)
					&& (!"".equals(getDbldap1()) && (!"".equals(getDbldapPort1())) && (!"".equals(getDbldapCtx())))) ^
					((getDbserver() != null && !"".equals(getDbserver()) && getDbport() > 0)))) {
				// Only here do the edits reach the handler's configuration. An exception from
				// activate lands in the catch below and is shown as err_msg_config2.
				ConfigurationHandler.getInstance().getConfigData().activate(configData);
				JsfUtility.addFacesMessage(null, "msg_config_save");
			} else {
				JsfUtility.addFacesMessage(null, "msg_config_db_choice");
			}
		} catch (Exception e) {
			// Any failure, including a runtime exception from the checks above, is logged at
			// WARNING and turned into a user message instead of being propagated to JSF.
			Logger.getLogger(KonfigDatenBean.class.getName()).log(Level.WARNING, "Exception write properties", e);
			JsfUtility.addFacesMessage(null, "err_msg_config2");
		}

		return "#";
	}

	/**
	 * Returns true, making the auth settings read-only, when the edited method is anything but
	 * LDAP or the logged-in user is flagged not admin. For an admin with LDAP selected it returns
	 * false.
	 */
	public boolean isAuthDisable() {
		return configData.getAuthMethod() != SecurityController.AuthMethod.LDAP
				|| loginBean.getUserBean().getNotAdmin();
	}

	/**
	 * Reflects the handler's flag, not this bean's unsaved edits.
	 */
	public boolean isRestart() {
		return ConfigurationHandler.getInstance().isRestartRequired();
	}

	public void setLoginBean(LoginBean loginBean) {
		this.loginBean = loginBean;
	}

	public LoginBean getLoginBean() {
		return loginBean;
	}

	public int getTerminalPort() {
		return configData.getTerminalPort();
	}

	public void setTerminalPort (int terminalPort) {
		configData.setTerminalPort (terminalPort);
	}

	public DBType getDbtype() {
		return configData.getDbType();
	}

	public void setDbtype(DBType dbtype) {
		configData.setDbType (dbtype);
	}

	public String getDbserver() {
		return configData.getDbServer();
	}

	public void setDbserver(String dbserver) {
		configData.setDbServer (dbserver);
	}

	public int getDbport() {
		return configData.getDbport();
	}

	public void setDbport(int dbport) {
		configData.setDbport (dbport);
	}

	public String getDbname() {
		return configData.getDbName();
	}

	public void setDbname(String dbname) {
		configData.setDbName(dbname);
	}

	public String getDbuser() {
		return configData.getDbuser();
	}

	public void setDbuser(String dbuser) {
		configData.setDbuser (dbuser);
	}

	public String getDbpwd() {
		return configData.getDbpwd();
	}

	public void setDbpwd(String dbpwd) {
		configData.setDbpwd (dbpwd);
	}

	public String getTmServerName() {
		return configData.getTmServerName();
	}

	public void setTmServerName(String tmServerName) {
		configData.setTmServerName (tmServerName);
	}

	public String getMfsDir() {
		return configData.getMfsPath();
	}

	public void setMfsDir(String mfsDir) {
		configData.setMfsPath(mfsDir);
	}

	public String getTrxLogDir() {
		return configData.getTrxLogDir();
	}

	public void setTrxLogDir(String trxLogDir) {
		configData.setTrxLogDir (trxLogDir);
	}

	public int getSessionTimeout() {
		return configData.getSessionTimeout();
	}

	public void setSessionTimeout(int sessionTimeout) {
		configData.setSessionTimeout (sessionTimeout);
	}

	public String getStartTrx() {
		return configData.getStartTrx();
	}

	public void setStartTrx(String startTrx) {
		configData.setStartTrx(startTrx);
	}

	public int getFreeIPPosition() {
		return configData.getFreeIPPosition();
	}

	public void setFreeIPPosition(int freeIPPosition) {
		configData.setFreeIPPosition(freeIPPosition);
	}

	public int getMaxMps() {
		return configData.getMaxMps();
	}

	public void setMaxMps(int maxMps) {
		configData.setMaxMps(maxMps);
	}

	public SecurityController.AuthMethod getAuthMethod() {
		return configData.getAuthMethod();
	}

	public void setAuthMethod(SecurityController.AuthMethod authMethod) {
		configData.setAuthMethod(authMethod);
	}

	public String getLdapServer() {
		return configData.getLdapServer();
	}

	public void setLdapServer(String ldapServer) {
		configData.setLdapServer(ldapServer);
	}

	/**
	 * Reads the same value as getLdapBasename. Neither has a setter here, so the base name cannot
	 * be changed through this bean.
	 */
	public String getLdapBaseName() {
		return configData.getLdapBasename();
	}

	public int getLdapPort() {
		return configData.getLdapPort();
	}

	public void setLdapPort(int ldapPort) {
		configData.setLdapPort(ldapPort);
	}

	public String getLdapBasename() {
		return configData.getLdapBasename();
	}

	public String getLdapUserAttribute() {
		return configData.getLdapUserAttribute();
	}

	public void setLdapUserAttribute(String ldapUserAttribute) {
		configData.setLdapUserAttribute(ldapUserAttribute);
	}

	public String getLdapTechnicalUser() {
		return configData.getLdapTechnicalUser();
	}

	public void setLdapTechnicalUser(String ldapTechnicalUser) {
		configData.setLdapTechnicalUser(ldapTechnicalUser);
	}

	public String getLdapTechnicalPwd() {
		return configData.getLdapTechnicalPwd();
	}

	public void setLdapTechnicalPwd(String ldapTechnicalPwd) {
		configData.setLdapTechnicalPwd(ldapTechnicalPwd);
	}

	public String getLdapDnGroup() {
		return configData.getLdapDnGroup();
	}

	public void setLdapDnGroup(String ldapDnGroup) {
		configData.setLdapDnGroup(ldapDnGroup);
	}

	public String getLdapDnTrx() {
		return configData.getLdapDnTrx();
	}

	public void setLdapDnTrx(String ldapDnTrx) {
		configData.setLdapDnTrx(ldapDnTrx);
	}

	public String getLdapDnIms() {
		return configData.getLdapDnIms();
	}

	public void setLdapDnIms(String ldapDnIms) {
		configData.setLdapDnIms(ldapDnIms);
	}

	public String getLdapPolicy() {
		return configData.getLdapPolicy();
	}

	public void setLdapPolicy(String policy) {
		configData.setLdapPolicy(policy);
	}

	public int getLdapCheckUserGroupsInterval() {
		return configData.getLdapCheckUserGroupsInterval();
	}

	public void setLdapCheckUserGroupsInterval(int ldapCheckUserGroupsInterval) {
		configData.setLdapCheckUserGroupsInterval (ldapCheckUserGroupsInterval);
	}

	public int getLdapCheckTrxGroupsInterval() {
		return configData.getLdapCheckTrxGroupsInterval();
	}

	public void setLdapCheckTrxGroupsInterval(int ldapCheckTrxGroupsInterval) {
		configData.setLdapCheckTrxGroupsInterval (ldapCheckTrxGroupsInterval);
	}

	public String getDbschema() {
		return configData.getDbSchema();
	}

	public void setDbschema(String dbSchema) {
		configData.setDbSchema (dbSchema);
	}

	public String getDb2PackageSet() {
		return configData.getDb2PackageSet();
	}

	public void setDb2PackageSet(String db2PackageSet) {
		configData.setDb2PackageSet(db2PackageSet);
	}

	public int getImsConnectPort() {
		return configData.getImsConnectPort();
	}

	public void setImsConnectPort(int port) {
		configData.setImsConnectPort(port);
	}

	public boolean getImsLogEnabled() {
		return configData.isImsLogEnabled();
	}

	public void setImsLogEnabled(boolean imsLogEnabled) {
		configData.setImsLogEnabled(imsLogEnabled);
	}

	/**
	 * The database LDAP values are kept as strings, ports included, which is why doSave tests them
	 * against null and the empty string rather than against zero.
	 */
	public String getDbldap1() {
		return configData.getDbLdap1();
	}

	public String getDbldap2() {
		return configData.getDbLdap2();
	}

	public String getDbldapPort1() {
		return configData.getDbLdapPort1();
	}

	public String getDbldapPort2() {
		return configData.getDbLdapPort2();
	}

	public void setDbldap1(String ldap) {
		configData.setDbLdap1(ldap);
	}

	public void setDbldap2(String ldap) {
		configData.setDbLdap2(ldap);
	}

	public void setDbldapPort1(String ldapPort) {
		configData.setDbLdapPort1(ldapPort);
	}

	public void setDbldapPort2(String ldapPort) {
		configData.setDbLdapPort2(ldapPort);
	}

	public void setDbldapCtx(String ctx) {
		configData.setDbLdapCtx(ctx);
	}

	public String getDbldapCtx() {
		return configData.getDbLdapCtx();
	}
}
