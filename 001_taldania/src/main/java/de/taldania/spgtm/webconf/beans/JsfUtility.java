package de.taldania.spgtm.webconf.beans;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.application.ProjectStage;
import javax.faces.context.FacesContext;

/**
 * JSF Utilities
 */
public final class JsfUtility {

    private JsfUtility() {
    }

    /**
     * Outside a JSF request there is no FacesContext, so Development is assumed.
     */
    public static ProjectStage getProjectStage() {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc != null) {
            return fc.getApplication().getProjectStage();
        } else {
            return ProjectStage.Development;
        }
    }

    /**
     * Returns the message with the given key from the message resources.
     *
     * @param key The key of the requested message.
     * @return The String object of the requested message.
     */
    public static String getMessageResource(String key) {
        String text = null;

        // get resource bundle
        ResourceBundle lBundle = FacesContext.getCurrentInstance().getApplication().getResourceBundle(FacesContext.getCurrentInstance(), "msg");
        try {
            text = lBundle.getString(key);
        } catch (MissingResourceException e)
        {
            // A missing key yields visible placeholder text instead of an exception.
            text = "?? Eintrag " + key + " nicht gefunden ??";
        }
        return text;
    }

    /**
     * Returns an error message from the application message resources.
     *
     * @param keySummary Message key of the summary text.
     * @param params Currently not used.
     * @return The JSF error message.
     */
    public static FacesMessage getFacesMessage(String keySummary, Object... params) {
        // Always an error severity with no detail text. The params are ignored.
        String msg = getMessageResource(keySummary);
        return new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null);
    }

    /**
     * Adds a new faces message.
     *
     * @param clientId For client Id for the message.
     * @param keySummary Message key of the summary text.
     * @param params Currently not used.
     */
    public static void addFacesMessage(String clientId, String keySummary, Object... params) {
        FacesContext.getCurrentInstance().addMessage(clientId, getFacesMessage(keySummary, params));
    }

    /**
     * Evaluates an EL expression such as "#{login}" and returns the bean it resolves to, typed as
     * clazz.
     */
    public static <T> T getBean(String expr, Class<? extends T> clazz) {
        FacesContext context = FacesContext.getCurrentInstance();
        Application app = context.getApplication();
        return app.evaluateExpressionGet(context, expr, clazz);
    }
}
