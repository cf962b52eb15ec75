/*
 * Holds process-wide static settings for tags: sphere and quality distances, localisation limits,
 * panel colour, geometry string, status names and browser-table parameters. Each setting has a
 * built-in default that set replaces when the given configuration manager has the matching key.
 * set also copies the parsed status names into RvRFItem and builds the browser-table manager. The
 * browserTable accessors read that manager and return null or a default until set has built it.
 */
package tag.orga;

import java.awt.Color;
import java.util.ArrayList;

import tag.object.RvRFItem;

import tuples.Col3f;

import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

/**
 * This class contains the tag stuff. <br/>
 * These stuff is defined in the xml parameters.
 * List: the browser table structure,
 */
public class RvTag {

    /**
     * Row height used when no browser-table manager exists or it has no "rowHeight" entry.
     */
    public static final int browserTableRowHeightDefault = 20;

    /**
     * For an item (auto-calibration, weighting, etc.),
     * definition of geometrical properties of this item.
     */
    public static final float sphereItemRadius = 0.15f;

    //DistanceExcentrationMoteur
    private static double distFromStationEye = 3;

    public static double getDistFromStationEye() {
        return distFromStationEye;
    }

    public static int searchHalfSizeInDepthBufferZ2 = 3;

    /**
     * Initialised from a float literal, so the stored default is the float value nearest 0.3
     * widened to double, not exactly 0.3.
     */
    private static double m_distanceQualityHigh = 0.3f; // 30cm

    public static double getDistanceQualityHigh() {
        return m_distanceQualityHigh;
    }

    private static double m_distanceQualityMed = 0.45f; // 45cm

    public static double getDistanceQualityMed() {
        return m_distanceQualityMed;
    }

    public static int s_nbMaxTagElementAllowedForLocalisation = 15;

    public static double s_allowedSubsetSizeRatio = 0.50d;

    public static Color panelBackgroundColor = new Color(0.0f, 0.5f, 0.0f);

    // Browser table parameters: built by RvTreeTableHelper from the parameters
    public static RvConfigurationManager browserTableManager = null;

    /**
     * Starts as an empty manager rather than null, so browserTableFilterConditions can be queried
     * before set runs.
     */
    public static RvConfigurationManager paramManager = new RvConfigurationManager();

    public static String[] statusTable = null;

    /**
     * Default geometry description, replaced as a whole by the "RFGeomParam" configuration string.
     */
    public static String RFGeomParam = "geometry:3408,radius:0.15,center:0 0 0";
    public static RvConfigurationManager RFStructureManager = null;

    public static void set(RvConfigurationManager paramMgr) {

        paramManager = paramMgr;
        if (paramManager.containsConfigurationItem("distFromStationEye")) {
            // The cast unboxes the stored object, so the item must be a Double or the call throws
            // ClassCastException.
            distFromStationEye = (double) paramManager.getConfigurationItem("distFromStationEye");
        }
        // getDouble and getInt receive the current value as fallback, so a missing key keeps the
        // default or an earlier set.
        m_distanceQualityHigh = paramManager.getDouble("distanceQualityHigh", m_distanceQualityHigh);
        m_distanceQualityMed = paramManager.getDouble("distanceQualityMed", m_distanceQualityMed);
        s_nbMaxTagElementAllowedForLocalisation = paramManager.getInt("nbMaxTagElementAllowedForLocalisation", s_nbMaxTagElementAllowedForLocalisation);
        s_allowedSubsetSizeRatio = paramManager.getDouble("allowedSubsetSizeRatio", s_allowedSubsetSizeRatio);
        if (paramManager.containsConfigurationItem("searchHalfSizeInDepthBufferZ2")) {
            // As with distFromStationEye, the stored item must be an Integer for this cast to
            // succeed.
            searchHalfSizeInDepthBufferZ2 = (int) paramManager.getConfigurationItem("searchHalfSizeInDepthBufferZ2");
        }
        if (paramManager.containsConfigurationItem("panelBackgroundColor")) {
            final Col3f col3f = paramManager.get("panelBackgroundColor", Col3f.class, new Col3f(0, 150.f / 255, 0));
            // AWT's float Color constructor needs each component in 0..1, so the configured colour
            // must use that range rather than 0..255.
            panelBackgroundColor = new Color(col3f.getX(), col3f.getY(), col3f.getZ());
        }
        if (paramManager.containsConfigurationItem("RFGeomParam")) {
            RFGeomParam = (String) paramManager.getConfigurationItem("RFGeomParam");
        }
        // Table status parsing
        if (paramManager.containsConfigurationItem("statusTable")) {
            // Entries are '#'-separated and only the text before "::" is kept, so "a#b::x#c"
            // yields a, b and c.
            final String[] tmpSplit = ((String) paramManager.getConfigurationItem("statusTable")).split("#");
            statusTable = new String[tmpSplit.length];
            for (int i = 0; i < statusTable.length; i++) {
                String strVal = tmpSplit[i].trim();
                if (strVal.contains("::")) {
                    final String[] tmpSplit3 = strVal.split("::");
                    statusTable[i] = tmpSplit3[0].trim();
                } else {
                    statusTable[i] = strVal;
                }
            }
            // The parsed names are shared with RvRFItem, and the first one becomes its unchecked
            // status; splitting always yields at least one element, so index 0 exists.
            RvRFItem.statusTable = statusTable;
            RvRFItem.STATUS_UNCHECKED = statusTable[0];
        }
        // Rebuilt on every set call from the same parameters, replacing any earlier browser-table
        // manager.
        browserTableManager = RvTreeTableHelper.createTableParams(paramManager);
    }

    public static String[] browserTableStructure() {
        if (browserTableManager == null) return null;
        return (String[]) browserTableManager.getConfigurationItem("STRUCTURE");
    }

    public static int browserTableRowHeight() {
        if (browserTableManager == null) return browserTableRowHeightDefault;
        // The "rowHeight" entry is stored as a string and must parse as an int, or
        // NumberFormatException is thrown.
        return browserTableManager.containsConfigurationItem("rowHeight") ? Integer.parseInt((String) browserTableManager.getConfigurationItem("rowHeight")) : browserTableRowHeightDefault;
    }

    public static boolean browserTableIsSortable() {
        if (browserTableManager == null) return true;
        if (browserTableManager.containsConfigurationItem("sortable")) {
            final String val = (String) browserTableManager.getConfigurationItem("sortable");
            // Only the value "false", in any case, disables sorting; any other value or a missing
            // entry leaves the table sortable.
            if (val.equalsIgnoreCase("false")) return false;
        }
        return true;
    }

    public static String browserTableTypeFieldName() {
        if (browserTableManager == null) return null;
        return (String) browserTableManager.getConfigurationItem("typeFieldName");
    }

    public static ArrayList<RvConfigurationManager> browserTableTitleRenderer() {
        if (browserTableManager == null) return null;
        return (ArrayList<RvConfigurationManager>) browserTableManager.getConfigurationItem("TITLE RENDERER");
    }

    public static RvConfigurationManager browserTableRendererManager() {
        if (browserTableManager == null) return null;
        return (RvConfigurationManager) browserTableManager.getConfigurationItem("RENDERER MANAGER");
    }

    public static String browserTableFilterConditions() {
        // Reads straight from paramManager, not the browser-table manager, so it works before set.
        return (String) paramManager.getConfigurationItem("browserTableFilterConditions");
    }

}
