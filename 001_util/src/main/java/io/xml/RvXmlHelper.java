/*
 * Static helpers for reading and building W3C DOM trees. Documents are parsed from a file, stream,
 * string or StringResource with a factory that has external entity and DTD loading turned off, and
 * they are written back to a file through the default Transformer. Read helpers find an attribute
 * or the first descendant with a given tag and turn its text into a boolean, number, quaternion or
 * point, using defaults or null where the code checks. Build helpers create nodes through the
 * parent's owner document and append them. Parse and write failures are logged through Rvlog and
 * returned as null or false, not thrown.
 */
package io.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jogamp.vecmath.Quat4d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import resource.StringResource;

import tuples.Points;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class RvXmlHelper
{	
	/**
	 * Live List view over a DOM NodeList, so children can be used with the collections and stream
	 * APIs. RandomAccess marks get as an indexed lookup, so callers may loop by index instead of
	 * using an iterator.
	 */
	static final class NodeListWrapper extends AbstractList<Node>
	implements RandomAccess
	{
		private final NodeList list;
		NodeListWrapper(NodeList l)
		{
			list = l;
		}
		
		/**
		 * Empty view used when there is no list to wrap, so callers can stream it without a null
		 * check.
		 */
		NodeListWrapper()
		{
			list = new NodeList() {

				@Override
				public Node item(int index) {
					return null;
				}

				@Override
				public int getLength() {
					return 0;
				}				
			};
		}
		
		@Override
		public Node get(int index)
		{
			return list.item(index);
		}

		@Override
		public int size()
		{
			return list.getLength();
		}
		/**
		 * Skips text, comment and other non-element nodes and casts the rest, so callers get only
		 * Element instances.
		 */
		public Stream<Element> elements()
		{
			return stream().filter(Element.class::isInstance).map(Element.class::cast);
		}
	}
	/**
	 * Only the setter and getter below touch this; the static helpers do not use it.
	 */
	private Element currentElement=null;
	public RvXmlHelper()
	{
		currentElement = null;
	}
	public void setCurrentElement(Element el)
	{
		currentElement = el;
	}
	public Element currentElement ()
	{
		return currentElement;
	}
	/**
	 * The output stream is opened before the transform, so the file is created or truncated even
	 * if writing later fails. Any transformer or IO error is logged and turned into false; the
	 * stream is closed in every case.
	 */
	public static boolean writeXMLFile(File file, Document doc, boolean bIndent)
	{
		try 
		{
		     // Prepare the DOM document for writing
		     Source source = new DOMSource(doc);

		     // Prepare the output file
		    
		     try (FileOutputStream out = new FileOutputStream(file))
		     {
		     Result result = new StreamResult(out);

		     // Write the DOM document to the file
		     TransformerFactory transformerFactory = TransformerFactory.newInstance();
		     Transformer transformer = transformerFactory.newTransformer();
		     
		     // "yes" asks the transformer to add line breaks and indentation; "no" writes the tree
		     // as it stands.
		     transformer.setOutputProperty(OutputKeys.INDENT, bIndent ? "yes" : "no");
		     transformer.transform(source, result);
		     }		     
		} catch (TransformerException|TransformerFactoryConfigurationError|IOException e)
		{			
        	Rvlog.logger.error("XML writing : exception on "+file.getName());
        	Rvlog.logger.error(Rvlog.toString(e));
			return false;			
		}
		return true;
	}
	// returns empty string or null if not found
	public static String getTextAttribute(Element ele, String tagName)
	{
	    String textVal = null;
		// DOM getAttribute gives an empty string, not null, for a missing attribute, so callers
		// check with isNullOrEmpty.
		textVal = ele.getAttribute(tagName);
	    return textVal;
	}

	   // factory that never resolves external entities or DTDs
	   private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	   {
		   // setFeature throws ParserConfigurationException when the parser lacks a feature; the
		   // parse methods catch it and return null.
		   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   return dbf;
	   }

	   /**
	    * Parse the XML file and create the org.w3c.dom.Document out of it
	    */
	   public static Document parseXMLFile(File file)
	   {	      
		  // The file stream is closed here; the caller gets either a parsed document or null.
		  try(InputStream inStream = new FileInputStream(file))
		  {
			  return parseXMLStream(inStream);
		  }
		  catch (Exception e)
		  {
	        	Rvlog.logger.error("XML parsing : exception reading : "+file.getName());
	        	Rvlog.logger.error(Rvlog.toString(e));
				return null;		
		  }
		  
	   }
	   /**
	    * The caller opens and owns inStream; this method does not close it.
	    */
	   public static Document parseXMLStream(InputStream inStream)
	   {
	      //get the factory
		  try
		  {
			  DocumentBuilderFactory dbf = newDocumentBuilderFactory();

		      //Using factory get an instance of document builder
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      //parse using builder to get DOM representation of the XML file
		      
		      Document dom = db.parse(inStream);
		      // Merges adjacent text nodes, so getTextValue's first-child read sees the whole text
		      // of an element.
		      dom.normalize();
		      return dom;
		  }
		  catch (Exception e)
		  {
	        	Rvlog.logger.error("parseXmlStream : exception reading");
	        	Rvlog.logger.error(Rvlog.toString(e));
				return null;		
		  }
	      
	   }
	public static Document parseXML(String data)
	{
		 try
		{
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		     //Using factory get an instance of document builder
		     DocumentBuilder db = dbf.newDocumentBuilder();
		     //parse using builder to get DOM representation of the XML file
		     Document dom = db.parse(new InputSource(new StringReader(data)));
		     dom.normalize();
		     return dom;
		}
		catch (Exception e)
		{
		   	Rvlog.logger.error("parseXmlStream : exception reading");
	    	Rvlog.logger.error(Rvlog.toString(e));
		   return null;
		}
	}
	public static Document parseXML(StringResource data)
	{
		 try
		{
			// Errors thrown while loading the resource are caught and logged like parse errors,
			// and null is returned.
			return parseXML(data.loadNow());
		}
		catch (Exception e)
		{
		   	Rvlog.logger.error("parseXmlStream : exception reading");
	    	Rvlog.logger.error(Rvlog.toString(e));
		   return null;
		}
	}	  
	 public static boolean getBooleanAttribute (Element ele, String attrName, boolean defaultVal)
	 {
		 String attribute = getTextAttribute(ele, attrName);
		 if (RvUtil.isNullOrEmpty(attribute))
			 return defaultVal;
		 else
		 {
			 // Trimmed and case-insensitive: " TRUE " and "1" give true, while "yes" or "0" give
			 // false. Only a missing or empty attribute gives defaultVal.
			 String trim = attribute.trim();
			 if (trim.equalsIgnoreCase("true") || trim.equals("1"))
				 return true;
			 return false;			
		 }
	 }	 
	 public static double getDoubleAttribute (Element ele, String attrName, double defaultVal)
	 {
		 String attribute = getTextAttribute (ele, attrName);
		 if (RvUtil.isNullOrEmpty(attribute))
			 return defaultVal;
		 else
		 {
			 // NaN is passed as the fallback, so any NaN result is replaced by defaultVal below.
			 Number numVal = RvUtilParsing.string2Number(attribute, Double.NaN);
			 double doubleValue = numVal.doubleValue();
			 if (Double.isNaN(doubleValue)) return defaultVal;
			 return doubleValue;
		 }
	 }
	 public static String getTextValue(Element ele, String tagName)
	 {
		 return getTextValueWarn(ele, tagName, false);
	 }
	 // returns empty string or null if not found
	 public static String getTextValueWarn(Element ele, String tagName, boolean bWarn)
	 {
		    String textVal = null;
		    // getElementsByTagName searches all descendants in document order, not only direct
		    // children, so a nested element with the same tag can match.
		    NodeList nl = ele.getElementsByTagName(tagName);
		    if(nl != null && nl.getLength() != 0) 
		    {
		    	Element el = (Element)nl.item(0);		        
		    	if(el.getFirstChild() != null)
		    		{
			    		// Gives the value of the first child node only; if that child is an
			    		// element, DOM returns null for its value.
			    		textVal = el.getFirstChild().getNodeValue();
			    	
		    		}
		    }
		    else
		    {
		    	if (bWarn)
		    		Rvlog.logger.warn("Missing XML tag: " + tagName);		    	
		    }
		    return textVal;
		}
	public static int getIntValue(Element ele, String tagName)
	{
		// A missing tag gives null text, which is passed to string2Number with a fallback of 0.
		return (RvUtilParsing.string2Number(getTextValue(ele, tagName) , 0)).intValue();
	}
	public static long getLongValue(Element ele, String tagName)
	{
		// Long.parseLong throws NumberFormatException on null or non-numeric text.
		return Long.parseLong(RvXmlHelper.getTextValue(ele, tagName));
	}
	public static NodeList getChildrenWithName(Element ele, String tagName)
	{
	    NodeList children = ele.getElementsByTagName(tagName);
		return children;
	}
	public static Element getFirstChild(Element ele, String tagName)
	{
		NodeList nl = ele.getElementsByTagName(tagName);
		if (nl!=null && nl.getLength() > 0)
		    return (Element)nl.item(0);
		else
		return null;
	}
	public static Element getChildById (Element ele, String id)
	{
		// Unlike the tag lookups, this looks only at direct children; grandchildren are never
		// matched.
		final NodeList nl = ele.getChildNodes();		
		@SuppressWarnings("hiding")
		final Predicate<Element> pred = n1 -> compareAttribute(n1, "id", id);
		// findAny on this sequential stream returns some child whose id matches; null is returned
		// when none does.
		final Optional<Element> n = asListInternal(nl).elements().filter(pred).findAny();
		return n.orElse(null);
	}
	private static boolean compareAttribute (Element n, String attributeName, String attributeValue)
	{
		return RvUtil.equalityCheck(attributeValue, n.getAttribute(attributeName));		
	}

	public static Element appendChild(Element parent, String name, String content)
	{
		Element child = appendChildWithNodeName(parent, name);
		appendTextNode(child, content);
		
		return child;
	}

	public static Element appendChildWithNodeName(Element parent, String name)
	{
		// Creating the node from the parent's owner document is what allows appending it without
		// importNode.
		Element ret = parent.getOwnerDocument().createElement(name);
		parent.appendChild(ret);
		return ret;	
	}
	public static void appendCData(Element parent, String content)
	{
		// A CDATA section is kept as a Text node, so the content is not escaped as markup when
		// written.
		Text txt = parent.getOwnerDocument().createCDATASection(content);
		parent.appendChild(txt);
	}
	public static void appendTextNode(Element parent, String content)
	{
	    Text txt = parent.getOwnerDocument().createTextNode(content);
	    parent.appendChild(txt);
	}
	public static double getDoubleValue(Element xml_node, String string, double defaultValue)
	{
		String textValue = RvXmlHelper.getTextValue(xml_node, string);
		// Only null text gives the default at once; an empty or non-numeric string goes to the
		// parser and falls back only if the result is NaN.
		if (textValue != null) {
			Number numVal = RvUtilParsing.string2Number(textValue, Double.NaN);
			double doubleValue = numVal.doubleValue();
			if (Double.isNaN(doubleValue)) return defaultValue;
			return doubleValue;
		}
		else
			return defaultValue;
	}
	
	public static void deleteNullNode(Node racine)
	{
		NodeList nl = racine.getChildNodes();
		for (int i=0; i<nl.getLength(); i++)
		{
			// Removes text children whose value is null; every other child is searched in turn by
			// the recursive call.
			if (nl.item(i).getNodeType() == Node.TEXT_NODE && nl.item(i).getNodeValue() == null){
				nl.item(i).getParentNode().removeChild(nl.item(i));
				Rvlog.logger.error("Deleted a null node from XML file : "+nl.toString());
			}
			else
			{
				deleteNullNode(nl.item(i));
			}
		}
	}

	/**
	 * @param element
	 * @return tag names of all descendant elements
	 */
	public static Collection<String> getElementAllTagName(Element element)
	{
		return getAllChildrenTagNameElement(element, "*");
	}
	
	public static Quat4d getQuatFromXML(Element quatXml) 
	{
		// The XML lists w first, but Quat4d takes (x, y, z, w), so w is passed last. Every one of
		// the w, x, y and z children must be present.
		double w = RvUtilParsing.parseFloat(getFirstChild(quatXml, "w").getTextContent());
		double x = RvUtilParsing.parseFloat(getFirstChild(quatXml, "x").getTextContent());
		double y = RvUtilParsing.parseFloat(getFirstChild(quatXml, "y").getTextContent());
		double z = RvUtilParsing.parseFloat(getFirstChild(quatXml, "z").getTextContent());
		return new Quat4d(x, y, z, w);
	}
	public static Points.Point3d getPointFromXML(Element pointXml) 
	{
		double x = RvUtilParsing.parseFloat(getFirstChild(pointXml, "x").getTextContent());
		double y = RvUtilParsing.parseFloat(getFirstChild(pointXml, "y").getTextContent());
		double z = RvUtilParsing.parseFloat(getFirstChild(pointXml, "z").getTextContent());
		return new Points.Point3d(x, y, z);
	}
	
	public static Collection<String> getAllChildrenTagNameElement(Element element, String parentName)
	{
		// parentName is used as the tag filter; "*" matches every descendant, which is how
		// getElementAllTagName gets all tag names. A null element gives an empty list.
		Collection<String> list = new ArrayList<>();
		if (element!=null)
		{
			NodeList children = RvXmlHelper.getChildrenWithName(element, parentName);
			if (children != null) {
				for (int i = 0; i < children.getLength(); i++) {
					// getElementsByTagName returns only elements, so this cast holds.
					Element elt = (Element) children.item(i);
					list.add(elt.getTagName());
				}
				return list;
			}
		}
		return list;
	}
	public static List<Node> asList (NodeList n) {
	      // Gives an immutable empty list when RvUtil reports the NodeList null or empty,
	      // otherwise a live view.
	      return RvUtil.isNullOrEmpty(n) 
	            ? Collections.emptyList() 
	            : new NodeListWrapper(n);
	}
	static NodeListWrapper asListInternal(NodeList n) {
	      return RvUtil.isNullOrEmpty(n) 
	            ? new NodeListWrapper() 
	            : new NodeListWrapper(n);
	}
	/**Add a new Element in the document xml.
	 * 
	 * @param doc
	 * @param parentElement
	 * @param key
	 * @param value
	 */
	public static boolean addElementToXML(Document doc, Element parentElement, String key, String value)
	{
		// doc should own parentElement; DOM rejects appending a node created by another document.
		if (key != null && value != null)
		{
			Element newElement = doc.createElement(key);
			newElement.appendChild(doc.createTextNode(value));
			parentElement.appendChild(newElement);
			return true;
		}
		else
		{
	    	// A null key or value is logged and reported as false, and nothing is added.
	    	Rvlog.errors("Cannot write {0}::{1} pair to XML", key, value);
		}
		return false;
	}
}
