package de.taldania.pd.common.configuration;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Category and group views shared by the configuration services. A key reads
 * "a.b.category.group.name": the category is the segment at index 2, the group the one after it.
 */
public abstract class AbstractConfigurationService implements ConfigurationService {

    static final int CATEGORY_INDEX = 2;
    static final int GROUP_INDEX = CATEGORY_INDEX + 1;

    /**
     * True when the dot-separated segment of key at index equals subKey.
     */
    public static boolean isSubKeyPartOfKey(String key, String subKey, Integer index) {
        if (key == null || index == null || index < 0) {
            return false;
        }
        String segment = segment(key, index);
        return segment != null && segment.equals(subKey);
    }

    /**
     * The dot-separated segment of key at index (0 or more), or null when key has fewer segments.
     */
    static String segment(String key, int index) {
        String[] segments = key.split("\\.", -1);
        return index < segments.length ? segments[index] : null;
    }

    /**
     * The segment that follows "searchKey." in key; "" when key is searchKey itself.
     */
    public static String getKeySuccessor(String searchKey, String key) {
        if (key.equals(searchKey)) {
            return "";
        }
        return StringUtils.substringBefore(StringUtils.removeStart(key, searchKey + "."), ".");
    }

    void addValueInDump(StringBuilder dump, String key, Object value, boolean more) {
        dump.append(key).append('=').append(value);
        if (more) {
            dump.append(System.lineSeparator());
        }
    }

    abstract Collection<ConfigProperty> getConfigPropertiesBySubKey(Collection<Map.Entry<String, Integer>> filter);

    @Override
    public ConfigurationService getConfigurationByCategory(String category) {
        return new SubConfigurationService(this, filter(category, null));
    }

    @Override
    public ConfigurationService getConfigurationByGroup(String group) {
        return new SubConfigurationService(this, filter(null, group));
    }

    @Override
    public ConfigurationService getConfigurationByCategoryAndGroup(String category, String group) {
        return new SubConfigurationService(this, filter(category, group));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByCategory(String category) {
        return getConfigPropertiesBySubKey(filter(category, null));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByGroup(String group) {
        return getConfigPropertiesBySubKey(filter(null, group));
    }

    @Override
    public Collection<ConfigProperty> getConfigPropertiesByCategoryAndGroup(String category, String group) {
        // The view lists the properties in both the category and the group.
        return getConfigurationByCategoryAndGroup(category, group).getConfigProperties();
    }

    private static Collection<Map.Entry<String, Integer>> filter(String category, String group) {
        if (group == null) {
            return Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(category, CATEGORY_INDEX));
        }
        if (category == null) {
            return Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(group, GROUP_INDEX));
        }
        return Arrays.asList(new AbstractMap.SimpleImmutableEntry<>(category, CATEGORY_INDEX),
                new AbstractMap.SimpleImmutableEntry<>(group, GROUP_INDEX));
    }
}
