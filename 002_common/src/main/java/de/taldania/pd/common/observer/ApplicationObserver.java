/*
 * Callback that receives an id, a procedure state and a detail text.
 */
package de.taldania.pd.common.observer;

public interface ApplicationObserver {
    public void notify(String id, ProcedureState procedureState, String detail);
}
