/*
 * Holds the clash browser table settings in one static RvConfigurationManager. The static block
 * fills it from the embedded default strings, and set() later overwrites single entries with any
 * matching keys found in a parameter manager. The static accessors read entries back by key, such
 * as the column structure, row height, sortable flag, icon title renderers, renderer manager and
 * filter conditions, and fall back to fixed defaults where a key is missing.
 */
package clash;

import java.util.ArrayList;
import java.util.List;

import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

public class RvClashConfig {    
    
    //========================================
    // <editor-fold defaultstate="collapsed" desc="Members">
    
    public static final int BROWSER_TABLE_ROW_HEIGHT_DEFAULT = 18;
    
    /**
     * Shared store read by every accessor below; the static block creates it before any static
     * method of this class can run, and set() writes into this same instance rather than replacing
     * it.
     */
    private static RvConfigurationManager browserTableManager = null;

    //==========================================
    // Parameters
    private static RvConfigurationManager paramManager = new RvConfigurationManager();
    
    /**
     * Column definitions, one per ";"-separated entry, each a comma list of key: value pairs; the
     * static block splits on ";", so these three entries become a three-element STRUCTURE array.
     */
    protected static String s_tableStructure = "header: clash.clashDEElement, field: name, width: 100, renderer: custom;"
                + "header: clash.type, field: type, width: 50;"
                + "header: clash.status, field: getStringStatus, width: 20, renderer: stateRenderer;";

    /**
     * Passed whole to setConfigurationItems; browserTableRowHeight() and browserTableIsSortable()
     * look up the rowHeight and sortable keys that this string supplies.
     */
    protected static String s_tableParameters = "rowHeight: 20, sortable: true";

    /**
     * Parsed by RvTreeTableHelper.getTableTitleRenderer into a list of managers, one per
     * ";"-separated entry, each naming an iconField and a "#"-separated list of value=icon pairs;
     * several type names map to a shared icon, for example Tremie and Box both map to Cube.
     */
    protected static String s_browserTableTitleRenderer = "iconField: contextDependentType, iconManager: Item Group=ICON_GROUP#Snapshot=Snapshot#Snapshot3D=POI_ICON_UNSELECTED#\r\n"
                    + "3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#\r\n"
                    + "Annotation 3D=Annotation 3D#Point=Point#TextArea=TextArea#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#\r\n"
                    + "Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sphérique=Point cloud#Cercle=Cercle#Sphere=Sphere#Circular torus=Circular torus#\r\n"
                    + "Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus#\r\n"
                    + "Tremie=Cube#Box=Cube#ANIMATED OBJECT=ANIMATED OBJECT#Repère fonctionnel=RFitem#Piping=Piping#Trihedron=Trihedron#Vector=Vector#Segmentation Item=Point cloud#Clipping Item=Point cloud;\r\n"
                    + "iconField: getAttributeString#getSharedStatus, iconManager: OK=SHARE_OK#NEEDUPDATE=SHARE_UPD#ERROR=SHARE_ERR#INPENDING=SHARE_INPENDING#INVALIDATED=SHARE_INVALIDATED#INREFUSED=SHARE_INREFUSED#OUTPENDING=SHARE_OUTPENDING#OUTVALIDATED=SHARE_OUTVALIDATED#OUTREFUSED=SHARE_OUTREFUSED;\r\n"
                    + "iconField: getAttributeString#isLockedStr, iconManager: true=LOCKED";

    /**
     * Turned into a single renderer manager that maps the stateRenderer name to icon keys for the
     * clash and clashNone values.
     */
    protected static String s_browserTableRenderers = "name: stateRenderer, type: icon, iconManager: clash=ICON_CLASH#clashNone=ICON_CLASH_NONE";
    
    // Filter Conditions    
    private static String s_filterConditions = "header: clash.name, field: name, operator: CONTAINS, valueType: STRING";

    // </editor-fold>
    
    // initialize tableManager with default settings
    static 
    {
        // Order matters only for keys that overlap: STRUCTURE first, then the plain parameters,
        // then the parsed renderer objects.
        browserTableManager = new RvConfigurationManager();
        browserTableManager.setConfigurationItem("STRUCTURE", s_tableStructure.split(";"));
        if (s_tableParameters != null) {
            browserTableManager.setConfigurationItems(s_tableParameters);
        }

        if (s_browserTableTitleRenderer != null) {
            browserTableManager.setConfigurationItem("TITLE RENDERER", RvTreeTableHelper.getTableTitleRenderer(s_browserTableTitleRenderer));
        }
        
        if (s_browserTableRenderers != null) {
            browserTableManager.setConfigurationItem("RENDERER MANAGER", RvTreeTableHelper.getTableRendererManager(s_browserTableRenderers));
        }
        if (s_filterConditions != null) {
            browserTableManager.setConfigurationItem("FILTER CONDITIONS", s_filterConditions);
        }
    }
    // ------------------------------------------------------------------------

    //========================================
    // <editor-fold defaultstate="collapsed" desc="Params">
    
    //========================================
    /** Set the TableManager */
    public static void set(RvConfigurationManager paramMgr) 
    {
        // Each browserTable key present in paramMgr overwrites one entry and any absent key keeps
        // its default, so a manager holding only browserTableParam changes row height or
        // sortability and leaves columns and icons as built by the static block. Values are cast
        // to String, so a non-String value throws ClassCastException.
        paramManager = paramMgr;

        if (paramManager.containsConfigurationItem("browserTableStructure")) 
        {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            // Split on ";" the same way as the default structure, so an override must use the same
            // entry format.
            browserTableManager.setConfigurationItem("STRUCTURE", ((String)paramManager.getConfigurationItem("browserTableStructure")).split(";"));
        }

        if (paramManager.containsConfigurationItem("browserTableParam")) 
        {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }

            browserTableManager.setConfigurationItems((String) paramManager.getConfigurationItem("browserTableParam"));
        }

        if (paramManager.containsConfigurationItem("browserTableTitleRenderer")) 
        {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            String str = (String) paramManager.getConfigurationItem("browserTableTitleRenderer");
            // A key present with a null value leaves the existing title renderer in place.
            if (str != null) 
            {
                ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
                browserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
            }
        }
        
        if (paramManager.containsConfigurationItem("browserTableRenderers")) 
        {
            RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String) paramManager.getConfigurationItem("browserTableRenderers"));
            browserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
        }
        if (paramManager.containsConfigurationItem("browserTableFilterConditions")) 
        {
            browserTableManager.setConfigurationItem("FILTER CONDITIONS", (String) paramManager.getConfigurationItem("browserTableFilterConditions"));
        }
    
    }
    // ------------------------------------------------------------------------

    //========================================
    /** Get an array of header:fied from the structure field of the TableManager */
    public static String[] browserTableStructure() 
    {
        // An empty array rather than null, so callers can iterate without a check.
        if (browserTableManager == null) {
            return new String[0];
        }
        return (String[])browserTableManager.getConfigurationItem("STRUCTURE");
    }
    // ------------------------------------------------------------------------

    //========================================
    /** Get the row height from the TableManager */
    public static int browserTableRowHeight() 
    {
        if (browserTableManager == null) { return BROWSER_TABLE_ROW_HEIGHT_DEFAULT; }
        if (browserTableManager.containsConfigurationItem("rowHeight")) 
        {
            // Throws NumberFormatException on a non-numeric value. With the default parameters
            // this returns 20, and the constant 18 is used only when no rowHeight key exists.
            return Integer.parseInt((String)browserTableManager.getConfigurationItem("rowHeight"));
        }
        
        return BROWSER_TABLE_ROW_HEIGHT_DEFAULT;
    }
    // ------------------------------------------------------------------------

    //========================================
    /** Get the sortable param from the TableManager */
    public static boolean browserTableIsSortable() 
    {
        if (browserTableManager == null) { return true; }
        if (browserTableManager.containsConfigurationItem("sortable")) 
        {
            String val = (String)browserTableManager.getConfigurationItem("sortable");
            
            // Only the text false, in any case, disables sorting; any other value, for example no
            // or 0, leaves the table sortable.
            if (val.equalsIgnoreCase("false")) { return false; }
        }
        
        return true;
    }
    // ------------------------------------------------------------------------

    //========================================
    /** Get the typeFieldName from the TableManager */
    public static String browserTableTypeFieldName() 
    {
        if (browserTableManager == null) { return null; }
        
        // None of the embedded defaults supplies typeFieldName, so a value here can only come from
        // the browserTableParam string given to set().
        return (String)browserTableManager.getConfigurationItem("typeFieldName");
    }
    // ------------------------------------------------------------------------
    
    //========================================
    /** Get string of conditions from browserTableManager */
    public static String browserTableFilterConditions() 
    {    
        if (browserTableManager == null) { return null; }
        
        return (String)browserTableManager.getConfigurationItem("FILTER CONDITIONS");
    }
    // ------------------------------------------------------------------------

    //========================================
    /** Get the icon managers from the TableManager */
    public static List<RvConfigurationManager> browserTableTitleRenderer() 
    {
        if (browserTableManager == null) { return null; }
        
        // Unchecked cast; the stored object is the list built by getTableTitleRenderer, from
        // either the defaults or set().
        return (ArrayList<RvConfigurationManager>)browserTableManager.getConfigurationItem("TITLE RENDERER");
    }
    // ------------------------------------------------------------------------
    
    //========================================
    /** Get the renderer manager from the TableManager */
    public static RvConfigurationManager browserTableRendererManager() 
    {
        if (browserTableManager == null) { return null; }
        
        return (RvConfigurationManager)browserTableManager.getConfigurationItem("RENDERER MANAGER");
    }
    // ------------------------------------------------------------------------

     // </editor-fold>
}
