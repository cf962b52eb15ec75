/*
 * Lets the user pick one of the current project's point-cloud octree serializers and shows that
 * serializer's header text and a histogram image of points per node. A property UI builds its
 * fields from fields() and then reads and writes values through getValue and setValue, keyed by
 * AnalyzerProperty. Choosing a serializer discards the cached scored nodes. The next latestScores
 * call then walks the new octree depth-first to rebuild them. Changing the mode or the log-scale
 * flag redraws the histogram into one JLabel, and the Histogram field displays that same label.
 */
package util.debug;

import app.project.RvProjectManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import octree.OctreeTask;
import octree.RvOctreeHistogram;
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
import properties.RvConstraints;
import properties.TypeField;

import util.RvTranslation;
import util.indexation.RvOctreeSerializer;

public class RvOctreeAnalyzer implements IRvPropertyProvider  {
    //parameters
    boolean                     m_bPoints = true;
    boolean                     m_bLogScaleY = false;
    private JLabel              m_lblHistogram;
    protected RvOctreeSerializer<RvPointCloudOctree> m_serSelected;
    protected List<RvOctreeSerializer<RvPointCloudOctree>> m_vSerializers; // the list of serializers in the project
    /**
     * Stays null until getSerializersArray first runs. After that it is never rebuilt, so later
     * changes to m_vSerializers do not reach it.
     */
    protected RvOctreeSerializer<RvPointCloudOctree>[]               m_aSerializers; // the lazy loaded array corresponding to the list

    /**
     * Null means the node scores must be collected again. The constructor sets it to null, and so
     * does every serializer change.
     */
    private List<OctreeTask.ScoredNode>		m_vScoredNodes;

    private final ObservableProperties                                                        m_observableProperties = new ObservableProperties();

    private RvOctreeHistogram m_hist;
    @Override
    public String contextDependentType() {
        return "Octree Analyzer";
    }

    public RvOctreeAnalyzer() {
        m_bPoints = true;
        m_bLogScaleY = false;
        m_lblHistogram = new JLabel("");
        m_vSerializers = new ArrayList<>();
        m_aSerializers = null;

        m_vScoredNodes = null;
        m_hist = null;

        // Replaces the empty placeholder list assigned above with the serializers held by the
        // current project.
        m_vSerializers = RvProjectManager.getCurrent().getOctreeSerializers();
    }

    private void refreshStats() {

        // Sends an empty value for HISTO_BALANCE so observers of the histogram field react, then
        // redraws the label icon.
        m_observableProperties.dispatchPropertyChange(AnalyzerProperty.HISTO_BALANCE, "");
        updateHisto();
    }

    public long getMaxPoints() {
        // A fixed ceiling of 100,000,000,000, passed to the histogram image as its upper point
        // bound.
        return (long) 1e11;
    }

    private void updateHisto() {
        // Cut spikes after x times the average
        double dCutSpikes = 1.0;
        // With no serializer selected, the label keeps its previous icon. This also keeps
        // latestScores from calling calcHist, which reads the selected serializer's octree.
        if (m_serSelected == null) {
            return;
        }
        // Renders a 300-pixel-wide image from the current scores, using the points/nodes mode, the
        // spike cut factor and the log-Y flag, and sets it as the label icon.
        m_lblHistogram.setIcon(new ImageIcon(latestScores().toImage(300, null, m_bPoints, 3, dCutSpikes, 0, getMaxPoints(), m_bLogScaleY)));
    }

    protected void calcHist() {
        RvPointCloudOctree oct = m_serSelected.getOctree();

        m_vScoredNodes = new ArrayList<>();
        // An AtomicLong is used because the walking lambda cannot reassign a captured local. It
        // ends holding the largest per-node count; for nodes with 10, 500 and 40 points it ends at
        // 500.
        final AtomicLong iMaxPointsPerNode = new AtomicLong(0);
        oct.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, (n) ->
                {
                    RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
                    long iNumPoints = node.getNbEigenPoints();

                    if (iNumPoints > iMaxPointsPerNode.get()) {
                        iMaxPointsPerNode.set(iNumPoints);
                    }

                    // Each node is scored by its point count. Every node visited gets an entry,
                    // whether or not it has points.
                    OctreeTask.ScoredNode sn = new OctreeTask.ScoredNode(node, iNumPoints, Double.MAX_VALUE);
                    m_vScoredNodes.add(sn);

                    return true;
                }, oct.calcRange(), false
        );

        int numBins = 255; // We could restrict to occupation
        // Builds 255 bins whose scale is set by the largest node count found in the walk.
        m_hist  = new RvOctreeHistogram(numBins, null, iMaxPointsPerNode.get());
    }

    /**
     * Scores are collected once and then reused until the serializer changes, which discards them
     * so they are rebuilt for the new octree.
     */
    public RvOctreeHistogram latestScores() {
        // Only the node collection is cached. The histogram is recomputed from it on every call.
        if (m_vScoredNodes == null) {
            calcHist();
        }

        m_hist.compute(m_vScoredNodes);
        return m_hist;
    }

    public void setActive(boolean bActive) {
        // Only activation refreshes; passing false does nothing.
        if (bActive) {
            refreshStats();
        }
    }

    @Override
    public void observeProperty(IProperty prop, Observer observer) {
        m_observableProperties.observeProperty(prop, observer);
    }

    @Override
    public void stopObservingParameter(IProperty prop, Observer observer) {
        m_observableProperties.stopObservingParameter(prop, observer);
    }

    RvOctreeSerializer<RvPointCloudOctree>[] getSerializersArray() {
        if (m_aSerializers == null) {
            // A generic array cannot be created with new, so it is made by reflection and cast.
            // The list entries are then copied into it in order.
            m_aSerializers = (RvOctreeSerializer<RvPointCloudOctree>[]) Array.newInstance(RvOctreeSerializer.class, m_vSerializers.size());
            for (int i = 0; i < m_aSerializers.length; i++) {
                m_aSerializers[i] = m_vSerializers.get(i);
            }
            // The first serializer becomes the default selection. With an empty project the
            // selection stays null, and HRH then reports "No serializer".
            if (m_aSerializers.length > 0) {
                m_serSelected = m_aSerializers[0];
            }
        }
        return m_aSerializers;
    }



    @Override
    public IFieldDescriptor[] fields() {
        // Layout constraints for the header field
        RvConstraints constraints = new RvConstraints.Mig("ins 0, flowx, alignx center, wrap 1",
                "[50::150, grow, fill][fill, grow]","[30::350, grow, fill]");
        // The combo field gets its choices from getSerializersArray and labels each one by its
        // name. The MSO Header field uses the Mig layout constraints built above.
        return new IFieldDescriptor[]{
                new PM_ComboFieldDescriptor<RvOctreeSerializer<RvPointCloudOctree>>(
                        new RvTranslation("Octree"), AnalyzerProperty.SERIALIZER, this,
                        ()->this.getSerializersArray(), RvOctreeSerializer::getName,
                        null

                ),
                new PM_FieldDescriptor(new RvTranslation("MSO Header"),
                        AnalyzerProperty.HRH, this, constraints),
                new PM_FieldDescriptor(new RvTranslation("Points/Nodes"),
                        AnalyzerProperty.HISTO_MODE, this),
                new PM_FieldDescriptor(new RvTranslation("Log10 Y-axis"),
                        AnalyzerProperty.LOG_SCALE, this),
                new AbstractFieldDescriptor(new RvTranslation("Histogram"), AnalyzerProperty.HISTO_BALANCE, this) {
                    @Override
                    public JComponent render() {
                        // Returns the same label instance that updateHisto changes, so a new icon
                        // shows without building a new component.
                        return RvOctreeAnalyzer.this.m_lblHistogram;
                    }

                    @Override
                    public IRvPropertyProvider getProvider() {
                        return RvOctreeAnalyzer.this;
                    }

                    @Override
                    public boolean toScript(List<String> vLines, int iIndent) {
                        return vLines.add("TODO: AnalyzerProperty.HISTO_BALANCE toScript()");
                    }
                }
        };
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Exposes all five AnalyzerProperty constants.
        return Stream.of(AnalyzerProperty.values());
    }

    @Override
    public Object getValue(IProperty prop) {
        AnalyzerProperty field = AnalyzerProperty.asField(prop);
        if (field != null) {
            switch (field) {
                case SERIALIZER:
                    return m_serSelected;
                case HRH: {
                    if (m_serSelected == null) {
                        return "No serializer";
                    }

                    StringWriter s = new StringWriter();
                    PrintWriter p = new PrintWriter(s);
                    // The serializer's info is written into an in-memory buffer. The buffered text
                    // becomes the multiline header value.
                    m_serSelected.writeInfoString(p, 2);
                    return s.toString();
                }
                case HISTO_MODE:
                    return m_bPoints;
                case LOG_SCALE:
                    return m_bLogScaleY;
                case HISTO_BALANCE:
                    // The histogram has no stored value, so it falls through to the interface
                    // default.
                    break;
            }
        }
        return IRvPropertyProvider.super.getValue(prop);
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // Every property is reported as editable, whatever the context.
        return IProperty.EditableState.ENABLED;
    }

    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        AnalyzerProperty field = AnalyzerProperty.asField(prop);
        if (field != null) {
            switch (field) {
                case SERIALIZER:
                    m_serSelected = (RvOctreeSerializer<RvPointCloudOctree>) newValue;
                    // Clearing the cache makes the next latestScores call walk the newly selected
                    // octree. The image is not redrawn here.
                    m_vScoredNodes = null;
                    //Would be nice to trigger an analysis
                    return true;
                case HISTO_MODE:
                    m_bPoints = (Boolean) newValue;
                    updateHisto();
                    return true;
                case LOG_SCALE:
                    // Flips the current flag without reading newValue, so each set call inverts
                    // the Y scale.
                    m_bLogScaleY = !m_bLogScaleY;
                    updateHisto();
                    return true;
                // The header and histogram fields are display-only, so writes to them are refused.
                case HRH:
                    return false;
                case HISTO_BALANCE:
                    return false;
            }
        }
        return IRvPropertyProvider.super.setValue(prop, newValue, bInformWorld);
    }

    /**
     * Keys for the analyzer's fields. Each constant carries the TypeField that getTypeField
     * reports.
     */
    enum AnalyzerProperty implements IProperty {

        SERIALIZER(TypeField.ENUMERATION),
        HRH(TypeField.STRING_MULTILINE),
        HISTO_BALANCE(TypeField.UNKNOWN),
        HISTO_MODE(TypeField.BOOLEAN),
        LOG_SCALE(TypeField.BOOLEAN),
        ;
        private TypeField m_typeField;

        AnalyzerProperty(TypeField typeField) {
            this.m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }

        public static AnalyzerProperty asField(IProperty prop) {
            // Properties of any other type map to null. getValue and setValue then hand them to
            // the IRvPropertyProvider defaults.
            if (prop instanceof AnalyzerProperty) {
                return (AnalyzerProperty) prop;
            }
            return null;
        }

    }
}
