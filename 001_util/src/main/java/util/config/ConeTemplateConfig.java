/*
 * Holds one cone template read from an XML element: its name and labelKey attributes plus one
 * ConeTemplateItemConfig for each cone_template_item element. toString gives the display text and
 * prefers the translated label over the plain name.
 */
package util.config;

import io.xml.RvXmlHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.RvTranslation;

public class ConeTemplateConfig
{
	private String name = null;
	private String labelKey = null;
	private List<ConeTemplateItemConfig> cones = null;
	
	public String getName()
	{
		return name;
	}
	
	public String getLabelKey()
	{
		return labelKey;
	}
	
	public List<ConeTemplateItemConfig> getConeTemplateItems()
	{
		// The returned list is a read-only view. Before readXML has run, cones is null and this
		// call throws a NullPointerException.
		return Collections.unmodifiableList(cones);
	}
	
	@Override
	public String toString()
	{
		// An empty labelKey falls back to the name, which can itself be null.
		if (getLabelKey() == null && getName() == null)
		{
			return null;
		}
		else if (getLabelKey() == null || getLabelKey().isEmpty())
		{
			return getName();
		}
		else
		{
			RvTranslation trans = new RvTranslation(getLabelKey());
			return trans.toString();
		}
	}
	
	public void readXML(Element ele)
	{
		this.name = RvXmlHelper.getTextAttribute(ele, "name");
		this.labelKey = RvXmlHelper.getTextAttribute(ele, "labelKey");
		this.cones = new LinkedList<ConeTemplateItemConfig>();
		// getElementsByTagName also finds items nested deeper than the direct children. Each call
		// to readXML replaces the earlier list.
		NodeList nodeList = ele.getElementsByTagName("cone_template_item");
		for (int i=0; i<nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			ConeTemplateItemConfig cone = new ConeTemplateItemConfig();
			cone.readXML((Element)node);
			this.cones.add(cone);
		}
	}
}
