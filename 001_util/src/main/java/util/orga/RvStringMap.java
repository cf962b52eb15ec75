/*
 * Keeps a case-insensitive string-to-string map and converts it to and from XML "meta" elements
 * and "key::value" text lines. In the text forms, newlines inside values are stored as "||" and
 * turned back into newlines when read.
 */
package util.orga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

public class RvStringMap {
	public static final String SEP = "::";
	public static final String EMPTY_META = "";

	@NotNull
	protected final Map<String, String> m_mData;

	public RvStringMap() {
		// CASE_INSENSITIVE_ORDER makes "Name" and "name" the same key, so a later put replaces the
		// earlier entry. It also means a null key throws.
		m_mData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	public RvStringMap(RvStringMap source) {
		// Copying through the SortedMap constructor keeps the source's comparator, so the copy
		// stays case-insensitive.
		m_mData = new TreeMap<>((SortedMap<String, String>) source.m_mData);
	}

	public String put(String key, String val) {
		return m_mData.put(key, val);
	}

	public String remove(String key) {
		return m_mData.remove(key);
	}

	public void clear() {
		m_mData.clear();
	}

	public void putAll(@Nullable RvStringMap map) {
		if (map != null)
			m_mData.putAll(map.m_mData);
	}

	@Nullable
	public String get(String sKey) {
		return m_mData.get(sKey);
	}

	public @NotNull String getSafe(@Nullable String sKey) {
		// This check is needed because the case-insensitive comparator cannot compare a null key.
		if (sKey == null)
			return EMPTY_META;
		return m_mData.getOrDefault(sKey, EMPTY_META);
	}

	public Set<Map.Entry<String, String>> entrySet() {
		return m_mData.entrySet();
	}

	public boolean isEmpty() {
		return m_mData.isEmpty();
	}

	public int size() {
		return m_mData.size();
	}

	public void readXML(Element xml_node) {
		// Earlier contents are dropped even when no "meta" elements are found.
		m_mData.clear();
		NodeList lst = xml_node.getElementsByTagName("meta");
		if (lst == null || lst.getLength() <= 0) return;
		for (int j = 0; j < lst.getLength(); j++) {
			Element eltmp = (Element) lst.item(j);
			if (eltmp.getFirstChild() == null) continue;
			String str = eltmp.getFirstChild().getNodeValue();
			if (str.contains(RvStringMap.SEP)) {
				// split drops trailing empty parts, so "a::" yields a single part and the value
				// becomes EMPTY_META. For "a::b::c" only "b" is kept.
				String[] tmpSplit = str.split(RvStringMap.SEP);
				String val = EMPTY_META;
				if (tmpSplit.length > 1 && tmpSplit[1] != null) {
					val = tmpSplit[1].trim();
				}
				put(tmpSplit[0].trim(), val);
			}
		}
	}

	public Element writeXML(Document doc) {
		// Returns null rather than an empty element. The result is not attached to doc, so the
		// caller must append it.
		if (isEmpty()) return null;

		Element xml_node = doc.createElement("MetadataSet");
		for (Map.Entry<String, String> entry : entrySet()) {
			String key = entry.getKey();
			String dataStr = entry.getValue();
			Element xml_el = doc.createElement("meta");
			xml_el.appendChild(doc.createTextNode(key + RvStringMap.SEP + dataStr));
			xml_node.appendChild(xml_el);
		}

		return xml_node;
	}

	@Override
	public String toString() {
		return toString("\n");
	}

	public String toStringSingleLine() {
		return toString("; ");
	}

	public String toString(String sDelim) {
		if (isEmpty())
			return "Empty";
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, String> entry : entrySet()) {
			String key = entry.getKey();
			String dataStr = entry.getValue();
			if (dataStr == null)
				dataStr = "";
			if (str.length() != 0) {
				str.append(sDelim);
			}
			// A value "x\ny" is written as "key::x||y" so each entry stays on one line.
			str.append(key + RvStringMap.SEP + dataStr.replace("\n", "||"));
		}
		return str.toString();
	}

	public boolean fromString(String str) {
		m_mData.clear();
		return addFromString(str);
	}

	public boolean addFromString(String str) {
		// Returns false only for null or empty input. Otherwise it returns true even if no line
		// contained SEP.
		if (RvUtil.isNullOrEmpty(str))
			return false;
		String[] theLines = str.split("\n");
		for (int i = 0; i < theLines.length; ++i) {
			String line = theLines[i].trim();
			if (!line.contains(RvStringMap.SEP)) continue;
			// Splitting at the first SEP keeps later "::" in the value: "a::b::c" gives key "a",
			// value "b::c". The key is not trimmed after the split.
			int indexFirstOccurence = line.indexOf(RvStringMap.SEP);
			String sKey = line.substring(0, indexFirstOccurence);
			String sVal = (line.length() > (sKey.length() + RvStringMap.SEP.length()) ? line.substring(indexFirstOccurence + RvStringMap.SEP.length()) : "");
			m_mData.put(sKey, sVal.trim().replace("||", "\n"));
		}
		return true;
	}

	public void read(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		String str;
		while ((str = br.readLine()) != null) {
			String[] split = str.split(SEP);
			if (split.length >= 2)
				put(split[0].trim(), String.join(":", Arrays.copyOfRange(split, 1, split.length)).trim().replace("||", "\n"));
		}
	}

	public void forEach(BiConsumer<? super String, ? super String> consumer) {
		m_mData.forEach(consumer);
	}

	public Set<String> getKeys() {
		// This is a live view, so removing a key from it also removes the entry from the map.
		return m_mData.keySet();
	}
}
