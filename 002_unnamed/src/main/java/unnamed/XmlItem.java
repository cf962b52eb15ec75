package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An item of an item list file: the attributes and the text of its element.
 */
public class XmlItem {

	private final Map<String, String> attributes = new LinkedHashMap<>();
	private String text = "";

	public void readFrom(Element element) {
		attributes.clear();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			attributes.put(a.getNodeName(), a.getNodeValue());
		}
		text = element.getTextContent().trim();
	}

	/** The attribute's value, null when the element has none. */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public String getText() {
		return text;
	}
}
