package unnamed;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keyed property store, kept in insertion order. */
public class PropertyMap extends LinkedHashMap<Object, Object> {
	private static boolean flag = false;
	private final Map<Object, Integer> counts = new HashMap<>();
	private final Map<Object, Object> raw = new HashMap<>();

	public PropertyMap() {}

	public PropertyMap(Map<?, ?> other) { if (other != null) putAll(other); }

	public static void setFlag(boolean value) { flag = value; }
	public static boolean checkFirst() { return !flag; }
	public static boolean isDebugMode() { return !flag; }
	public static boolean skipFirstCheck() { return flag; }
	public static boolean isStrictMode() { return flag; }
	public static boolean primaryFlag() { return flag; }
	public static boolean secondaryFlag() { return flag; }

	public boolean contains(Object key) { return containsKey(key); }
	public Object lookup(Object key) { return get(key); }
	public Object getValue(Object key) { return get(key); }
	public String getText(Object key) { Object v = get(key); return v == null ? null : v.toString(); }
	public String getAttribute(Object key) { return getText(key); }
	/** The attributes: the entries of the map itself. */
	public Map<Object, Object> getAttributes() { return this; }
	public Object getRaw(Object key) { return raw.get(key); }
	public void store(Object key, Object value, Object rawValue) { put(key, value); raw.put(key, rawValue); }
	/** Reads "key=value" lines into this map. */
	public void load(String text) {
		if (text == null) return;
		for (String line : text.split("\\R")) {
			int i = line.indexOf('=');
			if (i > 0) put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
	}
	public Object set(Object key, Object value) { return put(key, value); }
	public Object putValue(String key, String value) { return put(key, value); }
	public Object putValue(Object key, Object value) { return put(key, value); }
	public void putEntry(String key, String value, boolean onlyIfAbsent) { if (!onlyIfAbsent || !containsKey(key)) put(key, value); }
	public void add(String key) { put(key, ""); }
	public void merge(Map<?, ?> other) { if (other != null) putAll(other); }
	public void putSource(Map<?, ?> source) { merge(source); }
	public void reset() { clear(); counts.clear(); }
	public Set<Map.Entry<Object, Object>> entries() { return entrySet(); }
	public List<Object> keys() { return new ArrayList<>(keySet()); }
	public Object keyAt(int index) { return keys().get(index); }
	public Object getKey(int index) { return keyAt(index); }
	public Object[] toArray() { return values().toArray(); }

	public void putWithCount(String key, BufferedImage value, int count) { put(key, value); counts.put(key, count); }
	public int getCount(Object key) { Integer c = counts.get(key); return c == null ? 0 : c; }
	@Override public Object remove(Object key) { counts.remove(key); return super.remove(key); }
	@Override public void clear() { counts.clear(); super.clear(); }

	public <T> T get(Object key, Class<T> type) {
		Object v = get(key);
		return type.isInstance(v) ? type.cast(v) : null;
	}
	public <T> T getAs(Object key, Class<T> type) { return get(key, type); }
	public <T> T getValue(Object key, Class<T> type) { return get(key, type); }
	public <T> T getObject(Object key, Class<T> type, T defaultValue) { T v = get(key, type); return v == null ? defaultValue : v; }
	public String getString(Object key, String defaultValue) { String v = getText(key); return v == null ? defaultValue : v; }

	public boolean get(Object key, boolean defaultValue) { return getBoolean(key, defaultValue); }
	public double get(Object key, double defaultValue) { return getDouble(key, defaultValue); }
	public float get(Object key, float defaultValue) { return getFloat(key, defaultValue); }
	public int get(Object key, int defaultValue) { return getInt(key, defaultValue); }

	public boolean getBoolean(Object key, boolean defaultValue) {
		Object v = get(key);
		if (v instanceof Boolean) return (Boolean) v;
		return v == null ? defaultValue : Boolean.parseBoolean(v.toString().trim());
	}
	public double getDouble(Object key, double defaultValue) {
		Object v = get(key);
		if (v instanceof Number) return ((Number) v).doubleValue();
		try { return v == null ? defaultValue : Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return defaultValue; }
	}
	public float getFloat(Object key, float defaultValue) { return (float) getDouble(key, defaultValue); }
	public int getInt(Object key, int defaultValue) {
		Object v = get(key);
		if (v instanceof Number) return ((Number) v).intValue();
		try { return v == null ? defaultValue : Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return defaultValue; }
	}

	/** The value under the key as text, or the default when there is none. */
	public String getOrDefault(String key, String defaultValue) {
		Object v = get(key);
		return v == null ? defaultValue : v.toString();
	}
	/** The text stored under the key, or the default when there is none. */
	public String load(Object key, String defaultValue) {
		Object v = get(key);
		return v == null ? defaultValue : v.toString();
	}
}
