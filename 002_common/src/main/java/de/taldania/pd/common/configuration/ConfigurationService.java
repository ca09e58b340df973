/*
 * Declares the operations common to the configuration services: writing and reading values by full
 * key, listing key successors, dumping, and building narrowed views. A view can be narrowed by key
 * prefix, by category, by group, or by both.
 */
package de.taldania.pd.common.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Key/value configuration with dot-separated keys. Reads of a missing key throw
 * {@link ConfigurationParameterNotFoundException}.
 */
public interface ConfigurationService {

    /**
     * The tests show that the view reads and writes through to this service, using keys relative
     * to the prefix.
     */
    ConfigurationService getConfigurationAt(String keyPrefix);

    void setProperty(String key, Object value);

    void setProperty(String key, Object value, String description);

    void setConfigProperty(ConfigProperty configProperty);

    boolean exist(String key);

    Integer getInt(String key);

    String getString(String key);

    boolean getBoolean(String key);

    String dump();

    List<String> getStrings(String key);

    /**
     * Gives the segment right after key for each stored key under it; over db.pool.size and
     * db.url, "db" gives {pool, url}.
     */
    Set<String> getKeySuccessors(String key);

    boolean isEmpty();

    void clearProperty(String key);

    ConfigProperty getConfigProperty(String key);

    ConfigurationService getConfigurationByCategory(String category);

    ConfigurationService getConfigurationByGroup(String group);

    ConfigurationService getConfigurationByCategoryAndGroup(String category, String group);

    Collection<ConfigProperty> getConfigPropertiesByCategory(String category);

    Collection<ConfigProperty> getConfigPropertiesByGroup(String group);

    Collection<ConfigProperty> getConfigPropertiesByCategoryAndGroup(String category, String group);

    Collection<ConfigProperty> getConfigProperties();
}
