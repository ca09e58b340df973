/*
 * Holds one key, its untyped value and an optional description. Category and group are not stored
 * but read from the key's segments at indexes 2 and 3 through
 * AbstractConfigurationService.segment. The static helpers turn the value into an int, a string or
 * a boolean.
 */
package de.taldania.pd.common.configuration;

/**
 * One configuration entry. Two properties are equal when their keys are.
 */
public class ConfigProperty {

    private final String key;
    private final Object value;
    private final String description;

    public ConfigProperty(String key, Object value) {
        this(key, value, null);
    }

    public ConfigProperty(String key, Object value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For "a.b.c" this gives "c". For "a.b" there is no segment at index 2, so the result is null.
     */
    public String getCategory() {
        return AbstractConfigurationService.segment(key, AbstractConfigurationService.CATEGORY_INDEX);
    }

    public String getGroup() {
        return AbstractConfigurationService.segment(key, AbstractConfigurationService.GROUP_INDEX);
    }

    /**
     * A Number is truncated by intValue, so 12L gives 12. Any other value goes through its trimmed
     * string form, so " 12 " gives 12, while "twelve" or a null value (which becomes "null")
     * throws NumberFormatException.
     */
    public static Integer getInteger(ConfigProperty configProperty) {
        Object value = configProperty.getValue();
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(String.valueOf(value).trim());
    }

    public static String getString(ConfigProperty configProperty) {
        return String.valueOf(configProperty.getValue());
    }

    /**
     * A non-Boolean value counts as true only when its trimmed text is "true" in any case.
     * "yes-please" or a null value gives false.
     */
    public static boolean getBoolean(ConfigProperty configProperty) {
        Object value = configProperty.getValue();
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value).trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigProperty && key.equals(((ConfigProperty) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
