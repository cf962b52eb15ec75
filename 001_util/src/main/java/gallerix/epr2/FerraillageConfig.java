/*
 * Holds process-wide static settings for rebar compliance checks and for the browser table. It
 * defines the compliance enums, a default tolerance range for each criterion, integer analysis
 * codes and numeric thresholds. set copies selected items from a parameter manager into these
 * statics and creates browserTableManager only when a browser-table key is present. The
 * browserTable getters read that manager back and return null or built-in defaults when it was
 * never created. The getters reflect configuration only after set has run.
 */
package gallerix.epr2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import rv3D.NotNull;

import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

public class FerraillageConfig {

    public enum ComplianceLevel {
        COMPLIANT, PARTIALLY_COMPLIANT, NOT_COMPLIANT, COMPLIANCE_UNKNOWN, COMPLIANCE_NOT_ASKED
    }

    /**
     * Criteria come in U/V pairs: a count of non-compliant spacings, two bar offsets and the
     * spacing itself.
     */
    public enum ComplianceCriteria {
        NB_SPACING_NC_U,
        NB_SPACING_NC_V,
        BARRE_OFFSET_1_U,
        BARRE_OFFSET_1_V,
        BARRE_OFFSET_2_U,
        BARRE_OFFSET_2_V,
        SPACING_U,
        SPACING_V
    };

    /**
     * Visits every criterion in declaration order, so callers cover all eight without listing
     * them.
     */
    public static void forAllComplianceCriteria(@NotNull Consumer<ComplianceCriteria> whatToDo) {
        for (ComplianceCriteria criteria : ComplianceCriteria.values()) {
            whatToDo.accept(criteria);
        }
    }

    /**
     * Shared mutable map that the static block fills with an entry for each of the eight criteria.
     */
    public static final Map<ComplianceCriteria, FerraillageElement.ToleranceRange> mapCriteriaToleranceRanges = new HashMap<>();

    static {
        // Default tolerance range for each compliance criteria
        mapCriteriaToleranceRanges.put(ComplianceCriteria.BARRE_OFFSET_1_U, new FerraillageElement.ToleranceRange(0., -0.2, 0.2));
        mapCriteriaToleranceRanges.put(ComplianceCriteria.BARRE_OFFSET_1_V, new FerraillageElement.ToleranceRange(0., -0.2, 0.2));
        mapCriteriaToleranceRanges.put(ComplianceCriteria.BARRE_OFFSET_2_U,  new FerraillageElement.ToleranceRange(0., -0.2, 0.2));
        mapCriteriaToleranceRanges.put(ComplianceCriteria.BARRE_OFFSET_2_V,  new FerraillageElement.ToleranceRange(0., -0.2, 0.2));
        // Spacing criteria pass 0 as the second argument where the offset criteria pass -0.2.
        mapCriteriaToleranceRanges.put(ComplianceCriteria.SPACING_U,  new FerraillageElement.ToleranceRange(0., 0., 0.2));
        mapCriteriaToleranceRanges.put(ComplianceCriteria.SPACING_V,  new FerraillageElement.ToleranceRange(0., 0., 0.2));

        // NbSpacingNotCompliant is not a tolerance range in fact, it could be seen as infinite
        // 0,0,0 tolerance range indicates value must be 0 to be tolerated, else it isn't.
        mapCriteriaToleranceRanges.put(ComplianceCriteria.NB_SPACING_NC_U, new FerraillageElement.ToleranceRange(0., 0., 0.));
        mapCriteriaToleranceRanges.put(ComplianceCriteria.NB_SPACING_NC_V, new FerraillageElement.ToleranceRange(0., 0., 0.));
    }

    public static final String COMPLIANT_SHORTSTR = "C";
    public static final String NOT_COMPLIANT_SHORTSTR = "NC";

    /**
     * Integer result codes running from 0 to 4.
     */
    public static final int ANALYSIS_UNKNOWN = 0;
    public static final int ANALYSIS_OUTSIDE_POINT_CLOUD = 1;
    public static final int ANALYSIS_TOO_MANY_DEVIANTS = 2;
    public static final int ANALYSIS_TOO_MANY_OUTER_LIMITS = 3;
    public static final int ANALYSIS_ACCEPTABLE = 4;

    public static final int browserTableRowHeightDefault = 18;

    /**
     * These defaults apply until set finds the matching key, and set never resets them.
     */
    public static float precision = 0.002f;
    public static double deviationTolerance = 0.01;
    public static double deviationLimit = 0.5;
    public static double ratioDeviant = 0.2;
    public static double ratioOuterLimit = 0.5;
    public static boolean with3DView = true;

    public static String[] exportTableStructure = null;

    public static RvConfigurationManager browserTableManager = null;
    /**
     * Starts as an empty manager so paramManager is non-null before set is called.
     */
    public static RvConfigurationManager paramManager = new RvConfigurationManager();

    /**
     * Each browser-table key creates browserTableManager on first need and then stores its value
     * under an internal key. For example, browserTableStructure "a;b;c" becomes STRUCTURE
     * {"a","b","c"}. A key that is absent leaves the earlier value in place, so a second call
     * merges with the first instead of replacing it.
     */
    public static void set(RvConfigurationManager paramMgr) {
        paramManager = paramMgr;
        if (paramManager.containsConfigurationItem("browserTableStructure")) {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            browserTableManager.setConfigurationItem("STRUCTURE", ((String) paramManager.getConfigurationItem("browserTableStructure")).split(";"));
        }
        if (paramManager.containsConfigurationItem("browserTableParam")) {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            // The whole parameter string is passed to setConfigurationItems, which can supply the
            // rowHeight, sortable and typeFieldName items read below.
            browserTableManager.setConfigurationItems((String) paramManager.getConfigurationItem("browserTableParam"));
        }
        if (paramManager.containsConfigurationItem("browserTableTitleRenderer")) {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            String titleRenderer = (String) paramManager.getConfigurationItem("browserTableTitleRenderer");
            if (titleRenderer != null) {
                ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(titleRenderer);
                browserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
            }
        }
        if (paramManager.containsConfigurationItem("browserTableRenderers")) {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String) paramManager.getConfigurationItem("browserTableRenderers"));
            browserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
        }
        if (paramManager.containsConfigurationItem("browserTableFilterConditions")) {
            if (browserTableManager == null) {
                browserTableManager = new RvConfigurationManager();
            }
            browserTableManager.setConfigurationItem("FILTER CONDITIONS", (String) paramManager.getConfigurationItem("browserTableFilterConditions"));
        }
        if (paramManager.containsConfigurationItem("exportTableStructure")) {
            exportTableStructure = ((String) paramManager.getConfigurationItem("exportTableStructure")).split(";");
        }

        if (paramManager.containsConfigurationItem("precision")) {
            // The cast expects a Double, which is then narrowed to float.
            precision = ((Double) paramManager.getConfigurationItem("precision")).floatValue();
        }
        if (paramManager.containsConfigurationItem("deviationTolerance")) {
            // Casting the Object to double unboxes a stored Double.
            deviationTolerance = (double) paramManager.getConfigurationItem("deviationTolerance");
        }
        if (paramManager.containsConfigurationItem("deviationLimit")) {
            deviationLimit = (double) paramManager.getConfigurationItem("deviationLimit");
        }
        if (paramManager.containsConfigurationItem("ratioDeviant")) {
            ratioDeviant = (double) paramManager.getConfigurationItem("ratioDeviant");
        }
        if (paramManager.containsConfigurationItem("ratioOuterLimit")) {
            ratioOuterLimit = (double) paramManager.getConfigurationItem("ratioOuterLimit");
        }
        // Read on every call, with true passed as the fallback.
        with3DView = paramManager.getBoolean("WITH 3D VIEW", true);
    }

    /**
     * Returns null until set has seen a browser-table key, and also when STRUCTURE was never
     * stored.
     */
    public static String[] browserTableStructure() {
        if (browserTableManager == null) {
            return null;
        }
        return (String[]) browserTableManager.getConfigurationItem("STRUCTURE");
    }

    public static int browserTableRowHeight() {
        if (browserTableManager == null) {
            return browserTableRowHeightDefault;
        }
        if (browserTableManager.containsConfigurationItem("rowHeight")) {
            // rowHeight is stored as text, so "24" gives 24, and text that is not an integer makes
            // parseInt throw NumberFormatException.
            return Integer.parseInt((String)browserTableManager.getConfigurationItem("rowHeight"));
        }
        return browserTableRowHeightDefault;
    }

    public static boolean browserTableIsSortable() {
        if (browserTableManager == null) {
            return true;
        }
        if (browserTableManager.containsConfigurationItem("sortable")) {
            String val = (String)browserTableManager.getConfigurationItem("sortable");
            // Only a case-insensitive "false" disables sorting, so any other value, or no value at
            // all, leaves the table sortable.
            if (val.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return true;
    }

    public static String browserTableTypeFieldName() {
        if (browserTableManager == null) {
            return null;
        }
        // set never writes this key directly, so it can only come from the browserTableParam
        // string.
        String name = (String)browserTableManager.getConfigurationItem("typeFieldName");
        return name;
    }

    public static String browserTableFilterConditions() {
        if (browserTableManager == null) {
            return null;
        }
        String filterConditions = (String) browserTableManager.getConfigurationItem("FILTER CONDITIONS");
        return filterConditions;
    }

    @SuppressWarnings("unchecked")
    public static List<RvConfigurationManager> browserTableTitleRenderer() {
        if (browserTableManager == null) {
            return null;
        }
        // Unchecked cast of the list that set stores under TITLE RENDERER.
        return (ArrayList<RvConfigurationManager>) browserTableManager.getConfigurationItem("TITLE RENDERER");
    }

    public static RvConfigurationManager browserTableRendererManager() {
        if (browserTableManager == null) {
            return null;
        }
        return (RvConfigurationManager) browserTableManager.getConfigurationItem("RENDERER MANAGER");
    }
}
