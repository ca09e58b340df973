/*
 * Unchecked exception whose message puts a fixed prefix before the key that could not be found;
 * the second constructor also keeps the underlying cause.
 */
package de.taldania.pd.common.configuration;

public class ConfigurationParameterNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationParameterNotFoundException(String key) {
        super("Configuration parameter not found: " + key);
    }

    public ConfigurationParameterNotFoundException(String key, Throwable cause) {
        super("Configuration parameter not found: " + key, cause);
    }
}
