/*
 * Request-scoped JSF bean that runs login, password change and logout against the
 * SecurityController singleton. It uses the name and passwords held in the injected user bean and
 * records the outcome there. Each action returns a navigation outcome or null; null keeps the
 * current view, and a faces message explains the failure.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.security.LogonResult;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.security.TrxSecurityException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;

/**
 * Handle user login in jsf-context
 *
 */
@ManagedBean(name = "login")
@RequestScoped
public class LoginBean {
	/**
	 * Shared user bean whose flags (authenticated, not admin, not session admin) other beans read
	 * after login.
	 */
	@ManagedProperty("#{user}")
	private User userBean;
	private Logger logger = Logger.getLogger(LoginBean.class.getName());

	public User getUserBean() {
		return userBean;
	}

	public void setUserBean(User userBean) {
		this.userBean = userBean;
	}

	/**
	 * @return view to show
	 */
	public String doLogin() {

		try {

			LogonResult res = SecurityController.getInstance().login(userBean.getName(),
					userBean.getPassword());
			// On success the two admin flags are stored negated, so getNotAdmin() returning true
			// means the user lacks admin rights.
			if (res == LogonResult.SUCCESS) {
				userBean.setAuthenticated(true);
				userBean.setNotAdmin(!SecurityController.getInstance().isUserAdmin(userBean.getName()));
				userBean.setNotSessionAdmin(!SecurityController.getInstance().isUserSessionAdmin(userBean.getName()));
				return "configtm?faces-redirect=true";
			} else {
				userBean.setAuthenticated(true);
				userBean.setPasswordExpired(true);
				return "changepwd?faces-redirect=false";
			}
		} catch (TrxSecurityException e) {
			logger.log(Level.WARNING, "Login is not successful.", e);
			JsfUtility.addFacesMessage(null, "err_login");
			return null;
		}
	}

	/**
	 * @return view to show
	 */
	public  String changePwd() {
		try {
			// The service receives the old password plus the new one twice. Any rejection surfaces
			// as TrxSecurityException, and its message is passed into err_pwd_change_failed.
			SecurityController.getInstance().chngPassword(userBean.getName(),
					userBean.getPassword(), userBean.getNewPassword(), userBean.getRepeatPassword());
			return "configtm?faces-redirect=true";
		} catch (TrxSecurityException e) {
			logger.log(Level.WARNING, "change password failed", e);
			JsfUtility.addFacesMessage(null, "err_pwd_change_failed", e.getMessage());
			return null;
		}
	}

	/**
	 * log out user, then redirect to login
	 */
	public void doLogout() {
		SecurityController.getInstance().logoff (userBean.getName());
		userBean.setAuthenticated(false);
		// Navigation is triggered directly through the navigation handler because this action
		// returns void.
		FacesContext context = FacesContext.getCurrentInstance();
		context.getApplication().getNavigationHandler()
				.handleNavigation(context, null, "/login.xhtml?faces-redirect=true");
	}
}
