/*
 * Shows demolition locators in a tree table whose columns, row settings, icons and name filter are
 * described by static configuration strings. Some of these strings are combined once into
 * s_browserTableMaps, which both constructors pass to RvTreeBrowser together with the structure to
 * display.
 */
package lorranix;

import demolition.RvDemoManager;

import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

/**
 * @brief Show the listing of demolition locators
 */
public class RvDemoLocatorBrowser extends RvTreeBrowser
{
       
    protected static String s_tableStructure = 
            "header: demolition.locator, field: name, width: 150, renderer: custom;" +
            "header: demolition.regions, field: regions, width: 50;";
    
    protected static String s_tableParameters = "rowHeight: 20, sortable: true, typeFieldName: getType";
    
    /**
     * Each key here, such as demoPlanned, matches a value that a node's getType can return.
     */
    protected static String s_browserTableTitleRenderer = 
            "iconField: getType, \ticonManager: "
            +"demoCampaign=ICON_DEMO_CAMPAIGN#"
            +"demoAsIs=ICON_DEMO_ASIS#"
            +"\ndemoPlanned=ICON_DEMO_PLANNED#"
            +"demoSimulated=ICON_DEMO_SIMULATED#"
            +"demoNone=ICON_DEMO_NONE";

    protected static String s_browserTableRenderers = 
            "name: stateRenderer, \t\t\ttype: icon, "
            +"iconManager: "
            + "demoCampaign=ICON_DEMO_CAMPAIGN";

    protected static String[] s_filterConditions =
    {
        "header: demolition.name, field: name, operator: CONTAINS, valueType: STRING",
    };

    
    /**
     * Built during class initialisation from the strings above, so those strings must be declared
     * before it; reassigning them later does not rebuild it.
     */
    protected static RvConfigurationManager s_browserTableMaps = RvTreeTableHelper.createTableParams(s_tableStructure, s_tableParameters, s_browserTableTitleRenderer, s_browserTableRenderers);
    
    public RvDemoLocatorBrowser(RvConfigurationManager resourceManager)
    {
        // The default structure lists locators from the demolition manager singleton.
        super(new RvDemoLocatorStructure(RvDemoManager.getInstance()), s_browserTableMaps, resourceManager, null);
    }

    public RvDemoLocatorBrowser(IRvStructure struct, RvConfigurationManager resourceManager)
    {
        // Lets callers supply a different structure while keeping the same column and renderer
        // setup.
        super(struct, s_browserTableMaps, resourceManager, null);
    }

}
