/*
 * Loads the cone templates from an XML file: each cone_template element under the document root
 * becomes a ConeTemplateConfig, kept in document order.
 */
package util.config;

import io.xml.RvXmlHelper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConeTemplatesConfig
{
	private List<ConeTemplateConfig> m_coneTemplates;
	
	public List<ConeTemplateConfig> getConeTemplates()
	{
		// Stays null when readXML was never called or the file was missing, so callers get null
		// rather than an empty list.
		if (m_coneTemplates != null)
		{
			return Collections.unmodifiableList(m_coneTemplates);
		}
		else
		{
			return null;
		}
	}
	
	public void readXML(File configConeTemplateFile)
	{
		// Load the cone_templates
		if (configConeTemplateFile.exists())
		{
			Document doc = RvXmlHelper.parseXMLFile(configConeTemplateFile);
			Element root = doc.getDocumentElement();
			
			NodeList nodeList = root.getElementsByTagName("cone_template");
			m_coneTemplates = new LinkedList<ConeTemplateConfig>();
			for (int i=0;i<nodeList.getLength();i++)
			{
				Node node = nodeList.item(i);
				ConeTemplateConfig coneTemplate = new ConeTemplateConfig();
				coneTemplate.readXML((Element)node);
				m_coneTemplates.add(coneTemplate);
			}
		}
	}
}
