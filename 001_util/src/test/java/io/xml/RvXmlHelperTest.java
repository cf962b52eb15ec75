/*
 * Builds a small XML document through RvXmlHelper, writes it to a file, parses it back and reads
 * typed values from attributes and child elements. The second test checks the fallbacks: defaults
 * for absent or unparsable values, null for missing elements, and null for malformed input instead
 * of an exception.
 */
package io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tuples.Points;

class RvXmlHelperTest
{
  @Test
  void writtenDocumentReadsBack(@TempDir Path dir) throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("project");
    doc.appendChild(root);
    // The value has spaces and capitals, yet getBooleanAttribute reads it as true, so the text is
    // trimmed and compared without case.
    root.setAttribute("visible", " TRUE ");
    root.setAttribute("scale", "2.5");
    Element station = RvXmlHelper.appendChildWithNodeName(root, "station");
    station.setAttribute("id", "S2");
    Element pos = RvXmlHelper.appendChildWithNodeName(station, "position");
    RvXmlHelper.appendChild(pos, "x", "1.5");
    RvXmlHelper.appendChild(pos, "y", "-2");
    RvXmlHelper.appendChild(pos, "z", "3");
    // addElementToXML adds a child whose text is the value and returns true; with a null value it
    // adds nothing and returns false.
    assertTrue(RvXmlHelper.addElementToXML(doc, root, "count", "42"));
    assertFalse(RvXmlHelper.addElementToXML(doc, root, "none", null));

    File file = dir.resolve("p.xml").toFile();
    assertTrue(RvXmlHelper.writeXMLFile(file, doc, false));

    Element read = RvXmlHelper.parseXMLFile(file).getDocumentElement();
    assertTrue(RvXmlHelper.getBooleanAttribute(read, "visible", false));
    assertEquals(2.5, RvXmlHelper.getDoubleAttribute(read, "scale", 0), 0);
    // The child element "count" holds the text 42, which reads back both as an int and as a long.
    assertEquals(42, RvXmlHelper.getIntValue(read, "count"));
    assertEquals(42L, RvXmlHelper.getLongValue(read, "count"));
    // getChildById searches the children for the one whose id attribute is S2.
    Element s = RvXmlHelper.getChildById(read, "S2");
    // The point is assembled from the text of the x, y and z children of the position element.
    assertEquals(new Points.Point3d(1.5, -2, 3), RvXmlHelper.getPointFromXML(RvXmlHelper.getFirstChild(s, "position")));
  }

  @Test
  void defaultsAndBadInput(@TempDir Path dir) throws Exception
  {
    Element e = RvXmlHelper.parseXML("<a flag='yes' d='abc'><n>x</n></a>").getDocumentElement();
    // any text other than true/1 is false, an absent attribute gives the default
    assertFalse(RvXmlHelper.getBooleanAttribute(e, "flag", true));
    assertTrue(RvXmlHelper.getBooleanAttribute(e, "missing", true));
    // The attribute "abc" does not parse as a number, so the default 7 comes back.
    assertEquals(7, RvXmlHelper.getDoubleAttribute(e, "d", 7), 0);
    assertEquals(7, RvXmlHelper.getDoubleValue(e, "missing", 7), 0);
    // Text that is not an integer gives 0, not an exception.
    assertEquals(0, RvXmlHelper.getIntValue(e, "n"));
    assertNull(RvXmlHelper.getTextValue(e, "missing"));
    assertNull(RvXmlHelper.getChildById(e, "none"));

    // An unclosed element makes parseXML return null.
    assertNull(RvXmlHelper.parseXML("<a><b></a>"));
    Path bad = Files.writeString(dir.resolve("bad.xml"), "not xml");
    assertNull(RvXmlHelper.parseXMLFile(bad.toFile()));
    // external entities are not resolved
    Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
    Document xxe = RvXmlHelper.parseXML("<!DOCTYPE a [<!ENTITY e SYSTEM '" + secret.toUri() + "'>]><a>&e;</a>");
    // Either parsing is refused outright (null) or the entity is left unexpanded; in both cases
    // the file's text never reaches the document.
    assertTrue(xxe == null || !xxe.getDocumentElement().getTextContent().contains("SECRET"));
  }
}
