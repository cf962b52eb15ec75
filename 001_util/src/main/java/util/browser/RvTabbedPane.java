/*
 * Hosts browser panels in a parent panel and reads per-browser table settings from configuration
 * managers. addPanelAsTab creates a JTabbedPane in the parent on first use and records the last
 * added panel. removeTabsIfSingle swaps a one-tab pane back for that bare panel, and getComponent
 * returns whichever of the two is currently shown. The static helpers build keys as a base name
 * plus an optional "_" + browserType suffix. setBrowserTableManager copies and converts raw
 * entries from a parameter manager into a browser table manager, and the browserTable* readers
 * look them up later, falling back to generic keys or built-in defaults.
 */
package util.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import properties.RvConstraints;

import util.components.treeTable.RvTreeTableHelper;
import util.gen.RvUtil;
import util.orga.RvConfigurationManager;

import lorranix.RvRegionStructure;

public class RvTabbedPane
{
// Specify multiple manager in properties, e.g. browserTableStructure_volume= name, comments, started, progress
// Different default structures for browsers in particular
public static final String BROWSER_TABLE_STRUCTURE_BASE_KEY				= "browserTableStructure";
// Specify multiple manager in properties, e.g. browserTableParam_volume = col:1, width:300; col:2, width: 300
// for more parameters per column. Column may be "all"
public static final String BROWSER_TABLE_PARAM_BASE_KEY 				= "browserTableParam";
// Specify multiple manager in properties, e.g. browserTableTitleRenderer_volume = name, path
public static final String BROWSER_TABLE_TITLE_RENDERER_BASE_KEY 		= "browserTableTitleRenderer";
// Specify multiple manager in properties
public static final String BROWSER_TABLE_RENDERERS_BASE_KEY 			= "browserTableRenderers";
//Specify multiple manager in properties, e.g. browserTableFilterConditions_volume = header: Path, typeFieldName: isLeaf, field: path, operator: CONTAINS, valueType: STRING
public static final String BROWSER_TABLE_FILTER_CONDITIONS_BASE_KEY		= "browserTableFilterConditions";

/**
 * Used as a row height in pixels, not as a lookup key: browserTableRowHeight returns 18 when there
 * is no manager or no rowHeight entry.
 */
public static final int BROWSER_TABLE_ROW_HEIGHT_KEY = 18;

/**
 * Static and reassignable, so one assignment changes the value for every instance at once.
 */
public static Color s_panelBackgroundColor 				= new Color(0.0f, 0.5f, 0.0f);			// grünschwarz

/**
 * Fallback filter rows that addBrowserTab hands to createBrowserPanel. Each string lists
 * comma-separated name: value pairs. A browserTableFilterConditions[_type] entry in the resource
 * manager replaces the whole array rather than adding to it.
 */
protected static final String[] defaultFilterConditions =
{
	"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
	"header: Commentaires, \t\t\tfield: comments,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
	"header: Type, \t\t\t\t\tfield: type,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
};

/**
 * Receives either the tabbed pane or, after removeTabsIfSingle, the bare panel itself.
 */
protected JPanel m_parent;		
/**
 * Null until the first addPanelAsTab call, and null again after removeTabsIfSingle collapses it;
 * the next addPanelAsTab then builds a new pane.
 */
protected JTabbedPane m_tabbedPane = null;	
private JPanel m_panel = null;						// the most recently added panel

//--------------------------------------------------------------------------------------------------          
// constructor
//--------------------------------------------------------------------------------------------------          
public RvTabbedPane(JPanel parent)
{
	m_parent = parent;
}

//--------------------------------------------------------------------------------------------------          
// addTab
//--------------------------------------------------------------------------------------------------          
public JPanel addBrowserTab(IRvStructure struct, RvConfigurationManager resourceManager, RvTreeBrowser browserTree)
{
	// create MiG-layout
	RvConstraints.Mig mig = new RvConstraints.Mig(
					"ins 0, flowx", 
					"[50px:150px:100%, fill, grow]", 
					"[50px:100px:100%, fill, grow]");
	
	// create browser panel	
	JPanel panel = RvTreeBrowser.createBrowserPanel(struct, resourceManager, browserTree, mig, defaultFilterConditions);
	// The MiG constraints above give zero insets, horizontal flow and a single growing, filling
	// cell: 50px minimum, 150px preferred width and 100px preferred height. The tab's title, icon
	// and tooltip all come from the structure.
	addPanelAsTab(panel, struct.getBrowserName(), struct.getIcon(), struct.getBrowserTip());
	
	return panel;
}
//--------------------------------------------------------------------------------------------------          
// addTabbedPanel
//--------------------------------------------------------------------------------------------------          
public void addPanelAsTab(JPanel panel, String sTitle, Icon icon, String sToolTip)
{
	// create UI
	if(m_tabbedPane == null)
	{
		// Created lazily, so a parent that never gets a tab holds no empty tabbed pane. It is
		// added to the parent once, and later tabs reuse it.
		m_tabbedPane 	= new JTabbedPane();
		m_parent.add(m_tabbedPane);
	}
	
	// Overwritten on every call, so getPanel and removeTabsIfSingle see the latest panel, not the
	// first one.
	m_panel = panel;
	m_tabbedPane.addTab(sTitle, icon, panel, sToolTip);
}
//--------------------------------------------------------------------------------------------------          
// addTab
//--------------------------------------------------------------------------------------------------          
public JPanel addBrowserTab(RvRegionStructure struct)
{
	// An empty BorderLayout panel: unlike the other overload, no browser is built here, so the
	// caller fills it.
	JPanel panel = new JPanel(new BorderLayout());
	
	addPanelAsTab(panel, struct.getBrowserName(), null, struct.getBrowserTip());
	return panel;
}
//--------------------------------------------------------------------------------------------------          
// removeTab
//--------------------------------------------------------------------------------------------------          
public void removeTabsIfSingle()
{
	// Collapses only when a panel was added and the pane holds at most one tab; with two or more
	// tabs nothing changes.
	if(getPanel() != null && m_tabbedPane != null && m_tabbedPane.getTabCount() <= 1)
	{
		// The pane is detached from the parent first. Removing its only tab then takes the panel
		// out of the pane before the panel is added to the parent directly.
		m_parent.remove(m_tabbedPane);
		m_tabbedPane.removeTabAt(0);
		// Reset so getComponent now returns the panel and a later addPanelAsTab starts a fresh
		// pane.
		m_tabbedPane 	= null;
		m_parent.add(getPanel());
	}
}
//--------------------------------------------------------------------------------------------------          
// structure / param managers
//--------------------------------------------------------------------------------------------------          
// structure line: path,	,size,		,time,		,type,		,modif
// param line: all,WIDTH,50;path,WIDTH,300;modif,HORIZONTAL_ALIGNMENT,CENTER;modif,WIDTH,4444

public static RvConfigurationManager setBrowserTableManager(RvConfigurationManager paramManager, RvConfigurationManager browserTableManager, String browserType)
{
	// For browserType "volume" this yields "browserTableStructure_volume"; a null or empty
	// browserType gives the bare base key. The same suffix rule applies to all four keys here and
	// to every reader below, so stored keys match the lookups.
	String browserTableStructureKey 	= BROWSER_TABLE_STRUCTURE_BASE_KEY		+ 	(RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	String browserTableParamKey			= BROWSER_TABLE_PARAM_BASE_KEY			+ 	(RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	String browserTableTitleRendererKey = BROWSER_TABLE_TITLE_RENDERER_BASE_KEY + 	(RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	String browserTableRenderersKey 	= BROWSER_TABLE_RENDERERS_BASE_KEY		+ 	(RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	
	// A null target is replaced by a new manager; otherwise entries are written into the passed
	// instance, which is also returned. paramManager is dereferenced, so it must not be null.
	if(browserTableManager == null)
		browserTableManager = new RvConfigurationManager();
	
	// String (semicolon separated list) -> String[]
	if(paramManager.containsConfigurationItem(browserTableStructureKey))
		browserTableManager.setConfigurationItem(browserTableStructureKey, 	((String)paramManager.getConfigurationItem(browserTableStructureKey)).split(";"));
	
	// path to File.txt -> List<RvConfigurationManager>
	if(paramManager.containsConfigurationItem(browserTableTitleRendererKey))
	{
		String str = ((String)paramManager.getConfigurationItem(browserTableTitleRendererKey));
		
		if(str != null)
		{	
			// RvTreeTableHelper.getTableTitleRenderer turns the string into a list of managers.
			// The list is stored under the same key that browserTableTitleRenderer reads.
			ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
			browserTableManager.setConfigurationItem(browserTableTitleRendererKey, iconFieldMgrs);
		}
	}
	// path to File.txt -> RvConfigurationManager
	if(paramManager.containsConfigurationItem(browserTableRenderersKey))
	{
		// The raw value is cast to String, so a non-string entry throws ClassCastException. The
		// resulting single manager is stored for browserTableRendererManager.
		RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String)paramManager.getConfigurationItem(browserTableRenderersKey));
		browserTableManager.setConfigurationItem(browserTableRenderersKey, rendererManager);
	}
	// String (semicolon separated list of comma separated items) -> RvConfigurationManager
	if(paramManager.containsConfigurationItem(browserTableParamKey))
		browserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem(browserTableParamKey), (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType));
	
	// The param string is passed raw, with the same suffix, to setConfigurationItems rather than
	// stored under browserTableParamKey. Keys absent from paramManager leave the target manager's
	// existing entries untouched.
	return browserTableManager;
}
//----------------------------------------------------------
// browserTableStructure
//----------------------------------------------------------
public static String[] browserTableStructure(RvConfigurationManager browserTableManager, String browserType)
{
	
	// Without a manager the caller gets null, the same as when neither key below is present.
	if(browserTableManager == null)
		return null;
	
	String browserTableStructureKey = BROWSER_TABLE_STRUCTURE_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	String[] list = (String[])browserTableManager.getConfigurationItem(browserTableStructureKey);
	
	// The typed key wins; the generic "STRUCTURE" entry is consulted only when the typed one is
	// missing. Both casts expect the String[] that setBrowserTableManager stores.
	if(list == null)
		list = (String[]) browserTableManager.getConfigurationItem("STRUCTURE");	// generic
	
	return list;
}
//-----------
// browserTableTitleRenderer
//-----------
public static List<RvConfigurationManager> browserTableTitleRenderer(RvConfigurationManager browserTableManager, String browserType)
{
	if(browserTableManager == null)
		return null;
	
	String browserTableTitleRendererKey = BROWSER_TABLE_TITLE_RENDERER_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	// Unchecked cast that matches the list stored by setBrowserTableManager. The generic "TITLE
	// RENDERER" entry is tried only when the typed one is absent.
	List<RvConfigurationManager> list = (List<RvConfigurationManager>)browserTableManager.getConfigurationItem(browserTableTitleRendererKey);
	
	if(list == null)
		list = (List<RvConfigurationManager>)browserTableManager.getConfigurationItem("TITLE RENDERER");	// generic
	
	return list;
}
//-----------------------
// browserTableRenderers
//-----------------------
public static RvConfigurationManager browserTableRendererManager(RvConfigurationManager browserTableManager, String browserType)
{
	if(browserTableManager == null)
		return null;
	
	String browserTableRenderersKey = BROWSER_TABLE_RENDERERS_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	// Same typed-then-generic lookup as above, with "RENDERER MANAGER" as the generic key.
	RvConfigurationManager man = (RvConfigurationManager)browserTableManager.getConfigurationItem(browserTableRenderersKey);
	
	if(man == null)
		man = (RvConfigurationManager)browserTableManager.getConfigurationItem("RENDERER MANAGER");	// generic
	
	return man;
}
//--------------------------------------------------------------------------------------------------
// browserTableFilterConditions
//--------------------------------------------------------------------------------------------------          
public static String browserTableFilterConditions(RvConfigurationManager paramManager, String browserType)
{
	// setBrowserTableManager does not copy this key, so it is read straight from the parameter
	// manager, which is dereferenced without a null check. createBrowserPanel treats a null result
	// as "keep the default conditions".
	String browserTableFilterConditionsKey = BROWSER_TABLE_FILTER_CONDITIONS_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
	return (String)paramManager.getConfigurationItem(browserTableFilterConditionsKey);
}
//--------------------------------------------------------------------------------------------------
// browserTableRowHeight
//--------------------------------------------------------------------------------------------------          
public static int browserTableRowHeight(RvConfigurationManager browserTableManager, String browserType)
{
	if(browserTableManager == null)
		return BROWSER_TABLE_ROW_HEIGHT_KEY;
	
	String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	// For browserType "volume" the key is "rowHeight_volume"; a stored "22" returns 22.
	String key = "rowHeight" + suffix;
	
	// The value must be a String holding an integer. Other text makes Integer.parseInt throw
	// NumberFormatException, and a non-string value fails the cast.
	if(browserTableManager.containsConfigurationItem(key))
		return Integer.parseInt((String) browserTableManager.getConfigurationItem(key));
		
	return BROWSER_TABLE_ROW_HEIGHT_KEY;
}
//--------------------------------------------------------------------------------------------------
// browserTableIsSortable
//--------------------------------------------------------------------------------------------------          
public static boolean browserTableIsSortable(RvConfigurationManager browserTableManager, String browserType)
{
	// Sortable is the default, both without a manager and without an entry.
	if(browserTableManager == null)
		return true;

	String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	String key = "sortable" + suffix;
	
	if(browserTableManager.containsConfigurationItem(key))
	{
		String val = (String)browserTableManager.getConfigurationItem(key);
		
		// Only a case-insensitive "false" disables sorting: "FALSE" returns false, while "no" or
		// "0" still return true.
		if(val.equalsIgnoreCase("false"))
			return false;
	}
	return true;
}
//--------------------------------------------------------------------------------------------------
// browserTableTypeFieldName
//--------------------------------------------------------------------------------------------------          
public static String browserTableTypeFieldName(RvConfigurationManager browserTableManager, String browserType)
{
	if(browserTableManager == null)
		return null;

	String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	String key = "typeFieldName" + suffix;
	// No generic fallback key and no default here, unlike the structure and renderer readers.
	return (String)browserTableManager.getConfigurationItem(key);
}
public JPanel getPanel()
{
	return m_panel;
}
public Component getComponent()
{
	// Returns the tabbed pane while it exists, otherwise the last added panel, which is null if
	// nothing was ever added.
	if(m_tabbedPane != null)
		return m_tabbedPane;
	
	return m_panel;
}

}
