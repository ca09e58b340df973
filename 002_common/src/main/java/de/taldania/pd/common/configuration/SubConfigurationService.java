/*
 * Narrows an AbstractConfigurationService to the keys that isSubKeyPartOfKey accepts for every
 * (sub-key, index) pair in the filter. Single-key reads and clearProperty check the key first and
 * throw ConfigurationParameterNotFoundException when it falls outside the view, while exist
 * returns false instead. dump, getKeySuccessors and isEmpty all work from getConfigProperties,
 * which takes candidates from the parent and checks them again. Writes and the category and group
 * queries go to the parent without any check, so a property set through the view can fall outside
 * it, and the category and group results are not filtered.
 */
package de.taldania.pd.common.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SubConfigurationService implements ConfigurationService {

  /**
   * All reads and writes go through this parent.
   */
  private final AbstractConfigurationService parent;
  /**
   * Held as given, so later changes to the caller's collection change what the view accepts.
   */
  private final Collection<Map.Entry<String, Integer>> filter;

  SubConfigurationService(AbstractConfigurationService parent, Collection<Map.Entry<String, Integer>> filter) {
    this.parent = parent;
    this.filter = filter;
  }

  @Override
  public ConfigurationService getConfigurationAt(final String keyPrefix) {
    throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
  }

  @Override
  public void setProperty(String key, Object value) {
    // No filter check: a key outside the view is still stored in the parent, and the view then
    // refuses to read it back.
    parent.setProperty(key, value);
  }

  @Override
  public void setProperty(String key, Object value, String description) {
    parent.setProperty(key, value, description);
  }

  @Override
  public void setConfigProperty(ConfigProperty configProperty) {
    parent.setConfigProperty(configProperty);
  }

  @Override
  public ConfigProperty getConfigProperty(String key) {
    // The check comes first, so a key outside the view throws even when the parent holds it.
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    return parent.getConfigProperty(key);
  }

  @Override
  public void clearProperty(String key) {
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    parent.clearProperty(key);
  }

  @Override
  public boolean exist(String key) {
    // Unlike the reads, an outside key gives false here instead of an exception.
    return isKeyInFilter(key) && parent.exist(key);
  }

  @Override
  public Integer getInt(final String key) {
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    return parent.getInt(key);
  }

  @Override
  public String getString(final String key) {
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    return parent.getString(key);
  }

  @Override
  public boolean getBoolean(final String key) {
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    return parent.getBoolean(key);
  }

  @Override
  public String dump() {
    Iterator<ConfigProperty> configs = getConfigProperties().iterator();
    StringBuilder res = new StringBuilder();
    while (configs.hasNext()) {
      ConfigProperty prop = configs.next();
      // Uses the parent's formatting for each entry, so the output looks like the parent's own
      // dump but lists only the filtered properties.
      parent.addValueInDump(res, prop.getKey(), prop.getValue(), configs.hasNext());
    }
    return res.toString();
  }

  @Override
  public List<String> getStrings(String key) {
    throwExceptionIfSubKeyIsNotPartOfKey(key);
    return parent.getStrings(key);
  }

  @Override
  public Set<String> getKeySuccessors(final String searchKey) {
    Set<String> retSet = new HashSet<>();
    Collection<ConfigProperty> configs = getConfigProperties();
    for (ConfigProperty config : configs) {
      // The dot is escaped because split takes a regular expression.
      List<String> keyArr = Arrays.asList(config.getKey().split("\\."));
      String keySuccessor;
      // indexOf finds the first matching segment only: with searchKey "db", "a.db.url" gives
      // "url", and "a.db" gives "db" itself.
      int index = keyArr.indexOf(searchKey);
      // When searchKey is not a segment, index is -1, so the first segment is taken: "app.url"
      // with "db" gives "app".
      if (index + 1 < keyArr.size()) {
        keySuccessor = keyArr.get(index + 1);
      } else {
        keySuccessor = keyArr.get(index);
      }
      // Blank segments are dropped: "a..b" with searchKey "a" gives "" and adds nothing.
      if (!StringUtils.isBlank(keySuccessor)) {
        retSet.add(keySuccessor);
      }
    }
    return retSet;
  }

  @Override
  public boolean isEmpty() {
    // Builds the whole filtered set only to test it for emptiness.
    return getConfigProperties().isEmpty();
  }

  private void throwExceptionIfSubKeyIsNotPartOfKey(String key) {
    if (!isKeyInFilter(key)) {
      throw new ConfigurationParameterNotFoundException(key);
    }
  }

  private boolean isKeyInFilter(String key) {
    // With an empty filter the loop never runs and every key is accepted.
    for (Map.Entry<String, Integer> keyEntry : filter) {
      if (!AbstractConfigurationService.isSubKeyPartOfKey(key, keyEntry.getKey(), keyEntry.getValue())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public ConfigurationService getConfigurationByCategory(String category) {
    // The result comes from the parent and is not limited by this view's filter.
    return parent.getConfigurationByCategory(category);
  }

  @Override
  public ConfigurationService getConfigurationByGroup(String group) {
    return parent.getConfigurationByGroup(group);
  }

  @Override
  public ConfigurationService getConfigurationByCategoryAndGroup(String category, String group) {
    return parent.getConfigurationByCategoryAndGroup(category, group);
  }

  @Override
  public Collection<ConfigProperty> getConfigPropertiesByCategory(String category) {
    return parent.getConfigPropertiesByCategory(category);
  }

  @Override
  public Collection<ConfigProperty> getConfigPropertiesByGroup(String group) {
    return parent.getConfigPropertiesByGroup(group);
  }

  @Override
  public Collection<ConfigProperty> getConfigPropertiesByCategoryAndGroup(String category, String group) {
    return parent.getConfigPropertiesByCategoryAndGroup(category, group);
  }

  @Override
  public Collection<ConfigProperty> getConfigProperties() {
    // Same set that dump, getKeySuccessors and isEmpty use. The parent takes a key that matches
    // any filter entry; keep those that match every entry, as the single-key reads do.
    Collection<ConfigProperty> result = new HashSet<>();
    for (ConfigProperty config : parent.getConfigPropertiesBySubKey(filter)) {
      if (isKeyInFilter(config.getKey())) {
        result.add(config);
      }
    }
    return result;
  }
}
