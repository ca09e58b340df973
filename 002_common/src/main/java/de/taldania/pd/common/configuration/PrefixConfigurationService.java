/*
 * Presents another ConfigurationService under a dotted key prefix: each key-based call joins the
 * prefix and the key with a dot and forwards to the parent, so the view stores nothing of its own.
 * Nested views from getConfigurationAt join the prefixes and point straight at the same parent
 * rather than at this view, so a lookup is always one hop. dump and isEmpty are not key-based and
 * forward unchanged, so they describe the whole parent, not just the prefixed part. Category,
 * group and full-listing queries throw UnsupportedOperationException.
 */
package de.taldania.pd.common.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class PrefixConfigurationService implements ConfigurationService {

    private final String keyPrefix;
    private final ConfigurationService parentService;

    public PrefixConfigurationService(String keyPrefix, ConfigurationService parentService) {
        this.keyPrefix = keyPrefix;
        this.parentService = parentService;
    }

    @Override
    public ConfigurationService getConfigurationAt(String keyPrefix) {
        // A view at "db" asked for "pool" gives a view at "db.pool" over the same parent.
        return new PrefixConfigurationService(getFullKey(keyPrefix), this.parentService);
    }

    @Override
    public void setProperty(String key, Object value) {
        parentService.setProperty(getFullKey(key), value);
    }

    @Override
    public void setProperty(String key, Object value, String description) {
        parentService.setProperty(getFullKey(key), value, description);
    }

    @Override
    public void setConfigProperty(ConfigProperty configProperty) {
        // Only key, value and description are passed on, so the parent builds its own property
        // object under the full key instead of storing the one given.
        parentService.setProperty(getFullKey(configProperty.getKey()), configProperty.getValue(), configProperty.getDescription());
    }

    @Override
    public boolean exist(final String key) {
        return parentService.exist(getFullKey(key));
    }

    @Override
    public Integer getInt(final String key) {
        // Any error raised by the parent names the full prefixed key, not the short one the caller
        // used.
        return parentService.getInt(getFullKey(key));
    }

    @Override
    public String getString(final String key) {
        return parentService.getString(getFullKey(key));
    }

    @Override
    public boolean getBoolean(final String key) {
        return parentService.getBoolean(getFullKey(key));
    }

    @Override
    public String dump() {
        // Prints every property of the parent, not only those under the prefix.
        return parentService.dump();
    }

    @Override
    public List<String> getStrings(String key) {
        return parentService.getStrings(getFullKey(key));
    }

    @Override
    public Set<String> getKeySuccessors(String key) {
        // A view at "db" asked for "pool" asks the parent for the successors of "db.pool"; the
        // returned names are single segments.
        return parentService.getKeySuccessors(getFullKey(key));
    }

    private String getFullKey(final String key) {
        // Prefix "db" and key "url" give "db.url"; an empty key gives "db.".
        return keyPrefix + '.' + key;
    }

    @Override
    public boolean isEmpty() {
        // A view whose prefix has no keys still reports false when the parent holds any property.
        return parentService.isEmpty();
    }

    @Override
    public void clearProperty(String key) {
        parentService.clearProperty(getFullKey(key));
    }

    @Override
    public ConfigProperty getConfigProperty(String key) {
        return parentService.getConfigProperty(getFullKey(key));
    }

    @Override
    public ConfigurationService getConfigurationByCategory(String category) {
        // Throws for any arguments.
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public ConfigurationService getConfigurationByGroup(String group) {
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public ConfigurationService getConfigurationByCategoryAndGroup(String category, String group) {
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByCategory(String category) {
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByGroup(String group) {
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByCategoryAndGroup(String category, String group) {
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    @Override
    public Collection<ConfigProperty> getConfigProperties() {
        // Unlike the parent, this view cannot list its own properties.
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }
}
