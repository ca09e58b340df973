/*
 * Answers key lookups from an Apache Commons CompositeConfiguration that holds optional
 * environment and system-property sources plus any further configurations. Lookups go through the
 * composite, so members are searched in the order they were added and the first member that has
 * the key wins. Missing values become ConfigurationParameterNotFoundException. Writes, deletes and
 * the property-listing methods do not go through the composite. They loop over its direct members
 * and treat DbBasedConfiguration members separately from all others. addConfigurationAtFirst
 * replaces the composite field, so those loops then see a different set of members.
 */
package de.taldania.pd.common.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationServiceDefaultImpl extends AbstractConfigurationService {
    private static final Logger                LOGGER                    = LoggerFactory
            .getLogger(ConfigurationServiceDefaultImpl.class);

    private final static String                CONFIGURATION_INITIALIZED = "Configuration {} initialized";
    /**
     * Replaced by addConfigurationAtFirst rather than changed in place, so a reference taken
     * earlier through getCompositeConfiguration keeps pointing at the old composite.
     */
    private CompositeConfiguration             compositeConfiguration;

    /**
     * Environment is added before system properties, so for a key present in both, the environment
     * value wins.
     */
    public ConfigurationServiceDefaultImpl(boolean environmentConfiguration, boolean systemConfiguration) {
        this.compositeConfiguration = new CompositeConfiguration();
        if (environmentConfiguration) {
            this.compositeConfiguration.addConfiguration(new EnvironmentConfiguration());
        }
        if (systemConfiguration) {
            this.compositeConfiguration.addConfiguration(new SystemConfiguration());
        }

    }

    /**
     * The extra configurations are appended after environment and system sources, so they only
     * supply keys those two lack.
     */
    public ConfigurationServiceDefaultImpl(boolean environmentConfiguration, boolean systemConfiguration, Configuration... configurations) {
        this(environmentConfiguration, systemConfiguration);
        for (Configuration configuration : configurations) {
            this.addConfiguration(configuration);
        }
    }

    /**
     * Appending gives the new configuration the lowest priority among the members added so far.
     */
    public void addConfiguration(Configuration configuration) {
        this.compositeConfiguration.addConfiguration(configuration);
        LOGGER.info(CONFIGURATION_INITIALIZED, configuration);
    }

    /**
     * The new composite holds just two members: the given configuration first, so it wins every
     * lookup, then the previous composite as a whole. After this, the member loops in
     * setConfigProperty, clearProperty and the listing methods see the old composite as one plain
     * member and no longer reach a DbBasedConfiguration nested inside it.
     */
    public void addConfigurationAtFirst(Configuration configuration) {
        CompositeConfiguration compositeConfigurationTmp = new CompositeConfiguration();
        compositeConfigurationTmp.addConfiguration(configuration);
        compositeConfigurationTmp.addConfiguration(this.compositeConfiguration);
        this.compositeConfiguration = compositeConfigurationTmp;
        LOGGER.info(CONFIGURATION_INITIALIZED, configuration);
    }

    /**
     * A key that is absent yields null from the composite, which is turned into the not-found
     * exception with no cause.
     */
    public String getString(String key) {
        String res = this.compositeConfiguration.getString(key);

        if (res == null) {
            throw new ConfigurationParameterNotFoundException(key, null);
        }
        return res;
    }

    public void setProperty(String key, Object value) {
        setProperty(key, value, null);
    }

    /**
     * The description is used only by DbBasedConfiguration members; map members receive just the
     * value.
     */
    public void setProperty(String key, Object value, String description) {
        setConfigProperty(new ConfigProperty(key, value, description));
    }

    /**
     * The value is written to every DbBasedConfiguration member and to every member whose class is
     * exactly MapConfiguration. Subclasses of MapConfiguration fail the equals check and are
     * skipped. Other members are left untouched, so a higher-priority source may still shadow the
     * new value.
     */
    public void setConfigProperty(ConfigProperty configProperty) {
        final int configSize = compositeConfiguration.getNumberOfConfigurations();
        final String key = configProperty.getKey();
        for (int i = 0; i < configSize; i++) {
            final Configuration c = this.compositeConfiguration.getConfiguration(i);
            if (c instanceof DbBasedConfiguration) {
                ((DbBasedConfiguration) c).setConfigProperty(configProperty);
            } else if (c.getClass().equals(MapConfiguration.class)) {
                c.setProperty(key, configProperty.getValue());
            }
        }
    }

    public boolean exist(String key) {
        return this.compositeConfiguration.containsKey(key);
    }

    /**
     * Only the missing-key case is translated. A value that cannot be converted to int propagates
     * whatever the composite throws.
     */
    public Integer getInt(String key) {
        try {
            return this.compositeConfiguration.getInt(key);
        } catch (NoSuchElementException e) {
            throw new ConfigurationParameterNotFoundException(key, e);
        }
    }

    @Override
    public boolean getBoolean(String key) {
        try {
            return this.compositeConfiguration.getBoolean(key);
        } catch (NoSuchElementException e) {
            throw new ConfigurationParameterNotFoundException(key, e);
        }
    }

    /**
     * Passes whether more keys follow, so addValueInDump can decide on a separator. An empty
     * configuration gives an empty string.
     */
    public String dump() {
        final Iterator<String> keyI = compositeConfiguration.getKeys();
        StringBuilder res = new StringBuilder();
        while (keyI.hasNext()) {
            final String currentKey = keyI.next();
            // getProperty on the composite returns the value from the first member holding the
            // key, so shadowed values do not appear.
            addValueInDump(res, currentKey, this.compositeConfiguration.getProperty(currentKey), keyI.hasNext());
        }
        return res.toString();
    }

    /**
     * A missing key gives an empty array from the composite and so an empty fixed-size list.
     */
    public List<String> getStrings(String key) {
        return Arrays.asList(this.compositeConfiguration.getStringArray(key));
    }

    /**
     * Only keys under searchKey are visited. Successors that getKeySuccessor reports as blank are
     * dropped, and the set removes repeats from several keys sharing one successor.
     */
    public Set<String> getKeySuccessors(String searchKey) {
        final Set<String> retSet = new HashSet<>();
        final Iterator<String> keys = this.compositeConfiguration.getKeys(searchKey);
        while (keys.hasNext()) {
            final String key = keys.next();
            final String directSuccessorOfSearchKey = getKeySuccessor(searchKey, key);
            if (!StringUtils.isBlank(directSuccessorOfSearchKey)) {
                retSet.add(directSuccessorOfSearchKey);
            }
        }
        return retSet;
    }

    public ConfigurationService getConfigurationAt(String keyPrefix) {
        return new PrefixConfigurationService(keyPrefix, this);
    }

    @Override
    public boolean isEmpty() {
        return this.compositeConfiguration.isEmpty();
    }

    /**
     * Only DbBasedConfiguration members lose the key, so exist and the getters may still find it
     * in environment, system or map sources.
     */
    public void clearProperty(String key) {
        final int configSize = compositeConfiguration.getNumberOfConfigurations();
        for (int i = 0; i < configSize; i++) {
            final Configuration c = this.compositeConfiguration.getConfiguration(i);
            if (c instanceof DbBasedConfiguration) {
                c.clearProperty(key);
            }
        }

    }

    /**
     * The loop ends at the first DbBasedConfiguration member even when that member lacks the key
     * and returns null. Members after it are never asked. Members before it are asked in order,
     * and a non-null value is wrapped without a description.
     */
    @Override
    public ConfigProperty getConfigProperty(String key) {
        final int configSize = compositeConfiguration.getNumberOfConfigurations();
        for (int i = 0; i < configSize; i++) {
            final Configuration c = this.compositeConfiguration.getConfiguration(i);
            if (c instanceof DbBasedConfiguration) {
                return ((DbBasedConfiguration) c).getConfigProperty(key);
            } else {
                Object value = c.getProperty(key);
                if (value != null) {
                    return new ConfigProperty(key, value);
                }
            }
        }
        return null;
    }

    /**
     * Every member is queried for every entry, and the results meet in one set. Properties that
     * are equal under ConfigProperty.equals are therefore kept once.
     */
    @Override
    Collection<ConfigProperty> getConfigPropertiesBySubKey(Collection<Map.Entry<String, Integer>> entries) {
        final Set<ConfigProperty> result = new HashSet<>();
        final int configSize = compositeConfiguration.getNumberOfConfigurations();
        for (int i = 0; i < configSize; i++) {
            final Configuration config = this.compositeConfiguration.getConfiguration(i);
            for (Map.Entry<String, Integer> subKeyEntry : entries) {
                addConfigPropertiesBySubKey(result, config, subKeyEntry);
            }
        }
        return result;
    }

    /**
     * Database members filter themselves. Any other member is scanned key by key and filtered with
     * isSubKeyPartOfKey.
     */
    private void addConfigPropertiesBySubKey(final Set<ConfigProperty> result, final Configuration config, Map.Entry<String, Integer> subKeyEntry) {
        final String subKey = subKeyEntry.getKey();
        final Integer index = subKeyEntry.getValue();
        if (config instanceof DbBasedConfiguration) {
            result.addAll(((DbBasedConfiguration) config).getConfigPropertiesBySubKey(index, subKey));
        } else {
            final Iterator<String> keys = config.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (AbstractConfigurationService.isSubKeyPartOfKey(key, subKey, index)) {
                    result.add(new ConfigProperty(key, config.getProperty(key)));
                }
            }
        }

    }

    /**
     * The LinkedHashSet keeps member order. Keys within one non-database member come in HashSet
     * order, and null values are skipped.
     */
    @Override
    public Collection<ConfigProperty> getConfigProperties() {
        final Set<ConfigProperty> result = new LinkedHashSet<ConfigProperty>();
        final int configSize = compositeConfiguration.getNumberOfConfigurations();
        for (int i = 0; i < configSize; i++) {
            final Configuration config = this.compositeConfiguration.getConfiguration(i);
            if (config instanceof DbBasedConfiguration) {
                result.addAll(((DbBasedConfiguration) config).getConfigProperties());
            } else {
                final Iterator<String> keyItr = config.getKeys();
                Set<ConfigProperty> tmpResult = new HashSet<>();
                while (keyItr.hasNext()) {
                    String key = keyItr.next();
                    Object value = config.getProperty(key);
                    if (value != null) {
                        tmpResult.add(new ConfigProperty(key, value));
                    }
                }
                result.addAll(tmpResult);
            }
        }
        return result;
    }

    /**
     * Returns whatever composite is current, which addConfigurationAtFirst may later replace.
     */
    CompositeConfiguration getCompositeConfiguration() {
        return this.compositeConfiguration;
    }
}
