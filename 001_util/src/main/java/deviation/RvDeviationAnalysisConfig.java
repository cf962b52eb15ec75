/*
 * Holds deviation-analysis parameters and browser/export table settings in static fields, which
 * set fills from a configuration manager. set keeps the given manager and copies browser-table
 * entries into browserTableManager under its own keys (STRUCTURE, TITLE RENDERER, RENDERER
 * MANAGER, FILTER CONDITIONS). It also parses the numeric parameters, keeping the current value
 * whenever a key is absent. The browserTable accessors read back from browserTableManager and
 * return null or a default until set has created it, so they reflect configuration only after set
 * has run.
 */
package deviation;

import java.util.ArrayList;

import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

public class RvDeviationAnalysisConfig 
{
	public static final int ANALYSIS_UNKNOWN = 			    0;
	public static final int ANALYSIS_OUTSIDE_POINT_CLOUD = 		1;
	public static final int ANALYSIS_TOO_MANY_DEVIANTS = 		2;
	public static final int ANALYSIS_TOO_MANY_OUTER_LIMITS = 	3;
	public static final int ANALYSIS_ACCEPTABLE = 				4;

	/**
	 * Row height returned by browserTableRowHeight when no manager or no rowHeight entry exists.
	 */
	public static final int browserTableRowHeightDefault = 			18;
	
	//----------------------------------- Parameter values
	
	public static float  precision =                   0.002f;  
	public static double deviationTolerance      =     0.01;
	public static double deviationLimit          = 	   0.5f;   
	public static double ratioDeviant =               0.2;     
	public static double ratioOuterLimit =            0.5f;
	public static boolean with3DView =                true;
	
	//----------------------------------- Table structure
	
	public static String[] exportTableStructure ; // String array of table columns keys
	/**
	 * Created lazily by set on the first browser-table key it finds; stays null when none is
	 * configured, which every accessor below treats as "not configured".
	 */
	public static RvConfigurationManager browserTableManager; 

	//----------------------------------- General config manager
	
	public static RvConfigurationManager paramManager = new RvConfigurationManager();

	
	public static void set(RvConfigurationManager paramMgr)
	{
		paramManager = paramMgr;
		
		// specific operations to store efficient data
		
		if(paramManager.containsConfigurationItem("browserTableStructure"))
		{
			// The lazy creation repeats in each block because any subset of the browser-table keys
			// may be present.
			if(browserTableManager==null)
				browserTableManager = new RvConfigurationManager();
			// The semicolon list becomes the column keys, e.g. "id;name;type" gives three entries.
			browserTableManager.setConfigurationItem("STRUCTURE", 
				((String)paramManager.getConfigurationItem("browserTableStructure")).split(";"));
		}
		
		if(paramManager.containsConfigurationItem("browserTableParam"))
		{
			if(browserTableManager==null)
				browserTableManager = new RvConfigurationManager();
			// Entries later read as rowHeight, sortable and typeFieldName can only arrive through
			// this call, since set stores nothing else under those names.
			browserTableManager.setConfigurationItems(
				(String)paramManager.getConfigurationItem("browserTableParam"));
		}

		if(paramManager.containsConfigurationItem("browserTableTitleRenderer"))
		{
			if(browserTableManager==null)
				browserTableManager = new RvConfigurationManager();
			String titleRenderer = (String)paramManager.getConfigurationItem("browserTableTitleRenderer");
			// A key that is present may still map to null; then no title renderer is stored.
			if(titleRenderer!=null)
			{
				ArrayList<RvConfigurationManager> titleRendererMgrs = RvTreeTableHelper.getTableTitleRenderer(titleRenderer);
				browserTableManager.setConfigurationItem("TITLE RENDERER", titleRendererMgrs);
			}
		}

		if(paramManager.containsConfigurationItem("browserTableRenderers"))
		{
			if(browserTableManager==null)
				browserTableManager = new RvConfigurationManager();
			RvConfigurationManager rendererManager = 
				RvTreeTableHelper.getTableRendererManager(
						(String)paramManager.getConfigurationItem("browserTableRenderers"));
			browserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}

		if(paramManager.containsConfigurationItem("browserTableFilterConditions"))
		{
			if(browserTableManager==null)
				browserTableManager = new RvConfigurationManager();
			browserTableManager.setConfigurationItem("FILTER CONDITIONS", (String)paramManager.getConfigurationItem("browserTableFilterConditions"));
		}

		if(paramManager.containsConfigurationItem("exportTableStructure"))
			exportTableStructure = ((String)paramManager.getConfigurationItem("exportTableStructure")).split(";");

		if(paramManager.containsConfigurationItem("precision"))
			precision = (float)(double)(Double)paramManager.getConfigurationItem("precision");
		if(paramManager.containsConfigurationItem("deviationTolerance"))
			deviationTolerance      = (double)paramManager.getConfigurationItem("deviationTolerance");
		if(paramManager.containsConfigurationItem("deviationLimit"))
			deviationLimit          =  (double)paramManager.getConfigurationItem("deviationLimit");
		if(paramManager.containsConfigurationItem("ratioDeviant"))
			ratioDeviant =           (double)paramManager.getConfigurationItem("ratioDeviant");
		if(paramManager.containsConfigurationItem("ratioOuterLimit"))
			ratioOuterLimit =        (double)paramManager.getConfigurationItem("ratioOuterLimit");
		
		// Unlike the other parameters this is assigned on every call: with true as the fallback
		// passed to getBoolean, a missing entry resets the flag to true rather than keeping the
		// previous value.
		with3DView = paramManager.getBoolean("WITH 3D VIEW", true);

	}
	
    public static String[] browserTableStructure()
    {
    	if(browserTableManager==null)
    		return null;
    	return (String[])browserTableManager.getConfigurationItem("STRUCTURE");
    }
    public static int browserTableRowHeight()
    {
    	if(browserTableManager==null)
    		return browserTableRowHeightDefault;
    	if(browserTableManager.containsConfigurationItem("rowHeight"))
    		return Integer.parseInt((String)browserTableManager.getConfigurationItem("rowHeight"));	
    	return browserTableRowHeightDefault;
    }
    public static boolean browserTableIsSortable()
    {
    	if(browserTableManager==null)
    		return true;
    	if(browserTableManager.containsConfigurationItem("sortable"))
        {
    		String val = ((String)browserTableManager.getConfigurationItem("sortable"));
    		// Only the text "false", in any letter case, disables sorting; a missing entry or any
    		// other text leaves the table sortable.
    		if(val.equalsIgnoreCase("false"))
    			return false;
        }
    	return true;
    }
    public static String browserTableTypeFieldName()
    {
    	if(browserTableManager==null)
    		return null;
    	// Returns null both when set has created no manager and when no typeFieldName entry
    	// exists.
    	return (String)browserTableManager.getConfigurationItem("typeFieldName");
    }
    public static String browserTableFilterConditions()
    {
    	if(browserTableManager==null)
    		return null;
    	return (String)browserTableManager.getConfigurationItem("FILTER CONDITIONS");
    }
    public static ArrayList<RvConfigurationManager> browserTableTitleRenderer()
    {
    	if(browserTableManager==null)
    		return null;
    	return (ArrayList<RvConfigurationManager>)browserTableManager.getConfigurationItem("TITLE RENDERER");
    }
    public static RvConfigurationManager browserTableRendererManager()
    {
    	if(browserTableManager==null)
    		return null;
    	return (RvConfigurationManager)browserTableManager.getConfigurationItem("RENDERER MANAGER");
    }

}
