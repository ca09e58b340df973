/*
 * Session-scoped JSF bean named user that keeps the logon name, the entered passwords and the
 * rights flags of one web admin session; every property is a plain field behind a getter and
 * setter, so any check on these values happens in the code that calls them.
 */
package de.taldania.spgtm.webconf.beans;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;

/**
 * The user logged on to the web admin in this session.
 */
@ManagedBean(name = "user")
@SessionScoped
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String password;
	/**
	 * Filled from the password change form together with repeatPassword; this bean itself never
	 * compares the two.
	 */
	private String newPassword;
	private String repeatPassword;
	/**
	 * A new session starts unauthenticated until setAuthenticated(true) is called.
	 */
	private boolean authenticated = false;
	/**
	 * Negated flags: like every boolean field here they start false until a setter changes them.
	 */
	private boolean notAdmin;
	private boolean notSessionAdmin;
	private boolean passwordExpired;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getRepeatPassword() {
		return repeatPassword;
	}

	public void setRepeatPassword(String repeatPassword) {
		this.repeatPassword = repeatPassword;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean getNotAdmin() {
		return notAdmin;
	}

	public void setNotAdmin(boolean notAdmin) {
		this.notAdmin = notAdmin;
	}

	public boolean getNotSessionAdmin() {
		return notSessionAdmin;
	}

	public void setNotSessionAdmin(boolean notSessionAdmin) {
		this.notSessionAdmin = notSessionAdmin;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}
}
