package orys.io;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import orys.object.RvDoorFrameItem;
import orys.object.RvEarthingTerminalItem;
import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import orys.view.Dialog_ManageDuplicate;

import rv3D.Nullable;

import tasks.RvTask;

import util.orga.RvMessageManager;

/**
 * Import of civil engineering elements (DAC) from files.
 */
public class RvIoElementGC
{
	/** What to do with an imported element whose ID already exists */
	public enum RESPONSE
	{
		/** no choice made yet */
		NOTHING,
		/** keep the existing element, this time */
		SKIP,
		/** replace the existing element, this time */
		REPLACE,
		/** keep the existing elements for all the next duplicates */
		SKIPALL,
		/** replace the existing elements for all the next duplicates */
		REPLACEALL,
		/** stop the import */
		CANCEL
	}

	/** keys read by the theoretical geometry of the elements (processTheoricData_DUM), in the native system of the project */
	private static final Set<String> THEORIC_KEYS = Set.of("U", "V", "CENTER", "LENGTH U", "LENGTH V", "LENGTH VINT", "LENGTH N", "HOLE TYPE");

	private final RvAppState m_appState;
	private final RvMessageManager m_messageMgr;

	public RvIoElementGC(RvAppState appState, RvMessageManager messageMgr)
	{
		m_appState = appState;
		m_messageMgr = messageMgr;
	}

	/**
	 * Reads a file of elements: each child of its root is an element, whose attributes and
	 * {@code <item name="..." value="..."/>} children give its data. The keys of THEORIC_KEYS go
	 * to its theoretical data, the others to its metadata; "famille" picks its kind and "ID" is its
	 * name. An element whose name and family already exist under fatherGroupNode is skipped or
	 * replaced as the user answers.
	 * @param task not used for progress, may be null
	 * @return false if the file can't be read or the user cancelled
	 */
	public boolean load(String path, RvGroupStructureNode fatherGroupNode, @Nullable RvTask task)
	{
		NodeList elements;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			elements = dbf.newDocumentBuilder().parse(new File(path)).getDocumentElement().getChildNodes();
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			m_messageMgr.logMessage("ERROR", path + " : " + e);
			return false;
		}
		RvProject project = fatherGroupNode.getRelatedProject();
		RvDEItemGroup group = fatherGroupNode.getItemGroup();
		RESPONSE all = RESPONSE.NOTHING;
		int count = 0;
		for (int i = 0; i < elements.getLength(); i++)
		{
			if (!(elements.item(i) instanceof Element element))
				continue;
			Map<String, String> data = readData(element);
			String family = data.getOrDefault("famille", "");
			String name = data.getOrDefault("ID", "");
			RvElementGCItem item = create(family, project);
			if (item == null)
			{
				m_messageMgr.logMessage("ERROR", name + " : unknown family " + family);
				continue;
			}
			RvDEItem existing = find(group, name, family);
			if (existing != null)
			{
				RESPONSE response = all;
				if (response == RESPONSE.NOTHING)
				{
					Dialog_ManageDuplicate dialog = new Dialog_ManageDuplicate(m_appState.getApplicationFrame(), name, family);
					dialog.setVisible(true);
					response = dialog.getResponse();
				}
				if (response == RESPONSE.CANCEL || response == RESPONSE.NOTHING)
					return false;
				if (response == RESPONSE.SKIPALL || response == RESPONSE.REPLACEALL)
					all = response;
				if (response == RESPONSE.SKIP || response == RESPONSE.SKIPALL)
					continue;
				existing.removeFromDE();
			}
			item.name(name, false);
			data.forEach((key, value) -> {
				if (THEORIC_KEYS.contains(key))
					item.theoricDataManager().setConfigurationItem(key, value);
				else
					item.addMetadata(key, value, false);
			});
			item.processTheoricData_DUM(m_messageMgr);
			item.doneCreating_DUM();
			item.introduceToDE(group, null);
			count++;
		}
		m_messageMgr.logMessage("INFO", count + " elements : " + path);
		return true;
	}

	private static Map<String, String> readData(Element element)
	{
		Map<String, String> data = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			data.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		NodeList items = element.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Node item = items.item(i);
			data.put(((Element) item).getAttribute("name"), ((Element) item).getAttribute("value"));
		}
		return data;
	}

	@Nullable
	private RvElementGCItem create(String family, RvProject project)
	{
		switch (family)
		{
			case "PLATINE ANCRAGE": case "RAIL": return new RvPlatineAncrageItem(m_appState, project);
			case "SLEEVE": return new RvSleeveItem(m_appState, project);
			case "EARTHING TERMINAL": return new RvEarthingTerminalItem(m_appState, project);
			case "DOOR": return new RvDoorFrameItem(m_appState, project);
			case "HOLE": return new RvHoleItem(m_appState, project);
			default: return null;
		}
	}

	@Nullable
	private static RvDEItem find(RvDEItemGroup group, String name, String family)
	{
		RvDEItem[] found = { null };
		group.forAllItemsRecursive(item -> {
			if (item instanceof RvElementGCItem gc && name.equals(gc.name()) && family.equals(gc.family()))
				found[0] = item;
		});
		return found[0];
	}
}
