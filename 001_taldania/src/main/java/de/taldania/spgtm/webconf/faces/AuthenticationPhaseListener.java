/*
 * Guards every page except a short list of login and error pages. After the restore-view phase it
 * evaluates the user bean. When there is none, or it is not authenticated, it navigates to
 * /login.xhtml, jumps straight to rendering and logs a warning with the user name or <unknown>.
 */
package de.taldania.spgtm.webconf.faces;

import de.taldania.spgtm.webconf.beans.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class AuthenticationPhaseListener implements PhaseListener {
	private static final long serialVersionUID = -8117164492971948547L;
	/**
	 * These are matched against the end of the servlet path, so both /login.jsf and /sub/login.jsf
	 * skip the check.
	 */
	private static final String[] IGNORELIST = {"/error.jsf", "/login.jsf", "/403.jsf", "/404.jsf"};
	private Logger logger;

	private Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(AuthenticationPhaseListener.class.getName());
		}
		return logger;
	}

	/**
	 * Leitet nicht authentifizierte Benutzer auf die Login-Seite um.
	 * @param phaseEvent
	 */
	@Override
	public void afterPhase(PhaseEvent phaseEvent) {
		if (!ignorePage()){
			final FacesContext context = FacesContext.getCurrentInstance();
			final Application app = context.getApplication();
			final User user = app.evaluateExpressionGet(context, "#{user}", User.class);
			if (user == null || !user.isAuthenticated()) {
				context.getApplication().getNavigationHandler().handleNavigation(context, null, "/login.xhtml");
				// renderResponse skips the remaining phases, so the request goes straight to
				// rendering the view chosen by the navigation above.
				context.renderResponse();
				getLogger().log(Level.WARNING, "User '" + ((user == null) ? "<unknown>" : (user.getName() == null ? "<unknown>" : user.getName())) + "' not authenticated!");
			}
		}        
	}

	@Override
	public void beforePhase(PhaseEvent phaseEvent) {
	}

	/**
	 * @return PhaseId
	 */
	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RESTORE_VIEW;
	}
	
    /**
     * Prüft ob das Login bzw. die Authentifizierung ignoriert wird.
     * @return True wenn die Seite ignoriert wird sonst False 
     */
    private boolean ignorePage() {
    	String found = null;
        // For example, /faces/404.jsf ends with /404.jsf and is ignored, while /pages/index.jsf
        // matches no entry and is checked.
        final String path = FacesContext.getCurrentInstance().getExternalContext().getRequestServletPath();
        for (String allowedPage : IGNORELIST) {
            if (path.endsWith(allowedPage)) {
                found = allowedPage;
                break;
            }
        }
        return found != null;
    }

}
