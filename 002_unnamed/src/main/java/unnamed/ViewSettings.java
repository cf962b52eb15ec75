/*
 * Backs a settings menu for the 3D octree point-cloud viewer: buildOptionItems lays out option
 * nodes bound to ViewOption keys with this object as their accessor, getOptionValue reads current
 * values, and setOptionValue writes them back. Values come either from the OctreeTask of the first
 * VIEW3D panel that has one, found anew on each call by findViewer, or from static settings on
 * OctreeTask and the scorers. After a change is accepted, stats are reset and the displayed nodes
 * are updated. While enabled, startUpdates fires PERF and HISTO to observers, redraws the
 * histogram icon on label and schedules itself again through throttleCall. Menu labels, the title
 * and the PERF format come from the strings table filled at class load.
 */
package unnamed;

import octree.IRvNodeScorer;
import octree.OctreeTask;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import view.gen.RvPanelActionHelper;

import java.util.DoubleSummaryStatistics;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ViewSettings implements Accessor {
    /**
     * Shows the histogram image set by refreshIcon; it has no text and no icon until the first
     * refresh finds a viewer.
     */
    JLabel label = new JLabel("");
    private boolean enabled = false;
    /**
     * Kept in 0.0 to 1.0 by setOptionValue and passed to toImage on each redraw.
     */
    private double histoSpikes = 0;
    private boolean histoPoints = false;
    /**
     * Observers are registered per Setting; startUpdates fires the PERF and HISTO ones.
     */
    private final ObserverList observable = new ObserverList();

    private void startUpdates() {
        observable.fire(ViewOption.PERF, "");
        observable.fire(ViewOption.HISTO, "");
        // The check comes after firing, so a run already scheduled when updates are turned off
        // still notifies once but schedules nothing more.
        if (enabled) {
            refreshIcon();
            RvPanelActionHelper.throttleCall(this::startUpdates, 1_000_000_000L, 1_000_000L);
        }
    }

    /**
     * With no viewer the label keeps whatever icon it had.
     */
    private void refreshIcon() {
        findViewer().ifPresent(viewer -> {
            // The image uses the latest scores together with histoPoints, histoSpikes and the
            // viewer's max display points, so a change to either histogram field shows after the
            // next refresh.
            var image = viewer.latestScores().toImage(150, null, histoPoints, 3, histoSpikes, 0L, viewer.getPointInfo().getMaxDisplayPoints(), false);
            label.setIcon(new ImageIcon(image));
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning updates on starts the loop at once; turning them off only stores the flag, which
        // the pending run reads.
        if (this.enabled) {
            startUpdates();
        }
    }

    @Override
    public void addObserver(Setting property, Observer observer) {
        observable.addObserver(property, observer);
    }

    @Override
    public void removeObserver(Setting property, Observer observer) {
        observable.removeObserver(property, observer);
    }

    public String getTitle() {
        return strings[8];
    }

    @Override
    public MenuNode[] buildOptionItems() {
        boolean debugMode = ElapsedTimer.isDebugMode();
        // A single layout spec is shared by all three ChoiceGroups.
        ComponentSpec layout = new ComponentSpec(
            strings[18], strings[14], strings[10]
        );
        // Array order is the menu order; each option is bound to this accessor, so its reads and
        // writes come back through getOptionValue and setOptionValue.
        MenuNode[] items = new MenuNode[]{
            new EnumOption<>(new PlainMessage(strings[17]), ViewOption.METHOD, this, IRvNodeScorer.ScoringMethod::values, Enum::name, null),
            new EnumOption<>(new PlainMessage(strings[15]), ViewOption.WALK_METHOD, this, RvOctreeNode.WalkingMethod::values, Enum::name, null),
            new BooleanOption(new PlainMessage(strings[25]), ViewOption.OLD_SORT, this),
            new BooleanOption(new PlainMessage(strings[0]), ViewOption.RANGE_START, this),
            new BooleanOption(new PlainMessage(strings[5]), ViewOption.RANGE_END, this),
            new ChoiceGroup(
                new PlainMessage(strings[4]), 0, layout,
                new BooleanOption(new PlainMessage(strings[3]), ViewOption.OVERLAP, this),
                new BooleanOption(new PlainMessage(strings[9]), ViewOption.INFLATE, this),
                new BooleanOption(new PlainMessage(strings[7]), ViewOption.GO_BEHIND, this),
                new BooleanOption(new PlainMessage(strings[22]), ViewOption.BY_TAN, this)
            ),
            new BooleanOption(new PlainMessage(strings[13]), ViewOption.MAX_POINTS, this),
            new ChoiceGroup(
                new PlainMessage(strings[19]), 0, layout,
                new BooleanOption(new PlainMessage(strings[24]), ViewOption.HISTO_POINTS, this),
                new BooleanOption(new PlainMessage(strings[1]), ViewOption.HISTO_SPIKES, this)
            ),
            new HistogramOption(this, new PlainMessage(strings[11]), ViewOption.HISTO, this),
            new ChoiceGroup(
                new PlainMessage(strings[16]), 0, layout,
                new BooleanOption(new PlainMessage(strings[2]), ViewOption.FREEZE_UPDATE, this),
                new BooleanOption(new PlainMessage(strings[12]), ViewOption.SHOW_FRUSTUM, this),
                new BooleanOption(new PlainMessage(strings[23]), ViewOption.SHOW_BB, this),
                new BooleanOption(new PlainMessage(strings[20]), ViewOption.COLORIZE_NODES, this)
            ),
            new BooleanOption(new PlainMessage(strings[21]), ViewOption.PERF, this),
        };
        if (debugMode) {
            Logger2.verbose("");
        }
        return items;
    }

    @Override
    public Object getOptionValue(Setting setting) {
        // from returns null for settings outside ViewOption; those go to the Accessor default at
        // the end.
        var option = ViewOption.from(setting);
        // Looked up once per call and empty when no VIEW3D panel has an OctreeTask, in which case
        // viewer-bound cases return their fallback value.
        var viewer = findViewer();
        if (option != null) {
            Object obj;
            switch (option) {
                case METHOD:
                    obj = viewer.map(OctreeTask::getScoringMethod).orElse(IRvNodeScorer.ScoringMethod.BOUNDING_BOX_INTERSECTS_FRUSTUM);
                    return obj;
                case OLD_SORT:
                    obj = viewer.map(OctreeTask::isUseOldSort).orElse(false);
                    return obj;
                case FREEZE_UPDATE:
                    // This case and the frustum, colorize, inflate, overlap, tan and go-behind
                    // cases read static state, so they answer even without a viewer.
                    obj = OctreeTask.FROZEN.get();
                    return obj;
                case SHOW_BB:
                    if (viewer.isPresent())
                        obj = viewer.get().getPointInfo().isDisplayBB();
                    else obj = false;
                    return obj;
                case SHOW_FRUSTUM:
                    obj = OctreeTask.isDisplayFrustum();
                    return obj;
                case COLORIZE_NODES:
                    obj = OctreeTask.isColorizeNodes();
                    return obj;
                case WALK_METHOD:
                    obj = viewer.map(OctreeTask::getWalkMethod).orElse(RvOctreeNode.WalkingMethod.DEFAULT);
                    return obj;
                case MAX_POINTS:
                    // Falls back to 10_000_000 when there is no viewer.
                    obj = viewer.map(OctreeTask::getPointInfo).map(RvPointCloudOctree.OctreePointInfo::getMaxDisplayPoints).orElse(10_000_000L);
                    return obj;
                case INFLATE:
                    obj = IRvNodeScorer.inflateRatio();
                    return obj;
                case OVERLAP:
                    obj = RvFrustumBasedNodeScorer.getOverlap();
                    return obj;
                case BY_TAN:
                    obj = RvFrustumBasedNodeScorer.isEnhanceByTan();
                    return obj;
                case GO_BEHIND:
                    obj = RvFrustumBasedNodeScorer.getGoBehind();
                    return obj;
                case RANGE_START:
                    // Depth range falls back to 0 for the start here and to 50 for the end below.
                    obj = viewer.map(OctreeTask::getMinDepth).orElse(0);
                    return obj;
                case RANGE_END:
                    obj = viewer.map(OctreeTask::getLimitDepth).orElse(50);
                    return obj;
                case HISTO_POINTS:
                    // The histogram fields belong to this instance and are not taken from the
                    // viewer.
                    obj = histoPoints;
                    return obj;
                case HISTO_SPIKES:
                    obj = histoSpikes;
                    return obj;
                case PERF:
                    // PERF returns a formatted string rather than a number; the traversal and
                    // render averages are NaN when there is no viewer.
                    double traversalAverage = viewer.map(OctreeTask::scoreStats)
                        .map(DoubleSummaryStatistics::getAverage).orElse(Double.NaN);
                    double renderAverage = viewer.map(OctreeTask::displayStats)
                        .map(DoubleSummaryStatistics::getAverage).orElse(Double.NaN);
                    var d = RvPointCloudOctreeNode.getLoadingStats().getAverage();
                    double msTam = d;
                    // Rate is 1000 / average / 1_000_000: an average of 2 gives 0.0005, and the
                    // printed average becomes 2 * 1_000_000 = 2,000,000. With no recorded samples
                    // getAverage gives 0.0, so the rate is Infinity rather than an exception.
                    double s2Tam = 1000d / msTam / 1_000_000;
                    var e = RvPointCloudOctreeNode.getGeomStats().getAverage();
                    double msBvh = e;
                    double s2Bvh = 1000d / msBvh / 1_000_000;
                    return String.format(
                        strings[6], traversalAverage, renderAverage, msTam * 1_000_000, s2Tam,
                            msBvh * 1_000_000, s2Bvh
                    );
            }
        }
        // Reached for null options and for any ViewOption without a case here, such as HISTO.
        return Accessor.super.getOptionValue(setting);
    }

    // Writes into global state; with the debug flag set, each case also runs the ones after it
    @Override
    public boolean setOptionValue(Setting setting, Object value, boolean standalone) {
        // The flag is read once, so a change during the call does not alter which cases run.
        boolean debugMode = ElapsedTimer.isDebugMode();
        var option = ViewOption.from(setting);
        var viewer = findViewer();
        // Unknown settings return false before anything is changed or reset.
        if (option == null) return false;
        switch (option) {
            case GO_BEHIND:
                // Numeric options accept any Number; flag options cast to Boolean, so a value of
                // the wrong type throws ClassCastException.
                RvFrustumBasedNodeScorer.setGoBehind(((Number) value).doubleValue());
                if (!debugMode) break;
            case BY_TAN:
                RvFrustumBasedNodeScorer.setEnhanceByTan((Boolean) value);
                if (!debugMode) break;
            case HISTO_SPIKES:
                var spikes = ((Number) value).doubleValue();
                // For example, 1.7 is stored as 1.0 and -0.2 as 0.0; the icon is redrawn at once
                // so the label matches.
                histoSpikes = CollectionUtil.clamp(spikes, 0.0, 1.0);
                refreshIcon();
                if (!debugMode) break;
            case HISTO_POINTS:
                histoPoints = (Boolean) value;
                refreshIcon();
                if (!debugMode) break;
            case OVERLAP:
                RvFrustumBasedNodeScorer.setOverlap(((Number) value).doubleValue());
                if (!debugMode) break;
            case INFLATE:
                IRvNodeScorer.setInflateRatio(((Number) value).doubleValue());
                if (!debugMode) break;
            case OLD_SORT:
                // Viewer-bound options change nothing without a viewer, yet the method still
                // returns true.
                viewer.ifPresent(viewer3D -> viewer3D.setUseOldSort((Boolean) value));
                if (!debugMode) break;
            case SHOW_BB:
                // With no viewer this breaks even in debug mode, so the reset below has no viewer
                // to act on and true is returned.
                if (!viewer.isPresent()) break;
                // Boolean.TRUE.equals turns null or a non-Boolean into false instead of throwing.
                viewer.get().getPointInfo().setDisplayBB(Boolean.TRUE.equals(value));
                if (!debugMode) break;
            case FREEZE_UPDATE:
                // FROZEN is shared static state, so this applies to every viewer, not only the one
                // found.
                OctreeTask.FROZEN.set((Boolean) value);
                if (!debugMode) break;
            case SHOW_FRUSTUM:
                OctreeTask.setDisplayFrustum((Boolean) value);
                if (!debugMode) break;
            case COLORIZE_NODES:
                OctreeTask.setColorizeNodes((Boolean) value);
                if (!debugMode) break;
            case WALK_METHOD:
                viewer.ifPresent(viewer3D -> viewer3D.setWalkMethod((RvOctreeNode.WalkingMethod) value));
                if (!debugMode) break;
            case RANGE_START:
                // intValue truncates, so 3.9 sets depth 3.
                int rangeStart = ((Number) value).intValue();
                viewer.ifPresent(viewer3D -> viewer3D.setMinDepth(rangeStart));
                if (!debugMode) break;
            case RANGE_END:
                int rangeEnd = ((Number) value).intValue();
                viewer.ifPresent(viewer3D -> viewer3D.setLimitDepth(rangeEnd));
                if (!debugMode) break;
            case MAX_POINTS:
                // The value is divided by 1_000_000: 5_000_000 gives 5.0 and is passed on, while
                // 500_000 gives 0.5 and 1_000_000 gives exactly 1.0, both of which fall through to
                // setting 1.0.
                double points = ((Number) value).doubleValue() / 1_000_000;
                if (points > 1) {
                    ApplicationState.lookup().ifPresent(settings -> settings.setMaxPoints(points, true));
                    if (!debugMode) break;
                }
                ApplicationState.lookup().ifPresent(settings -> settings.setMaxPoints(1.0, true));
                if (!debugMode) break;
            case METHOD:
                // A value that is not a ScoringMethod, or no viewer, changes nothing but still
                // reaches the reset and returns true; in debug mode a successful set returns false
                // and skips the reset.
                if (value instanceof IRvNodeScorer.ScoringMethod && viewer.isPresent()) {
                    viewer.get().setScoringMethod((IRvNodeScorer.ScoringMethod) value, true);
                    if (debugMode) return false;
                }
                break;
            default:
                return false;
        }
        // Stats are reset first, then displayed nodes are updated; both do nothing when no viewer
        // was found.
        viewer.ifPresent(OctreeTask::resetStats);
        viewer.ifPresent(OctreeTask::updateOctreeNodesDisplayed);
        return true;
    }

    @Override
    public EditMode getOptionState(Setting property, Object value) {
        // Every option is reported as editable, whatever its value.
        return EditMode.ENABLED;
    }

    /**
     * Scans VIEW3D panels in order and yields the first non-null OctreeTask; returning null from
     * the map gives an empty Optional, as does having no ApplicationState.
     */
    private Optional<OctreeTask> findViewer() {
        return ApplicationState.lookup()
            .map(session -> {
                boolean debugMode = ElapsedTimer.isDebugMode();
                List<?> panels = session.getPanels(PanelType.VIEW3D);
                Iterator<?> iterator = panels.iterator();
                // with the debug flag set the first element is taken without checking hasNext
                boolean checkNext = !debugMode;
                while (true) {
                    if (checkNext && !iterator.hasNext()) {
                        return null;
                    }
                    // Each element is cast to BaseViewPanel, so any other panel type in the list
                    // throws ClassCastException.
                    OctreeTask viewer = ((BaseViewPanel) iterator.next())
                        .canvas()
                        .getSceneGraphManager()
                        .getOctreeTask();
                    if (viewer != null) {
                        return viewer;
                    }
                    // After the first element every pass checks hasNext, so the scan ends with
                    // null once the list is used up.
                    checkNext = true;
                }
            });
    }

    @Override
    public Stream<Setting> getOptionKeys() {
        // Every ViewOption is offered as a key, including ones getOptionValue sends to the
        // default.
        return Stream.of(ViewOption.values());
    }

    /**
     * Filled once by the static block below; holds menu labels, the title and the PERF format
     * string.
     */
    private static final String[] strings;

    static {
        // Each chunk in source is preceded by a length char; its chars are XORed with the pass key
        // mixed with a mask chosen by index modulo 7, and the interned result fills the next slot
        // of 26.
        String[] decoded = new String[26];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\t';
        int position = -1;

        decoding:
        while (true) {
            // The first pass uses key 103; when its source runs out the block resets the source
            // and runs a second pass with key 18.
            int key = 103;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int end = chars.length;
                int index = 0;
                int seed = key;
                int checkEnd = chars.length <= 1 ? 0 : 1;
                while (true) {
                    if (checkEnd != 0) {
                        if (end <= index) {
                            String value = new String(chars).intern();
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(position);
                                        break;
                                    }
                                    strings = decoded;
                                    break decoding;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(position);
                                        continue decoding;
                                    }
                                    source = "";
                                    sourceLength = "".length();
                                    chunkLength = '\t';
                                    position = -1;
                                    break;
                            }
                            // Starts the second pass; its end case stores the table into strings
                            // and leaves the whole loop.
                            key = 18;
                            position++;
                            chunk = source.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        checkEnd = 0;
                        continue;
                    }
                    int mixKey = seed;
                    int target = index;
                    while (true) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 56;
                                break;
                            case 1:
                                mask = 33;
                                break;
                            case 2:
                                mask = 119;
                                break;
                            case 3:
                                mask = 91;
                                break;
                            case 4:
                                mask = 43;
                                break;
                            case 5:
                                mask = 77;
                                break;
                            default:
                                mask = 14;
                                break;
                        }
                        // Each char is changed once, since seed is non-zero for both keys and the
                        // inner loop breaks after one step.
                        chars[target] = (char) (chars[target] ^ (mixKey ^ mask));
                        index++;
                        if (seed != 0) {
                            checkEnd = 1;
                            break;
                        }
                        mixKey = seed;
                        target = seed;
                    }
                }
            }
        }
    }
}
