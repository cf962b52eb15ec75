/*
 * Exposes octree scoring and traversal debug settings to a property panel, along with a live stats
 * line and a histogram image. getValue and setValue switch on ScoringProperty. Most values are
 * read from or written to the OctreeTask of the first 3D view that has one. Others are static
 * settings on OctreeTask or the scorer classes, and the histogram options are held here. Every
 * handled set resets the task's stats and refreshes its displayed nodes. setActive(true) starts a
 * self-rescheduling loop that notifies PERF and HISTO observers and redraws the histogram until
 * the flag is cleared.
 */
package util.debug;

import app.appstate.RvAppState;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import octree.IRvNodeScorer;
import octree.OctreeTask;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import properties.AbstractFieldDescriptor;
import properties.IFieldDescriptor;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PM_ComboFieldDescriptor;
import properties.PM_FieldDescriptor;
import properties.PM_FieldSection;
import properties.RvConstraints;
import properties.TypeField;

import util.RvNonTranslation;
import util.gen.RvUtil;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphManagerLight;

/**
 * RvScoringTweaker
 *
 * Handles octree scoring and traversing properties
 */
public class RvScoringTweaker implements IRvPropertyProvider {

    /**
     * The HISTO descriptor's render returns this same instance, so updateHisto changes what the
     * panel shows by swapping the icon, without rebuilding any fields.
     */
    private JLabel m_histogram = new JLabel("");
    /**
     * Read by refreshStats before it reschedules itself; clearing it lets the pending run finish
     * and then ends the loop.
     */
    private boolean m_active = false;
    /**
     * Spike-cut value passed to the histogram image; setValue clamps it to 0..1.
     */
    private double m_spikes = 0d;
    /**
     * Passed to toImage as its by-points flag and echoed back by getValue for HISTO_POINTS.
     */
    private boolean m_byPoints = false;


    /**
     * Holds the observers registered through observeProperty; refreshStats notifies them through
     * dispatchPropertyChange.
     */
    private final ObservableProperties m_observableProperties = new ObservableProperties();

    /**
     * The PERF and HISTO notifications go out on every call, including the last one after
     * deactivation, so the panel re-reads both values once more.
     */
    private void refreshStats() {
        m_observableProperties.dispatchPropertyChange(ScoringProperty.PERF, "");
        m_observableProperties.dispatchPropertyChange(ScoringProperty.HISTO, "");

        if (m_active) {
            updateHisto();
            // Each active run schedules exactly one follow-up through callLater, which keeps the
            // loop going.
            RvPanelActionHelper.callLater(this::refreshStats, 1000000000L, 1000000L);
        }
    }

    /**
     * When no 3D view has an octree task, the label keeps its previous icon; otherwise the latest
     * scores are rendered with the current by-points flag, spike cut and the task's max display
     * points.
     */
    private void updateHisto() {
        getOctreeTask().ifPresent(t ->
                m_histogram.setIcon(new ImageIcon(t.latestScores().toImage(150, null, m_byPoints, 3, m_spikes,
                        0L, t.getPointInfo().getMaxDisplayPoints(), false))));
    }

    /**
     * Switching on runs one refresh immediately; switching off only clears the flag.
     */
    public void setActive(boolean b) {
        m_active = b;
        if (m_active) refreshStats();
    }

    @Override
    public void observeProperty(IProperty prop, Observer observer) {
        m_observableProperties.observeProperty(prop, observer);
    }

    @Override
    public void stopObservingParameter(IProperty prop, Observer observer) {
        m_observableProperties.stopObservingParameter(prop, observer);
    }

    @Override
    public String contextDependentType() {
        return "Scoring Tweaker";
    }

    /**
     * Builds a fresh descriptor array on each call. The array order is the panel order, and the
     * three sections group the adaptive scorer values, the histogram options and the debug
     * toggles.
     */
    @Override
    public IFieldDescriptor[] fields() {
        // Captured under a plain name so the anonymous HISTO descriptor below and the field
        // descriptors all receive this provider.
        IRvPropertyProvider prov = this;
        // One Mig layout constraint object is shared by all three field sections.
        RvConstraints constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", "[::,grow, fill][::,fill, grow][::, fill, grow]", "[::, fill, grow]");

        return new IFieldDescriptor[]{
                new PM_ComboFieldDescriptor<>(new RvNonTranslation("method"), ScoringProperty.METHOD, prov, IRvNodeScorer.ScoringMethod::values, Enum::name, null),
                new PM_ComboFieldDescriptor<>(new RvNonTranslation("walk"), ScoringProperty.WALK_METHOD, prov, RvOctreeNode.WalkingMethod::values, Enum::name, null),
                new PM_FieldDescriptor(new RvNonTranslation("use old sorting"), ScoringProperty.OLD_SORT, prov),
                new PM_FieldDescriptor(new RvNonTranslation("depth min"), ScoringProperty.RANGE_START, prov),
                new PM_FieldDescriptor(new RvNonTranslation("depth max"), ScoringProperty.RANGE_END, prov),
                new PM_FieldSection(new RvNonTranslation("values for ADAPTIVE"), 0, constraints,
                        new PM_FieldDescriptor(new RvNonTranslation("overlap"), ScoringProperty.OVERLAP, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("inflate"), ScoringProperty.INFLATE, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("back up"), ScoringProperty.GO_BEHIND, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("by tan"), ScoringProperty.BY_TAN, prov)),
                new PM_FieldDescriptor(new RvNonTranslation("max points"), ScoringProperty.MAX_POINTS, prov),

                new PM_FieldSection(new RvNonTranslation("histogram options"), 0, constraints,
                        new PM_FieldDescriptor(new RvNonTranslation("by points"), ScoringProperty.HISTO_POINTS, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("cut spikes"), ScoringProperty.HISTO_SPIKES, prov)),
                new AbstractFieldDescriptor(new RvNonTranslation("histo"), ScoringProperty.HISTO, prov) {

                    @Override
                    public JComponent render() {
                        // Hands back the shared label, so icon changes made by updateHisto show up
                        // without a re-render.
                        return m_histogram;
                    }

                    @Override
                    public boolean toScript(List<String> vLines, int iIndent) {
                        return vLines.add("TODO: ScoringProperty.HISTO toScript()");
                    }
                },
                new PM_FieldSection(new RvNonTranslation("debug"), 0, constraints,
                        new PM_FieldDescriptor(new RvNonTranslation("freeze update"), ScoringProperty.FREEZE_UPDATE, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("show frustum"), ScoringProperty.SHOW_FRUSTUM, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("show BB"), ScoringProperty.SHOW_BB, prov),
                        new PM_FieldDescriptor(new RvNonTranslation("colorize nodes"), ScoringProperty.COLORIZE_NODES, prov)),
                new PM_FieldDescriptor(new RvNonTranslation("stats"), ScoringProperty.PERF, prov)
        };
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Streams every constant, including HISTO and PERF, which setValue does not handle.
        return Stream.of(ScoringProperty.values());
    }

    @Override
    public Object getValue(IProperty prop) {
        // Null for properties of other providers; those skip the switch and reach the interface
        // default.
        ScoringProperty field = ScoringProperty.asField(prop);
        Optional<OctreeTask> task = getOctreeTask();
        if (field != null) {
            switch (field) {
                case METHOD:
                    // Each task-backed case supplies its own fallback for when no 3D view holds an
                    // octree task.
                    return task.map(OctreeTask::getScoringMethod).orElse(IRvNodeScorer.ScoringMethod.BOUNDING_BOX_INTERSECTS_FRUSTUM);
                case OLD_SORT:
                    return task.map(OctreeTask::isUseOldSort).orElse(false);
                case FREEZE_UPDATE:
                    // Static holder on OctreeTask, so the value applies across tasks rather than
                    // to the one found here.
                    return OctreeTask.FROZEN.get();
                case SHOW_BB:
                    if (task.isPresent())
                        return task.get().getPointInfo().isDisplayBB();

                    return false;
                case SHOW_FRUSTUM:
                    return OctreeTask.isDisplayFrustum();
                case COLORIZE_NODES:
                    return OctreeTask.isColorizeNodes();
                case WALK_METHOD:
                    return task.map(
                            OctreeTask::getWalkMethod).orElse(RvOctreeNode.WalkingMethod.DEFAULT);
                case MAX_POINTS:
                    // Read from the task's point info; falls back to 10000000 when there is no
                    // task.
                    return task.map(OctreeTask::getPointInfo)
                            .map(RvPointCloudOctree.OctreePointInfo::getMaxDisplayPoints)
                            .orElse(10000000L); //default max

                case RANGE_START:
                    return task.map(OctreeTask::getMinDepth).orElse(0);
                case RANGE_END:
                    return task.map(OctreeTask::getLimitDepth).orElse(50);
                case HISTO_POINTS:
                    return m_byPoints;
                case HISTO_SPIKES:
                    return m_spikes;
                // Builds the stats text from averages. Score and display times are NaN without a
                // task. The loading and geometry averages are in ms per point: an average of
                // 0.0005 prints as 500 ns/point and 1000/0.0005/1000000 = 2.00 Mpts/sec. An empty
                // DoubleSummaryStatistics averages to 0, which makes the rate Infinity.
                case PERF:
                    double score = task.map(OctreeTask::scoreStats)
                            .map(DoubleSummaryStatistics::getAverage).orElse(Double.NaN);
                    double disp = task.map(OctreeTask::displayStats)
                            .map(DoubleSummaryStatistics::getAverage).orElse(Double.NaN);
                    double load = RvPointCloudOctreeNode.getLoadingStats().getAverage();
                    double mLoadsPerSec = (1000d / load / 1000000d);
                    double geom = RvPointCloudOctreeNode.getGeomStats().getAverage();
                    double mGeomsPerSec = (1000d / geom / 1000000d);
                    return String.format("scoring+sorting/displaying : %.1fms/%.1fms, " +
                                    "loading:%.0fns/point (%.2fMpts/sec), " +
                                    "geom : %.0fns/point (%.2fMpts/sec)",
                            score, disp, load*1000000d, mLoadsPerSec, geom*1000000d, mGeomsPerSec);
                case INFLATE:
                    return IRvNodeScorer.inflateRatio();
                case OVERLAP:
                    return RvFrustumBasedNodeScorer.getOverlap();
                case BY_TAN:
                    return RvFrustumBasedNodeScorer.isEnhanceByTan();
                case GO_BEHIND:
                    return RvFrustumBasedNodeScorer.getGoBehind();
                default:
            }
        }
        // Reached for HISTO, whose case falls through the default branch, and for foreign
        // properties.
        return IRvPropertyProvider.super.getValue(prop);
    }

    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        ScoringProperty field = ScoringProperty.asField(prop);
        Optional<OctreeTask> task = getOctreeTask();
        if (field == null) return false;
        switch (field) {

            case METHOD:
                // A value of the wrong type is silently ignored, yet the method still resets stats
                // and returns true.
                if (newValue instanceof IRvNodeScorer.ScoringMethod && task.isPresent())
                    task.get().setScoringMethod((IRvNodeScorer.ScoringMethod) newValue, true);
                break;
            case OLD_SORT:
                task.ifPresent(t -> t.setUseOldSort((Boolean)newValue));
                break;
            case FREEZE_UPDATE:
                OctreeTask.FROZEN.set((Boolean) newValue);
                break;
            case SHOW_BB:
                if (task.isPresent())
                    task.get().getPointInfo().setDisplayBB(Boolean.TRUE.equals(newValue));
                break;
            case SHOW_FRUSTUM:
                OctreeTask.setDisplayFrustum((Boolean) newValue);
                break;
            case COLORIZE_NODES:
                OctreeTask.setColorizeNodes((Boolean) newValue);
                break;
            case WALK_METHOD:
                task.ifPresent(t -> t.setWalkMethod((RvOctreeNode.WalkingMethod) newValue));
                break;
            case MAX_POINTS:
                // Converts to millions and applies it through the app state rather than the task,
                // with a floor of one million. For example, 5000000 becomes 5.0, while 500000
                // gives 0.5 and is raised to 1.0.
                double val = ((Number) newValue).doubleValue() / 1000000d;
                if (val > 1) {
                    //set the value as Current instance;
                    RvAppState.maybeCurrent().ifPresent(as->as.setPointCloudMaxDisplayedMillions(val, true));
                } else {
                    RvAppState.maybeCurrent().ifPresent(as->as.setPointCloudMaxDisplayedMillions(1d, true));
                }
                break;
            case RANGE_START:
                // intValue truncates fractional input, so 3.9 sets depth 3.
                int min = ((Number) newValue).intValue();
                task.ifPresent(t -> t.setMinDepth(min));
                break;
            case RANGE_END:
                int max = ((Number) newValue).intValue();
                task.ifPresent(t -> t.setLimitDepth(max));
                break;
            case HISTO_POINTS:
                m_byPoints = (Boolean) newValue;
                // Histogram options redraw at once instead of waiting for the refresh loop.
                updateHisto();
                break;
            case HISTO_SPIKES:
                // Out-of-range input is pinned, so 1.5 is stored as 1.0 and -0.2 as 0.0.
                m_spikes = RvUtil.clamp(((Number)newValue).doubleValue(), 0d, 1d);
                updateHisto();
                break;
            case INFLATE:
                // These are static scorer settings, so they apply regardless of whether a task was
                // found.
                IRvNodeScorer.setInflateRatio(((Number)newValue).doubleValue());
                break;
            case OVERLAP:
                RvFrustumBasedNodeScorer.setOverlap(((Number)newValue).doubleValue());
                break;
            case BY_TAN:
                RvFrustumBasedNodeScorer.setEnhanceByTan((Boolean) newValue);
                break;
            case GO_BEHIND:
                RvFrustumBasedNodeScorer.setGoBehind(((Number)newValue).doubleValue());
                break;
            default:
                return false;
        }

        //reset stats so they reflect the new settings
        task.ifPresent(OctreeTask::resetStats);
        //and update visible points immediately
        task.ifPresent(OctreeTask::updateOctreeNodesDisplayed);

        // Reached by every handled case, even when no task exists and nothing was changed.
        return true;
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // Every property is reported editable, whatever the context.
        return IProperty.EditableState.ENABLED;
    }


    /**
     * Scans the VIEW3D panels in list order and returns the first non-null octree task. Returning
     * null inside Optional.map yields an empty Optional, as does a missing app state.
     */
    private Optional<OctreeTask> getOctreeTask() {
        return RvAppState.maybeCurrent().map( as -> {
            List<RvPanel> panelsForType = as.getPanelsForType(RvAppState.FrameType.VIEW3D);
            for (final RvPanel p : panelsForType) {
                final RvCanvas3D canvas = p.canvas();
                final RvScenegraphManagerLight sceneGraphManager = canvas.getSceneGraphManager();
                final OctreeTask octreeTask = sceneGraphManager.getOctreeTask();
                if (octreeTask != null) {
                    return octreeTask;
                }
            }
            return null;
        }
        );
    }

    /**
     * Each constant's TypeField tells the property panel which editor to build, and the
     * declaration order is the order getAllPropertiesStream yields.
     */
    enum ScoringProperty implements IProperty {
        METHOD(TypeField.ENUMERATION),
        OLD_SORT(TypeField.BOOLEAN),
        FREEZE_UPDATE(TypeField.BOOLEAN),
        SHOW_BB(TypeField.BOOLEAN),
        SHOW_FRUSTUM(TypeField.BOOLEAN),
        COLORIZE_NODES(TypeField.BOOLEAN),
        WALK_METHOD(TypeField.ENUMERATION),
        MAX_POINTS(TypeField.INTEGER),
        RANGE_START(TypeField.INTEGER), RANGE_END(TypeField.INTEGER),
        HISTO(TypeField.UNKNOWN),
        HISTO_POINTS(TypeField.BOOLEAN),
        HISTO_SPIKES(TypeField.SCALE),
        PERF(TypeField.STRING_MULTILINE),
        INFLATE(TypeField.SCALE),
        OVERLAP(TypeField.SCALE),
        BY_TAN(TypeField.BOOLEAN),
        GO_BEHIND(TypeField.SCALE);

        private TypeField m_typeField;

        ScoringProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }

        /**
         * Callers treat null as "not a scoring property", letting getValue defer to the default
         * and setValue return false.
         */
        public static ScoringProperty asField(IProperty prop) {
            if (prop instanceof ScoringProperty) {
                return (ScoringProperty) prop;
            }
            return null;
        }

    }
}
