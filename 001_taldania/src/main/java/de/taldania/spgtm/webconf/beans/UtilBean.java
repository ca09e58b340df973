/*
 * An application-wide bean created eagerly at startup. Its post-construct step adds
 * AuthenticationPhaseListener to the default JSF lifecycle and names TRXExceptionHandlerFactory as
 * the exception handler factory. It also sets German as the default locale and English as the
 * supported one. Pages can also call startsWith through the bean name util.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.webconf.faces.AuthenticationPhaseListener;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.faces.FactoryFinder;
import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;

@ManagedBean(name="util", eager=true)
@ApplicationScoped
public class UtilBean {

    public UtilBean() {}
    
    public boolean startsWith(final String text, final String prefix) {
        // A null text gives false instead of a NullPointerException.
        if (text == null) {
            return false;
        }
        return text.startsWith(prefix);
    }
    
    @PostConstruct
    private void initialize() {
    	final LifecycleFactory factory = (LifecycleFactory) FactoryFinder.getFactory("javax.faces.lifecycle.LifecycleFactory");
        final Lifecycle lifecycle = factory.getLifecycle("DEFAULT");
        lifecycle.addPhaseListener(new AuthenticationPhaseListener());
        FactoryFinder.setFactory("javax.faces.context.ExceptionHandlerFactory", "de.taldania.spgtm.webconf.faces.TRXExceptionHandlerFactory");
        final FacesContext fc = FacesContext.getCurrentInstance();
        fc.getApplication().setDefaultLocale(Locale.GERMAN);
        fc.getApplication().setSupportedLocales(Arrays.asList(Locale.ENGLISH));
    }
}
