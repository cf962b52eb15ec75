package unnamed;

import java.util.List;

import org.jogamp.vecmath.Quat4d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import io.xml.RvXmlHelper;
import tuples.Points;

/** The XML helpers of {@link RvXmlHelper} under the names this part calls them by. */
public class XmlHelper extends RvXmlHelper {

	/** Text of the first descendant named tag, or null. */
	public static String getChildText(Element ele, String tag) {
		return getTextValue(ele, tag);
	}

	public static String readText(Element ele, String tag) {
		return getTextValue(ele, tag);
	}

	public static int getChildInt(Element ele, String tag) {
		return getIntValue(ele, tag);
	}

	public static double getChildDouble(Element ele, String tag, double defaultValue) {
		return getDoubleValue(ele, tag, defaultValue);
	}

	public static Element findFirstByTag(Element ele, String tag) {
		return getFirstChild(ele, tag);
	}

	/** Appends a child element named name holding content, and returns it. */
	public static Element appendTextChild(Element parent, String name, String content) {
		return appendChild(parent, name, content);
	}

	/** Appends a child element named name holding content to parent of doc, and returns it. */
	public static Element appendNamedText(Document doc, Element parent, String name, String content) {
		Element child = doc.createElement(name);
		child.appendChild(doc.createTextNode(content));
		parent.appendChild(child);
		return child;
	}

	public static List<Node> toNodeList(NodeList nodes) {
		return asList(nodes);
	}

	public static Points.Point3d parseVector3(Element ele) {
		return getPointFromXML(ele);
	}

	public static Quat4d parseQuat4d(Element ele) {
		return getQuatFromXML(ele);
	}
}
