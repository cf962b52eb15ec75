/*
 * Abstract base for an element whose measured values are checked against tolerance ranges, one per
 * compliance criterion, and which can be shown in a tree table, filtered and given a context menu.
 * Subclasses decide which criteria concern them, compute each value and report whether as-built
 * data exists. This class caches those values, turns each concerned criterion into a
 * ComplianceLevel through its ToleranceRange, and folds the levels into a global one that drives
 * the display colour. Static helpers combine one criterion over several elements and build a
 * background task that runs auto detection on a list and waits for every element's callback.
 */
package gallerix.epr2;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;

import gallerix.epr2.FerraillageConfig.ComplianceCriteria;
import gallerix.epr2.FerraillageConfig.ComplianceLevel;

import rv3D.NotNull;

import tasks.RvTask;

import util.RvMutable;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.geom.RvCartesianSystem;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

public abstract class FerraillageElement implements IRvFilterable, IRvTableDisplayable,
        IRvMenuProvider, IRvTreeTableComponent {

    private String m_name;
    private String m_workflowStatus;

    /**
     * Cache of criterion values, filled one entry at a time by getCriteriaValue or all at once by
     * compileMapCriteria; only compileMapCriteria clears it, so a cached value is reused until
     * that method runs again.
     */
    private Map<ComplianceCriteria, Double> m_mapCriteriaValue = new HashMap<>();

    /**
     * Any level without its own case, such as COMPLIANCE_NOT_ASKED, falls back to white like
     * COMPLIANCE_UNKNOWN.
     */
    protected Color getComplianceColor() {
        ComplianceLevel compliance = getGlobalCompliance();
        switch (compliance) {
            case COMPLIANT -> { return RvDisplay3DManager.COLOR_GREEN_2D; }
            case PARTIALLY_COMPLIANT -> { return new Color(255, 127, 0); }
            case NOT_COMPLIANT -> { return RvDisplay3DManager.COLOR_RED_2D; }
            case COMPLIANCE_UNKNOWN -> { return RvDisplay3DManager.COLOR_WHITE_2D; }
            default -> { return RvDisplay3DManager.COLOR_WHITE_2D; }
        }
    }

    /**
     * After the clear, each getCriteriaValue call misses the cache and calls
     * calculateCriteriaValue again; criteria the element is not concerned by are left out of the
     * map.
     */
    public void compileMapCriteria() {
        m_mapCriteriaValue.clear();
        FerraillageConfig.forAllComplianceCriteria(criteria -> {
            if (isConcerned(criteria)) {
                m_mapCriteriaValue.put(criteria, getCriteriaValue(criteria));
            }
        });
    }

    /**
     * Unconcerned criteria return 0 without touching the cache; a concerned one is computed once
     * and then read back from the map, and POSITIVE_INFINITY is later read by getComplianceLevel
     * as unknown compliance.
     */
    public double getCriteriaValue(@NotNull ComplianceCriteria criteria) {
        if (!isConcerned(criteria)) {
            return 0;
        }
        if (!m_mapCriteriaValue.containsKey(criteria)) {
            m_mapCriteriaValue.put(criteria, calculateCriteriaValue(criteria));
        }
        return m_mapCriteriaValue.get(criteria);
    }

    public abstract String  type();

    //////      NAME          ///////////////////////////////////////////////////////////////////

    protected FerraillageElement(String name) {
        m_name = name;
    }

    protected FerraillageElement() {
        this("");
    }

    public String   name() {
        return m_name != null ? m_name : "";
    }

    /**
     * The setters turn null into an empty string, and the getters do the same for a null passed to
     * the constructor.
     */
    public void     setName(String name) { m_name = name != null ? name : ""; }

    public String   workflowStatus() {
        return m_workflowStatus != null ? m_workflowStatus : "";
    }

    public void     setWorkflowStatus(String val) {
        m_workflowStatus = val != null ? val : "";
    }

    /**
     * @return true if the global compliance of this ferr element is COMPLIANT
     */
    public boolean  isCompliant() {
        // Only COMPLIANT counts, so PARTIALLY_COMPLIANT and COMPLIANCE_UNKNOWN both give false.
        if (getGlobalCompliance() == ComplianceLevel.COMPLIANT) {
            return true;
        }
        return false;
    }

    /**
     * Combines the compliance levels of all the concerned criteria, stopping at the first criterion
     * found not compliant or of unknown compliance
     * @return the global level of compliance for this FerraillageElement
     */
    public ComplianceLevel  getGlobalCompliance() {
        // A one-slot array and a mutable flag are used because the lambda can only capture
        // effectively final locals; the loop over criteria has no break, so the flag makes the
        // remaining calls return at once. COMPLIANT has no case, so a later compliant criterion
        // never undoes an earlier PARTIALLY_COMPLIANT; for example PARTIALLY_COMPLIANT then
        // COMPLIANCE_UNKNOWN gives COMPLIANCE_UNKNOWN, and with no concerned criterion the result
        // stays COMPLIANT.
        ComplianceLevel[] resultCompliancePtr = new ComplianceLevel[1];
        resultCompliancePtr[0] = ComplianceLevel.COMPLIANT;

        RvMutable.Boolean weCanStopRightAway = new RvMutable.Boolean(false);
        FerraillageConfig.forAllComplianceCriteria(criteria -> {
            if (weCanStopRightAway.get()) {return;}
            if (!isConcerned(criteria)) {return;}

            ComplianceLevel complianceLevelForThisCriteria = getComplianceLevel(criteria);
            switch (complianceLevelForThisCriteria) {
                case PARTIALLY_COMPLIANT -> { resultCompliancePtr[0] = ComplianceLevel.PARTIALLY_COMPLIANT; }
                case NOT_COMPLIANT -> {
                    resultCompliancePtr[0] = ComplianceLevel.NOT_COMPLIANT;
                    weCanStopRightAway.set(true);
                }
                case COMPLIANCE_UNKNOWN -> {
                    resultCompliancePtr[0] = ComplianceLevel.COMPLIANCE_UNKNOWN;
                    weCanStopRightAway.set(true);
                }
            }
        });

        return resultCompliancePtr[0];
    }

    public String   isCompliantShortString() {
        return isCompliant() ? "C" : "NC";
    }

    public boolean  isSelected() {

        // Identity comparison: the element counts as selected only if it is the very object held
        // by the selected node.
        FerraillageStructureNode selectedNode = FerraillageModule.getSelectedNode();
        if (selectedNode != null) {
            if (selectedNode.getFerraillageElement() == this) {
                return true;
            }
        }

        return false;
    }

    /**
     * Invokes a known method by its name; "getAttribute" and "getAttributeString" forward their parameters
     * @param name name of the method to invoke
     * @param params parameters of the call
     * @return the result of the call, or null if the method is not handled
     */
    @Override
    public Object invoke(String name, String... params) {
        switch (name) {
            case "workflowStatus"       -> { return workflowStatus(); }
            case "name"                 -> { return name(); }

            // Both names map to type(), so callers asking for either get the same string.
            case "type", "contextDependentType"  -> { return type(); }

            case "isCompliant"                  -> { return isCompliant(); }
            case "isCompliantShortString"       -> { return isCompliantShortString(); }

            // The parameters are passed on as the varargs array, so the first becomes the method
            // name and the rest its parameters; invoke("getAttribute", "name") returns name().
            // Without parameters the call falls through to the debug log and returns null, as
            // every unhandled name does.
            case "getAttribute", "getAttributeString"               -> { if (params.length > 0) {
                return invoke(params); } }
        }

        Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()",
                name + "[" + String.join(", ", params) + "]"));
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e) {
        // Without a current application state an empty list is returned at once.
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null) {
            return Collections.emptyList();
        }
        Rvlog.errors("FerraillageElement : getContextualMenuItems TODO");

        return Collections.emptyList();
    }
    /**
     * Combines one criterion over several elements; if no element is concerned, or the collection
     * is empty, the result is COMPLIANCE_NOT_ASKED.
     */
    public static ComplianceLevel  getComplianceLevel(@NotNull ComplianceCriteria criteria, @NotNull Collection<FerraillageElement> ferElems) {

        boolean bIsConcerned = false;
        for (var ferElem : ferElems) {
            if (ferElem.isConcerned(criteria)) {
                bIsConcerned = true;
                break;
            }
        }
        if (!bIsConcerned) {
            return ComplianceLevel.COMPLIANCE_NOT_ASKED;
        }

        // Each element is evaluated through the instance getComplianceLevel, so unconcerned
        // elements contribute COMPLIANCE_NOT_ASKED.
        ComplianceLevel[] complianceElems = new ComplianceLevel[ferElems.size()];
        int i = 0;
        for (var ferElem : ferElems) {
            complianceElems[i] = ferElem.getComplianceLevel(criteria);
            ++i;
        }

        int nbAllCompliant = 0;
        int nbPartiallyCompliant = 0;
        int nbNotCompliant = 0;
        int nbComplianceUnknown = 0;
        int nbComplianceNotAsked = 0;
        for (int k = 0; k < complianceElems.length; ++k) {
            var compliance = complianceElems[k];
            if (compliance == ComplianceLevel.COMPLIANCE_NOT_ASKED) {
                nbComplianceNotAsked++;
            }
            if (compliance == ComplianceLevel.COMPLIANT) { nbAllCompliant++; }
            if (compliance == ComplianceLevel.PARTIALLY_COMPLIANT) { nbPartiallyCompliant++; }
            if (compliance == ComplianceLevel.NOT_COMPLIANT) { nbNotCompliant++; }
            if (compliance == ComplianceLevel.COMPLIANCE_UNKNOWN) { nbComplianceUnknown++; }
        }
        // One non-compliant element is enough to make the whole group NOT_COMPLIANT, whatever the
        // other counts.
        if (nbNotCompliant > 0) {
            return ComplianceLevel.NOT_COMPLIANT;
        }
        // Elements not concerned by the criterion count as compliant here. For example, 2
        // COMPLIANT and 1 COMPLIANCE_NOT_ASKED gives COMPLIANT, while 2 COMPLIANT and 1
        // COMPLIANCE_UNKNOWN reaches the next check and gives COMPLIANCE_UNKNOWN.
        if (nbAllCompliant + nbComplianceNotAsked == complianceElems.length) {
            return ComplianceLevel.COMPLIANT;
        }
        if (nbComplianceUnknown > 0) {
            return ComplianceLevel.COMPLIANCE_UNKNOWN;
        }

        // Only mixes with at least one PARTIALLY_COMPLIANT and no unknown or failing element get
        // here, for example one COMPLIANT and one PARTIALLY_COMPLIANT.
        return ComplianceLevel.PARTIALLY_COMPLIANT;
    }

    /**
     * Order of checks: unconcerned gives COMPLIANCE_NOT_ASKED; no as-built data gives
     * NOT_COMPLIANT if the as-built treatment was performed and COMPLIANCE_UNKNOWN otherwise; an
     * infinite value gives COMPLIANCE_UNKNOWN; else the tolerance range decides. This method never
     * returns PARTIALLY_COMPLIANT, which only arises from combining several elements.
     */
    public ComplianceLevel  getComplianceLevel(@NotNull ComplianceCriteria criteria) {

        if (!isConcerned(criteria)) {
            return ComplianceLevel.COMPLIANCE_NOT_ASKED;
        }

        if (!hasAsBuiltData()) {
            if (asBuiltTreatmentPerformed()) {
                return ComplianceLevel.NOT_COMPLIANT;
            }
            return ComplianceLevel.COMPLIANCE_UNKNOWN;
        }

        double value = getCriteriaValue(criteria);
        if (value == Double.POSITIVE_INFINITY) {
            return ComplianceLevel.COMPLIANCE_UNKNOWN;
        }

        ToleranceRange toleranceRange = getCriteriaToleranceRange(criteria);
        boolean bUnderTolerance = toleranceRange.isCompliant(value);
        return bUnderTolerance ? ComplianceLevel.COMPLIANT : ComplianceLevel.NOT_COMPLIANT;
    }

    /**
     * Set by subclasses; read by getComplianceLevel and, through asBuiltManuallyAdjusted, by
     * allowsUseOfDetectionTask.
     */
    protected boolean m_bAsBuiltTreatmentPerformed;
    protected boolean m_bIsAsBuiltManuallyAdjusted;

    public boolean    asBuiltTreatmentPerformed() {
        return m_bAsBuiltTreatmentPerformed; }
    public boolean    asBuiltManuallyAdjusted() { return m_bIsAsBuiltManuallyAdjusted; }

    public abstract RvDEItem getBoundingGeometry();
    public abstract RvCartesianSystem getCartesianSystem();
    public abstract Set<RvDEItem> getAttachedItems();

    public ToleranceRange getCriteriaToleranceRange(@NotNull ComplianceCriteria criteria) {
        return FerraillageConfig.mapCriteriaToleranceRanges.get(criteria);
    }
    /**
     * Decides which criteria enter the cache, the global compliance and the multi-element
     * combination.
     */
    public abstract boolean  isConcerned(@NotNull ComplianceCriteria criteria);
    public abstract double calculateCriteriaValue(@NotNull ComplianceCriteria criteria);

    public abstract void   processAutoDetection(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted,
                                       RvProgressBar progressBar, double dedicatedProgressRange, Runnable then);
    public static RvTask   getMultiElementsDetectionTask(@NotNull List<FerraillageElement> elementsToProcess,
                                                         String taskName, RvProgressBar progressBar, double dedicatedProgressRange, Runnable then) {

        RvTask task = new RvTask(progressBar) {

            public Integer doInBackground() {
                // The parent's background step runs first, before the progress bar is taken from
                // the task.
                super.doInBackground();

                RvProgressBar progressBar = getProgressBar();

                if (progressBar != null) {
                    // The cancel button of the progress bar cancels this task.
                    progressBar.setCancelAction(new AbstractAction("") {
                        @Override
                        public void actionPerformed(ActionEvent e) { cancelMe(); }
                    });
                }

                RvProgressBar.prepareAndDisplay(progressBar, taskName, 0);

                if (progressBar != null) { progressBar.setIndeterminate(false); }



                // with nothing to process, no callback will ever come
                RvMutable.Boolean areWeThereYet = new RvMutable.Boolean(elementsToProcess.isEmpty());
                // Each element calls afterEachBarWork when its detection ends; the flag is raised
                // when the count reaches the list size, e.g. the third callback for three
                // elements.
                RvMutable.Int elementsProcessedSoFar = new RvMutable.Int(0);
                Runnable afterEachBarWork = () -> {

                    elementsProcessedSoFar.increment();
                    if (elementsProcessedSoFar.get() == elementsToProcess.size()) {
                        areWeThereYet.set(true);
                    }
                };

                // Share of the progress range given to each element, e.g. 0.6 over 4 elements adds
                // 0.15 per element.
                double incr = dedicatedProgressRange / (double) elementsToProcess.size();
                for (int i = 0; i < elementsToProcess.size(); ++i) {
                    FerraillageElement barre = elementsToProcess.get(i);
                    // Each element runs with no progress bar of its own and with both ignore flags
                    // false, so detection is not skipped for already detected or manually adjusted
                    // elements.
                    barre.processAutoDetection(false, false, null, 0,
                            afterEachBarWork);
                    RvProgressBar.incrementProgress(getProgressBar(), incr);
                    Rvlog.errors("Performed barre " + (i+1) + " / " + elementsToProcess.size());
                }

                // wait until every element has reported the end of its detection
                boolean bDone = false;
                // Polls once per second; an interrupt is only logged and polling goes on, and the
                // loop exits only once the flag shows every callback has arrived.
                while (!bDone) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }

                    if (!areWeThereYet.get()) {
                        continue;
                    }

                    RvProgressBar.undisplay(getProgressBar());

                    if (getProgressBar() != null) {
                        getProgressBar().setIndeterminate(false);
                    }
                    bDone = true;
                    break;
                }
                Rvlog.debugs("DONE");

                RvProgressBar.undisplay(progressBar);
                return null;
            }
        };

        // The given step runs once the task is done, after the waiting loop has ended.
        task.setStepToProceedWhenDone(then);

        return task;
    }



    /**
     * Without as-built data detection is always allowed; with data, bIgnoreIfAlreadyDetected
     * refuses it outright, otherwise it is refused only when bIgnoreIfManuallyAdjusted is set and
     * the element was manually adjusted.
     */
    public boolean  allowsUseOfDetectionTask(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted) {
        boolean bAllows = true;
        if (hasAsBuiltData()) {
            if (bIgnoreIfAlreadyDetected) {
                bAllows = false;
            } else if (bIgnoreIfManuallyAdjusted) {
                if (asBuiltManuallyAdjusted()) {
                    bAllows = false;
                }
            }
        }

        return bAllows;
    }

    public abstract boolean hasAsBuiltData();

    public record ToleranceRange(double expectedValue, double offsetMin, double offsetMax) {

        /**
         *
         * @param value : the measured value
         * @return true if the difference between the measured value and the expected value lies in the range [offsetMin; offsetMax]
         */
        public boolean isCompliant(double value) {
            // The deviation is taken from the expected value and both bounds are inclusive: with
            // expected 20 and offsets -2 and 3, values from 18 to 23 pass and 17.9 fails; a NaN
            // value fails both comparisons.
            double ecart = value - expectedValue;
            if (ecart >= offsetMin && ecart <= offsetMax) {
                return true;
            }
            return false;
        }
    }



}
