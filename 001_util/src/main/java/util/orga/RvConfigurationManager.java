package util.orga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A keyed store of configuration items. Keys keep the order in which they were first set, so
 * configurationItemKey(i) walks them in that order. Each item may carry an arguments object beside
 * its value.
 */
public class RvConfigurationManager
{
  final LinkedHashMap<Object, Object> m_configurationTable = new LinkedHashMap<>();
  private final Map<Object, Object> m_arguments = new LinkedHashMap<>();

  public RvConfigurationManager()
  {
  }

  /**
   * Copies the items and their arguments; the values themselves are shared.
   */
  public RvConfigurationManager(RvConfigurationManager source)
  {
    m_configurationTable.putAll(source.m_configurationTable);
    m_arguments.putAll(source.m_arguments);
  }

  public boolean containsConfigurationItem(Object key)
  {
    return m_configurationTable.containsKey(key);
  }

  public Object getConfigurationItem(Object key)
  {
    return m_configurationTable.get(key);
  }

  /**
   * The item, or defaultValue when it is missing; with storeDefault the default is then kept as the
   * item.
   */
  public Object getConfigurationItem(Object key, Object defaultValue, boolean storeDefault)
  {
    if (m_configurationTable.containsKey(key))
      return m_configurationTable.get(key);
    if (storeDefault)
      m_configurationTable.put(key, defaultValue);
    return defaultValue;
  }

  public void setConfigurationItem(Object key, Object item)
  {
    m_configurationTable.put(key, item);
  }

  public void setConfigurationItem(Object key, Object item, Object arguments)
  {
    m_configurationTable.put(key, item);
    m_arguments.put(key, arguments);
  }

  public Object getConfigurationItemArguments(Object key)
  {
    return m_arguments.get(key);
  }

  public void setConfigurationItemArguments(Object key, Object arguments)
  {
    m_arguments.put(key, arguments);
  }

  public void removeConfigurationItem(Object key)
  {
    m_configurationTable.remove(key);
    m_arguments.remove(key);
  }

  public void removeAllConfigurationItems()
  {
    m_configurationTable.clear();
    m_arguments.clear();
  }

  public int nbConfigurationItems()
  {
    return m_configurationTable.size();
  }

  /**
   * The key at position index, in the order the keys were first set.
   */
  public Object configurationItemKey(int index)
  {
    int i = 0;
    for (Object key : m_configurationTable.keySet())
      if (i++ == index)
        return key;
    throw new IndexOutOfBoundsException(index);
  }

  public Object[] getKeys()
  {
    return m_configurationTable.keySet().toArray();
  }

  /**
   * The keys as text, in alphabetical order.
   */
  public List<String> getsortedKeyList()
  {
    List<String> keys = new ArrayList<>();
    for (Object key : m_configurationTable.keySet())
      keys.add(String.valueOf(key));
    Collections.sort(keys);
    return keys;
  }

  /**
   * Adds every item of source with its arguments, replacing items of the same key.
   */
  public void add(RvConfigurationManager source)
  {
    m_configurationTable.putAll(source.m_configurationTable);
    m_arguments.putAll(source.m_arguments);
  }

  public void putAll(RvConfigurationManager source)
  {
    add(source);
  }

  /**
   * Adds every entry of the map as a text item.
   */
  public void add(RvStringMap map)
  {
    m_configurationTable.putAll(map.m_mData);
  }

  public Set<Map.Entry<Object, Object>> getiterableSet()
  {
    return m_configurationTable.entrySet();
  }

  /**
   * Fills items from a text such as "rowHeight: 20, sortable: true": entries are separated by ','
   * or ';', each "key: value" (a value may itself hold ':'), and both sides are trimmed. Values are
   * kept as strings.
   */
  public void setConfigurationItems(String items)
  {
    setConfigurationItems(items, "");
  }

  /**
   * As setConfigurationItems(String), with suffix appended to every key.
   */
  public void setConfigurationItems(String items, String suffix)
  {
    if (items == null)
      return;
    for (String entry : items.split("[,;]"))
    {
      int colon = entry.indexOf(':');
      if (colon < 0)
        continue;
      String key = entry.substring(0, colon).trim();
      if (!key.isEmpty())
        m_configurationTable.put(key + suffix, entry.substring(colon + 1).trim());
    }
  }

  /**
   * The item cast to type; null when there is no such item.
   */
  public <T> T get(Object key, Class<T> type)
  {
    return type.cast(m_configurationTable.get(key));
  }

  /**
   * The item as a list of elements of the given type; null when there is no such item.
   */
  public <T> List<T> getAsList(Object key, Class<T> type)
  {
    Object item = m_configurationTable.get(key);
    if (item == null)
      return null;
    List<T> list = new ArrayList<>();
    if (item instanceof Object[])
      for (Object element : (Object[])item)
        list.add(type.cast(element));
    else
      for (Object element : (Iterable<?>)item)
        list.add(type.cast(element));
    return list;
  }

  /**
   * Typed getters: a number item is converted, a text item is parsed; a missing item gives
   * defaultValue.
   */
  public double getDouble(Object key, double defaultValue)
  {
    Object item = m_configurationTable.get(key);
    if (item == null)
      return defaultValue;
    return item instanceof Number ? ((Number)item).doubleValue() : Double.parseDouble(item.toString().trim());
  }

  public float getFloat(Object key, float defaultValue)
  {
    return (float)getDouble(key, defaultValue);
  }

  public int getInt(Object key, int defaultValue)
  {
    Object item = m_configurationTable.get(key);
    if (item == null)
      return defaultValue;
    return item instanceof Number ? ((Number)item).intValue() : Integer.parseInt(item.toString().trim());
  }

  public boolean getBoolean(Object key, boolean defaultValue)
  {
    Object item = m_configurationTable.get(key);
    if (item == null)
      return defaultValue;
    return item instanceof Boolean ? (Boolean)item : Boolean.parseBoolean(item.toString().trim());
  }

  public String getString(Object key)
  {
    return getString(key, null);
  }

  public String getString(Object key, String defaultValue)
  {
    Object item = m_configurationTable.get(key);
    return item == null ? defaultValue : item.toString();
  }
}
