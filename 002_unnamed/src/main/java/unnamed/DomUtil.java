package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import util.gen.RvUtilParsing;

/**
 * XML document helpers.
 */
public final class DomUtil {

	private DomUtil() {
	}

	/** Appends to parent an element named name holding the text value (empty where value is null). */
	public static boolean addTextChild(Document document, Element parent, String name, String value) {
		return RvUtilParsing.appendElement(document, parent, name, value);
	}
}
