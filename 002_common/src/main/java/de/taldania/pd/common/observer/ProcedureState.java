/*
 * States that an observer can be told about through notify.
 */
package de.taldania.pd.common.observer;

public enum ProcedureState {
    STARTING,
    RUNNING,
    WARN,
    FAIL,
    SUCCESS,
    DONE,
    UNDEFINED,
    PENDING,
    VALIDATING
}
