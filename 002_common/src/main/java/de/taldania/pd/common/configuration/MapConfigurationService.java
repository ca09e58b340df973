/*
 * Keeps configuration properties in a HashMap keyed by property key, with at most one property per
 * key, so setting a key again replaces the earlier property. Typed reads look the key up, throw
 * ConfigurationParameterNotFoundException when the key is absent or its value is null, and leave
 * conversion to ConfigProperty's static helpers. getConfigurationAt wraps this same instance in a
 * PrefixConfigurationService, so reads and writes through that view land in this map. dump and
 * getConfigProperties follow HashMap iteration order, which is not fixed.
 */
package de.taldania.pd.common.configuration;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MapConfigurationService extends AbstractConfigurationService {

  /**
   * Shared by every method and not synchronized.
   */
  private Map<String, ConfigProperty> configMap = new HashMap<>();

  @Override
  public void setProperty(String key, Object value) {
    setConfigProperty(new ConfigProperty(key, value));
  }

  @Override
  public void setProperty(String key, Object value, String description) {
    setConfigProperty(new ConfigProperty(key, value, description));
  }

  @Override
  public void setConfigProperty(final ConfigProperty configProperty) {
    // Every setter ends here; an existing entry for the key is replaced whole, description
    // included.
    configMap.put(configProperty.getKey(), configProperty);
  }

  @Override
  public boolean exist(String key) {
    // A key whose property holds a null value still counts as existing here, although getInt,
    // getString and getBoolean throw for it.
    return configMap.containsKey(key);
  }

  @Override
  public Integer getInt(final String key) {
    ConfigProperty configProperty = configMap.get(key);
    if (configProperty == null || configProperty.getValue() == null) {
      throw new ConfigurationParameterNotFoundException(key, null);
    }
    return ConfigProperty.getInteger(configProperty);
  }

  @Override
  public String getString(final String key) {
    ConfigProperty configProperty = configMap.get(key);
    if (configProperty == null || configProperty.getValue() == null) {
      throw new ConfigurationParameterNotFoundException(key, null);
    }
    return ConfigProperty.getString(configProperty);
  }

  @Override
  public String dump() {
    Iterator<ConfigProperty> configs = configMap.values().iterator();
    StringBuilder res = new StringBuilder();
    while (configs.hasNext()) {
      ConfigProperty prop = configs.next();
      // configs.hasNext() tells addValueInDump whether this is the last entry.
      addValueInDump(res, prop.getKey(), prop.getValue(), configs.hasNext());
    }
    return res.toString();
  }

  @Override
  public boolean getBoolean(final String key) {
    ConfigProperty configProperty = configMap.get(key);
    if (configProperty == null || configProperty.getValue() == null) {
      throw new ConfigurationParameterNotFoundException(key, null);
    }
    return ConfigProperty.getBoolean(configProperty);
  }

  @Override
  public List<String> getStrings(String key) {
    // Gives a one-element list holding the whole string value, with no splitting; a missing key
    // throws through getString.
    return Lists.newArrayList(getString(key));
  }

  @Override
  public Set<String> getKeySuccessors(final String searchKey) {
    Set<String> res = new HashSet<>();
    for (String key : configMap.keySet()) {
      // With searchKey "db" the keys "db.url" and "db.pool.size" give {"url", "pool"}; a key
      // "dbx.a" lies beside "db", not below it.
      if (key.startsWith(searchKey + ".")) {
        String keySuffix = StringUtils.removeStart(key, searchKey + ".");
        // A key that is exactly "db." gives an empty suffix, and the empty string is added to the
        // result.
        String searchKeySuccessor = StringUtils.substringBefore(keySuffix, ".");
        res.add(searchKeySuccessor);
      }
    }
    return res;
  }

  @Override
  public ConfigurationService getConfigurationAt(final String keyPrefix) {
    // The view holds this instance rather than a copy, so it sees later changes.
    return new PrefixConfigurationService(keyPrefix, this);
  }

  @Override
  public boolean isEmpty() {
    return configMap.isEmpty();
  }

  @Override
  public void clearProperty(String key) {
    if(configMap.containsKey(key)) {
      configMap.remove(key);
    }
  }

  @Override
  public ConfigProperty getConfigProperty(String key) {
    return configMap.get(key);
  }

  @Override
  public Collection<ConfigProperty> getConfigProperties() {
    // This is the map's live values view: removing through it removes entries here, and later puts
    // show up in it.
    return configMap.values();
  }

  @Override
  Collection<ConfigProperty> getConfigPropertiesBySubKey(Collection<Map.Entry<String, Integer>> entries) {
    // A set, so a property that matches several filter entries is kept once.
    Set<ConfigProperty> result = new HashSet<>();
    for (Map.Entry<String, ConfigProperty> entry : configMap.entrySet()) {
      for (Map.Entry<String, Integer> subKeyEntry : entries) {
        String subKey = subKeyEntry.getKey();
        Integer index = subKeyEntry.getValue();
        String key = entry.getKey();
        // A property is taken as soon as its key matches any one entry.
        if (isSubKeyPartOfKey(key, subKey, index)) {
          result.add(entry.getValue());
        }
      }
    }
    return result;
  }


}
