package util.orga;

import app.deitem.WriteBinaryParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import notifications.NullNotification;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.RvUtil;

/*
 * Stocke des paires (nom : valeur)
 * ajoutées par l'utilisateur
 * via 
 * <meta> metaName :: value </meta>
 * 
 */
/**
 * The Class RvMetadataSet.
 */
public class RvMetadataSet {
	
	/**
	 * The Constant KEY_MEAN_SQUARE_FIT_PARAMETERS.
	 */
	public static final String KEY_MEAN_SQUARE_FIT_PARAMETERS = "meanSquareFitParameters";
	
	/** The Constant SEP. */
	public static final String SEP = "::";
	@Deprecated
	protected RvConfigurationManager metadataManager = null;

	/**
	 * Instantiates a new rv metadata set.
	 */
	public RvMetadataSet()
	{
		metadataManager = new RvConfigurationManager();
	}

	/**
	 * Instantiates a new rv metadata set.
	 *
	 * @param source the source
	 */
	public RvMetadataSet(@Nullable RvMetadataSet source)
	{
		// A null source leaves the manager null; most methods then throw, while getStringMetadata
		// and addFromString handle that state.
		if (source == null) this.metadataManager = null;
		else this.metadataManager = new RvConfigurationManager(source.metadataManager);
	}

	/**
	 * Adds the metadata.
	 *
	 * @param key the key
	 * @param val the val
	 */
	public void addMetadata(String key, Object val)
	{
		this.metadataManager.setConfigurationItem(key, val);
	}

	/**
	 * Removes the metadata.
	 *
	 * @param key the key
	 */
	public void removeMetadata(String key)
	{
		this.metadataManager.removeConfigurationItem(key);
	}

	/**
	 * Removes all the metadata.
	 */
	public void removeAll()
	{
		metadataManager.removeAllConfigurationItems();
	}

	/**
	 * Adds a RvMetadataSet to this RvMetadataSet.
	 *
	 * @param aSet the a set
	 */
	public void addMetadata(@Nullable RvMetadataSet aSet)
	{
		if (aSet == null) return;
		this.metadataManager.add(aSet.metadataManager);
	}

	/**
	 * Adds the metadata.
	 *
	 * @param map the map
	 */
	// also add a map imported from another source
	public void addMetadata(@Nullable RvStringMap map)
	{
		if (map == null) return;
		metadataManager.add(map);
	}

	/**
	 * Gets the string metadata.
	 *
	 * @param key the key
	 * @return the string metadata
	 */
	public @NotNull String getStringMetadata(String key)
	{
		return getStringMetadata(key, "");
	}

	/**
	 * Gets the string metadata.
	 *
	 * @param key         the key
	 * @param valueIfNull the value if null
	 * @return the string metadata
	 */
	public String getStringMetadata(String key, String valueIfNull)
	{
		if (key == null) return valueIfNull;
		if (this.metadataManager == null) return valueIfNull;
		if (!this.metadataManager.containsConfigurationItem(key)) return valueIfNull;
		Object val = this.metadataManager.getConfigurationItem(key);
		return (val != null ? val.toString() : valueIfNull);
	}

	/**
	 * Gets the iterable set.
	 *
	 * @return the iterable set
	 */
	public Set<Map.Entry<Object, Object>> getIterableSet()
	{
		return this.metadataManager.getiterableSet();
	}

	/**
	 * Gets the metadata.
	 *
	 * @param key the key
	 * @return the metadata
	 */
	public @Nullable Object getMetadata(@Nullable String key)
	{
		// Checking containment first makes an absent key and a key stored with a null value both
		// return null.
		if (!this.metadataManager.containsConfigurationItem(key))
		{
			return null;
		}
		return this.metadataManager.getConfigurationItem(key);
	}

	/**
	 * Checks if is empty.
	 *
	 * @return true, if is empty
	 */
	public boolean isEmpty()
	{
		if (this.metadataManager.nbConfigurationItems() <= 0) return true;
		return false;
	}

	/**
	 * Read XML.
	 *
	 * @param xml_node the xml node
	 */
	public void readXML(Element xml_node)
	{
		// Existing metadata is discarded first, so a node without any meta element leaves the set
		// empty rather than unchanged.
		metadataManager = new RvConfigurationManager();
		NodeList lst = xml_node.getElementsByTagName("meta");
		if (lst == null || lst.getLength() <= 0) return;
		for (int j = 0; j < lst.getLength(); j++)
		{
			Element eltmp = (Element) lst.item(j);
			// A meta element with no child node, such as an empty element, is skipped.
			if (eltmp.getFirstChild() == null) continue;
			String str = eltmp.getFirstChild().getNodeValue();
			if (!str.contains(SEP)) continue;

			// lire les Utilisateurs Metadata -----
			String[] tmpSplit = str.split(SEP);

			String val = "";
			if (tmpSplit.length > 1 && tmpSplit[1] != null) val = tmpSplit[1].trim();
			this.addMetadata(tmpSplit[0].trim(), val);
		}
	}

	/**
	 * Write XML.
	 *
	 * @param doc the doc
	 * @return the element
	 */
	public Element writeXML(Document doc)
	{
		// An empty set writes no element at all; callers receive null and must check for it before
		// appending.
		if (this.isEmpty()) return null;

		Element xml_node = doc.createElement("MetadataSet");
		// Keys are read by position and cast to String, so every stored key must be a String for
		// writing to succeed.
		for (int i = 0; i < metadataManager.nbConfigurationItems(); i++)
		{
			String key = (String)metadataManager.configurationItemKey(i);
			String dataStr = this.getStringMetadata(key);

			Element xml_el = doc.createElement("meta");
			xml_el.appendChild(doc.createTextNode(key + SEP + dataStr));
			xml_node.appendChild(xml_el);
		}
		return xml_node;
	}

	/**
	 * Write.
	 *
	 * @param out the out
	 */
	public void write(PrintWriter out)
	{
		if (this.isEmpty()) return;

		out.println("-- METADASET --");
                out.println(this.toString());
                out.println("-- METADASET END --");
	}

	/**
	 * Creates a basic Rivelaine metadata String containing all the Metadata Key::Value pairs, separated by <code>\n</code>.<br>This is useful for a basic Stringified version of the Metadata set.<br>
	 * However, you shouldn't rely on this method if you're serializing data. Instead use {@link #toStringSingleLine}, or {@link #serialize()}.
	 */
	@Override
	public @NotNull String toString()
	{
		return this.serialize();
	}
	
	/**
	 * Convenient version of {@link #serialize(WriteBinaryParameters)}, outputting a String of the Metadata<br> set on a single line, with newlines inside values escaped as <code>||</code>.
	 */
	public @NotNull String toStringSingleLine() {
		return serialize(new WriteBinaryParameters().setDelim("; "));
	}
	
	/**
	 * Convenience version of {@link #serialize(WriteBinaryParameters)} with appropriate parameters forreading by {@link RvMetadataSet#fromString(String)}
	 * @return a <code>\n</code> delimited String (multiline to avoid mixing with other data) compatible with {@link #fromString(String)}
	 */
	public @NotNull String serialize()
	{
		return this.serialize(new WriteBinaryParameters().setDelim("\n"));
	}
	
	/**
	 * Serializes the metadata set as Key::Value entries joined by the delimiter of the given parameters.
	 * 
	 * @param params The optional parameters to pass in for the serialization.
	 * @return a String delimited by the parameters' delimiter
	 */
	public @NotNull String serialize(@Nullable WriteBinaryParameters params) {
		List<String> entries = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : this.getIterableSet())
		{
			String key = (String)entry.getKey();
			String dataStr = entry.getValue() != null ? entry.getValue().toString() : "";
			entries.add(writeEntry(key, dataStr));
		}
		
        addRules(params, entries);
		// A null params reaches this line only after addRules has already dereferenced it, so
		// callers must pass non-null parameters despite the annotation.
		return String.join(params.getDelim(), entries);
	}
	private String writeEntry(@NotNull String key, @Nullable String dataStr) {
		if (dataStr == null) dataStr = "";
		// Newlines inside a value become "||" so each entry stays on one line; addFromString and
		// read turn "||" back into newlines, so a value that already holds "||" comes back with a
		// newline instead.
		return key + RvMetadataSet.SEP + dataStr.replace("\n", "||");
	}
	
	protected boolean addRules(@NotNull WriteBinaryParameters params, @NotNull List<String> entries) {
		RvRuleManager parser = params.getParser();
		IRvPropertyProvider prov = params.getProvider();
		// Rule entries are appended only when the parameters carry both a parser and a property
		// provider; otherwise the output holds only the stored pairs.
		if(parser == null || prov == null) return false;
		List<String> vOutPMs = new ArrayList<>();
		List<String> vBubbles = new ArrayList<>();
		Consumer<RuleNode> applyExtracts = (nodeRuleAction) -> evalRulesForVSZ(prov, vOutPMs, vBubbles, (RuleAction) nodeRuleAction);
		parser.walkNodes(applyExtracts, prov);
		entries.add(writeEntry("RULES_OUT_PM", String.join("||", vOutPMs)));
		entries.add(writeEntry("RULES_BUBBLES", String.join("||", vBubbles)));
		return true;
	}
	private void evalRulesForVSZ(IRvPropertyProvider prov, List<String> vOutPMs, List<String> vBubbles, RuleAction nodeRuleAction) {
		RvRuleManager.EvaluatedRule valuesOutPM = RvRuleManager.evalOutPMRule(nodeRuleAction, prov);
		addMetaDataFromRules(prov, vOutPMs, valuesOutPM);

		RvRuleManager.EvaluatedRule bubbleVals = RvRuleManager.evalBubbleRule(nodeRuleAction, prov, NullNotification.NULL);
		addMetaDataFromRules(prov, vBubbles, bubbleVals);
	}
	/**
	 * Adds the evaluated rule as a string to the provided list, taking into account custom properties.
	 */
	protected void addMetaDataFromRules(IRvPropertyProvider provider, List<String> list, RvRuleManager.EvaluatedRule evaluatedRule) {
		if (evaluatedRule != null) {
		    // The all-custom marker expands into one entry per custom property attribute, each
		    // evaluated against the provider, instead of a single serialized rule.
		    if(evaluatedRule.prop == IProperty.PROP_ALL_CUSTOM) {
		        RvCustomProperty.streamAttributes().forEach((customProperty) -> list.add(customProperty.parseAsString(provider)));
		    } else {
		        list.add(evaluatedRule.serialize());
		    }
		}
	}

	/**
	 * Parses a Rivelaine-compatible metadata String date (as per {@link #toString()}), resetting the metadata stored in the current metadata set.
	 * 
	 * @param str the str
	 */
	public void fromString(String str) {
		// Resetting the manager before parsing makes this replace the contents, whereas
		// addFromString keeps existing keys and overwrites matching ones.
		this.metadataManager = new RvConfigurationManager();
		addFromString(str);
	}
	
	/**
	 * Parses a Rivelaine-compatible metadata String (as per {@link #toString()}), adding metadata to the current metadata set.<br> Note that no values will be removed, just added if need be.
	 * 
	 * @param str the str
	 */
	public void addFromString(String str) {
		// A null or empty string leaves the set untouched, including a null manager; only
		// non-empty input creates one.
		if (RvUtil.isNullOrEmpty(str)) {
			return;
		}
		if (this.metadataManager == null) {
			this.metadataManager = new RvConfigurationManager();
		}
		// lire les Utilisateurs Metadata -----
		String[] theLines = str.split("\n");
		for (int i = 0; i < theLines.length; i++) {
			String line = theLines[i].trim();
			if (!line.contains(RvMetadataSet.SEP)) continue;
			int indexFirstOccurence = line.indexOf(RvMetadataSet.SEP);
			String myKey = line.substring(0, indexFirstOccurence);
			
			// Only the first "::" splits key from value, so "a::b::c" stores key "a" with value
			// "b::c". A line ending right after the separator gives an empty value.
			String myVal = line.length() > myKey.length() + RvMetadataSet.SEP.length() ? line.substring(indexFirstOccurence + RvMetadataSet.SEP.length()) : "";
			// The key is not trimmed here, unlike in readXML and read, so "k ::v" stores the key
			// "k " with its trailing space.
			this.metadataManager.setConfigurationItem(myKey, myVal.trim().replace("||", "\n"));
		}
	}

	/**
	 * Read.
	 *
	 * @param reader the reader
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void read(java.io.Reader reader) throws IOException
	{
		BufferedReader br = new BufferedReader(reader);
		String str;

		while ((str = br.readLine()) != null)
		{
			// lire les Utilisateurs Metadata -----
			String[] split = str.split(SEP);
			if (split.length < 2) continue;
			// Unlike addFromString, the line is split on every "::" and the pieces are rejoined
			// with a single ":", so "a::b::c" stores value "b:c". A line with nothing after the
			// first separator yields fewer than two pieces and is skipped.
			this.addMetadata(split[0].trim(), String.join(":", Arrays.copyOfRange(split, 1, split.length)).trim().replace("||", "\n"));
		}
	}

	/**
	 * Put all to the metadata set.
	 *
	 * @param copyFrom the copy from
	 */
	public void putAll(RvMetadataSet copyFrom)
	{
		this.metadataManager.putAll(copyFrom.metadataManager);
	}

	/**
	 * Put all to the metadata set.
	 *
	 * @param copyFrom the copy from
	 */
	public void putAll(RvStringMap copyFrom)
	{
		this.metadataManager.add(copyFrom);
	}

	/**
	 * Gets the keys.
	 *
	 * @return the keys
	 */
	public Object[] getKeys()
	{
		return this.metadataManager.getKeys();
	}

	/**
	 * Clear the metadata set.
	 */
	public void clear()
	{
		this.metadataManager.removeAllConfigurationItems();
	}

        public void forEach(@NotNull BiConsumer<Object, Object> consumer) {
                this.metadataManager.m_configurationTable.forEach(consumer);
        }
}
