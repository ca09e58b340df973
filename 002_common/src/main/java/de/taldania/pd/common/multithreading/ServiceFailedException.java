/*
 * Unchecked exception that wraps the cause of a failed service under a fixed message and keeps
 * that service's id for callers.
 */
package de.taldania.pd.common.multithreading;

public class ServiceFailedException extends RuntimeException{

    private static final long serialVersionUID = 3274172289300660675L;
    private final String serviceId;

    public ServiceFailedException(String serviceId, Throwable cause) {
        super("Service failed due to uncaught exception", cause);
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
