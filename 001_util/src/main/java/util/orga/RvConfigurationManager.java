package util.orga;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tuples.Col3f;
import tuples.Points;
import util.logging.Rvlog;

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
   * Fills the items from a text such as "rowHeight: 20, sortable: true", as setConfigurationItems.
   */
  public RvConfigurationManager(String items)
  {
    setConfigurationItems(items);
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
   * Reads a configuration file: a root element holding {@code <item name="..." type="..."
   * value="..."/>} elements (the form convertConfigurationFileToNewFormat writes). The type names
   * the value's class: String, Double, Float, Integer, Long, Boolean, Color (red green blue
   * [alpha] in 0..255), Col3f or Point3d (three numbers), int[] or double[] (any count of numbers); numbers are separated by spaces or
   * commas. Items already set are replaced, others kept. A null url or an unreadable file reads
   * nothing and gives false.
   */
  public boolean readXML(URL url)
  {
    if (url == null)
      return false;
    try (InputStream in = url.openStream())
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      NodeList items = dbf.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("item");
      for (int i = 0; i < items.getLength(); i++)
      {
        Element item = (Element)items.item(i);
        m_configurationTable.put(item.getAttribute("name"), parseValue(item.getAttribute("type"), item.getAttribute("value")));
      }
      return true;
    }
    catch (IOException | ParserConfigurationException | SAXException e)
    {
      Rvlog.logger.error("Can't read configuration file " + url + " : " + e);
      return false;
    }
  }

  static Object parseValue(String type, String value)
  {
    String[] numbers = value.trim().split("[\\s,]+");
    switch (type.trim().toUpperCase())
    {
      case "DOUBLE":
        return Double.valueOf(value.trim());
      case "FLOAT":
        return Float.valueOf(value.trim());
      case "INTEGER":
      case "INT":
        return Integer.valueOf(value.trim());
      case "LONG":
        return Long.valueOf(value.trim());
      case "BOOLEAN":
        return Boolean.valueOf(value.trim());
      case "COLOR":
        return new Color(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2]),
            numbers.length > 3 ? Integer.parseInt(numbers[3]) : 255);
      case "COL3F":
        return new Col3f(Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]), Float.parseFloat(numbers[2]));
      case "INT[]":
        return Arrays.stream(numbers).mapToInt(Integer::parseInt).toArray();
      case "DOUBLE[]":
        return Arrays.stream(numbers).mapToDouble(Double::parseDouble).toArray();
      case "POINT3D":
        return new Points.Point3d(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), Double.parseDouble(numbers[2]));
      default:
        return value;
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
   * The item cast to type; defaultValue when there is no such item.
   */
  public <T> T get(Object key, Class<T> type, T defaultValue)
  {
    T item = get(key, type);
    return item != null ? item : defaultValue;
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

  /** @return the items as text, key and value each by its toString (a null value stays null), in their order */
  public Map<String, String> toMap()
  {
    Map<String, String> map = new LinkedHashMap<>();
    for (Map.Entry<Object, Object> entry : m_configurationTable.entrySet())
      map.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
    return map;
  }
}
