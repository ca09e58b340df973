package de.taldania.pd.common.observer;

public interface ApplicationObserver {
    /**
     * Receives each state change broadcast by ApplicationStateSubject.notifyAll.
     */
    public void notify(String msg, ProcedureState procedureState, String caller);
}
