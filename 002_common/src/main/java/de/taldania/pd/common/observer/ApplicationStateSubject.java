/*
 * Keeps a concurrent set of observers and forwards each state change to all of them through
 * notifyAll; observers can be added or removed while notifications are in progress.
 */
package de.taldania.pd.common.observer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationStateSubject {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationStateSubject.class);

    /**
     * A set backed by ConcurrentHashMap drops duplicate registrations and lets notifyAll iterate
     * without ConcurrentModificationException while other threads register or deregister; such
     * changes may or may not be seen by a notification already running.
     */
    private Set<ApplicationObserver> applicationStateObservers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ApplicationStateSubject(List<ApplicationObserver> applicationStateObservers) {
        this.applicationStateObservers.addAll(applicationStateObservers);
    }

    /**
     * Observers are called on the caller's thread in no fixed order, and an exception from one of
     * them stops the rest from being notified.
     */
    protected void notifyAll(String id, ProcedureState procedureState, String detail) {
        LOGGER.trace("NotifyAll: Msg = {} State = {} Caller {}", detail, procedureState, this);
        for (ApplicationObserver applicationStateObserver : applicationStateObservers) {
            applicationStateObserver.notify(id, procedureState, detail);
        }
    }

    public void registerObserver(ApplicationObserver observer) {
        applicationStateObservers.add(observer);
    }

    public void registerAllObservers(Collection<ApplicationObserver> observers) {
        applicationStateObservers.addAll(observers);
    }

    public void deregisterAllObservers(Collection<ApplicationObserver> observers) {
        applicationStateObservers.removeAll(observers);
    }

    public boolean deregisterObserver(ApplicationObserver observer) {
        return applicationStateObservers.remove(observer);
    }

    public Collection<ApplicationObserver> getUnmodifiableObservers() {
        return Collections.unmodifiableCollection(applicationStateObservers);
    }
}
