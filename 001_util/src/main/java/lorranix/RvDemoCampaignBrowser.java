/*
 * Configures a tree-table browser for demolition campaigns. It uses static strings for the
 * columns, the table parameters and the icon mappings keyed on each row's getType value. These are
 * parsed once into a configuration that every instance shares.
 */
package lorranix;

import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

/**
 * @brief Show the listing of demolition campaigns ans volumes therein
 */
public class RvDemoCampaignBrowser extends RvTreeBrowser
{
    
    /**
     * The field names match the reflected methods name, date, stage and regions of campaign
     * structure nodes.
     */
    protected static String s_tableStructure = 
            "header: demolition.campain, field: name, width: 150, renderer: custom;" +
            "header: demolition.date, field: date, width: 50;" +
            "header: demolition.stage, field: stage, width: 30;" +
            "header: demolition.regions, field: regions, width: 50;";
    
    protected static String s_tableParameters = "rowHeight: 20, sortable: true, typeFieldName: getType";
    
    /**
     * Each key, such as demoPlanned, is a value returned by the node's getType and selects the
     * icon for that row.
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
     * Static initializers run in textual order, so this must stay below the four strings it reads,
     * or it would receive nulls.
     */
    protected static RvConfigurationManager s_browserTableMaps = RvTreeTableHelper.createTableParams(s_tableStructure, s_tableParameters, s_browserTableTitleRenderer, s_browserTableRenderers);
    
    public RvDemoCampaignBrowser(IRvStructure struct, RvConfigurationManager resourceManager)
    {
        super(struct, s_browserTableMaps, resourceManager, null);
    }

}
