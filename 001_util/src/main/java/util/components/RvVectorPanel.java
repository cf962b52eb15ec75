package util.components;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.site.RvTransformations;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jogamp.vecmath.Tuple3f;

import properties.IProperty;
import properties.RvConstraints;
import properties.ToolAxes;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.sequential.RvMainAxisSelector;
import util.sequential.RvSequentialSelector;
import util.sequential.RvTwoPointSelector;

import view.gen.RvPanelStateManager;

/** <p>Property panel showing a vector.</p> */
public class RvVectorPanel extends RvPointPanel {

    /** <p>Button to pick one point from point cloud.</p> */
    private AbstractButton m_btnPickOnePoint;
    /** <p>Button to pick two points from point cloud.</p> */
    private AbstractButton m_btnPickTwoPoints;
    /** <p>Button to pick an item axis.</p> */
    private AbstractButton m_btnPickItem;
    /** <p>Button to negate vector value.</p> */
    private AbstractButton m_btnNegate;

    /** <p>Sequential selector when selecting dir by two points from point cloud.</p> */
    protected @Nullable RvSequentialSelector m_seqSel;
    /** <p>First point selected when imposing the direction by two points.</p> */
    protected Points.Point3d m_ptPivot;
    /** <p>Axis index when picking an axis from any props panel.</p> */
    protected RvCartesianSystem.AxisIndex m_eAxis;
    /** <p>Tool to visualize parameters.</p> */
    protected ToolAxes m_tool;

    public void setTool(ToolAxes tool) {
        m_tool = tool;
    }

    @Override
    public boolean isSeqSelActive() {
        if (m_seqSel != null) {
            return true;
        }
        return false;
    }

    /**
     * <p>Simple constructor.</p>
     * @param title short description.
     * @param showLabels false to hide labels (GUI text).
     * @param displayUnits true to show units in sub-panels.
     * @param editable GUI-based parameter editing.
     * @param panelParent parent panel manager.
     */
    public RvVectorPanel(final @NotNull RvTranslation title, final boolean showLabels, final boolean displayUnits,
                         final TypeField typeField, final IProperty.EditableState editable, final JPanel panelParent) {
        // The boolean passed as the second argument follows the editable state; the showLabels and
        // displayUnits arguments are not forwarded.
        super(title, editable == IProperty.EditableState.ENABLED, typeField, editable, panelParent);
    }

    @Override
    protected void createMigLayout() {
        // Each of the m_iDims columns gets an equal percentage cap, for example 3 dimensions give
        // "[40px:60px:33%, grow,fill]" repeated three times; integer division truncates 100/3 to
        // 33.
        String sCol = String.format("[40px:60px:%d%%, grow,fill]", 100 / m_iDims);
        StringBuilder sCols = new StringBuilder();
        for (int d = 0; d < m_iDims; d++) {
            sCols.append(sCol);
        }
        m_constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", sCols.toString(), "[]");
        setLayout(m_constraints.construct());
    }

    @Override
    protected void addModifiers() {
        super.addModifiers();
        // All four buttons are requested as ENABLED; their actual enabled state is then governed
        // by refreshEditable.
        createModifiers(m_panelParent, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED,
                IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED);
    }

    @Override
    public void refreshEditable() {
        super.refreshEditable();
        boolean bEnabled = m_editable == IProperty.EditableState.ENABLED;
        if (m_btnPickOnePoint != null)
            m_btnPickOnePoint.setEnabled(bEnabled);
        if (m_btnPickTwoPoints != null)
            m_btnPickTwoPoints.setEnabled(bEnabled);
        if (m_btnPickItem != null)
            m_btnPickItem.setEnabled(bEnabled);
        if (m_btnNegate != null)
            m_btnNegate.setEnabled(bEnabled);
    }

    /**
     * <p>Add one or more buttons with handlers and tooltip.</p>
     * @param parent parent to contain buttons.
     */
    private void createModifiers(JPanel parent, IProperty.EditableState pick1, IProperty.EditableState pick2,
                                 IProperty.EditableState pickItem, IProperty.EditableState pickNegate) {
        // With no parent panel, the buttons are added to this panel itself.
        if (parent == null)
            parent = this;
        final String iconPath = "icons/properties/";
        int iSizeIcon = 16;
        boolean bBorder = true;

        // Button: Pick 1 point.
        if (pick1 != IProperty.EditableState.HIDDEN) {
            List<String> iconStates1 =
                    ButtonFeatures.createIconStates("pick.png", "pick_o.png", "pick_b.png");
            AbstractAction actPick1Cloud = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The pivot is the center of the selected item, converted from item data
                    // coordinates to common coordinates before use; a missing selected item is not
                    // handled here.
                    RvDEItem item = RvSelectionManager.getSelectedItem();
                    m_ptPivot = new Points.Point3d((Tuple3f) item.getValue(RvDEItem.ItemProperty.CENTER));
                    item.getRelatedProject().dataToCommon(m_ptPivot, false);
                    if (m_tool != null) {
                        // The tool must receive the axis and pivot before picking starts so it can
                        // draw from the item center right away.
                        m_tool.setAxis(m_eAxis);
                        m_tool.setPivot(m_ptPivot);
                    }
                    RvVectorPanel.this.startPicking();
                }
            };
            ButtonFeatures ft = (ButtonFeatures) new ButtonFeatures(RvTranslation.EMPTY,
                    new RvTranslation("PM_RvDEItem.ttc.pick1PointCloud"),
                    iconStates1, iSizeIcon, pick1, bBorder, JButton.class).pathIcons(iconPath).action(actPick1Cloud);
            m_btnPickOnePoint = ft.createButton();
            parent.add(m_btnPickOnePoint);
        }

        // Button: pick two points from the cloud.
        if (pick2 != IProperty.EditableState.HIDDEN) {
            List<String> iconStates2 = ButtonFeatures.createIconStates("axisPick2.png");
            Action actPick2Cloud = ButtonFeatures.simpleAction(this::startPicking);
            ButtonFeatures ft = (ButtonFeatures) new ButtonFeatures(RvTranslation.EMPTY,
                    new RvTranslation("PM_RvDEItem.ttc.pick2PointCloud"),
                    iconStates2, iSizeIcon, pick2, bBorder, JButton.class).pathIcons(iconPath).action(actPick2Cloud);
            m_btnPickTwoPoints = ft.createButton();
            parent.add(m_btnPickTwoPoints);
        }

        // Pick main axis of an item.
        if (pickItem != IProperty.EditableState.HIDDEN) {
            List<String> iconStatesItem = ButtonFeatures.createIconStates("axisPickItem.png");
            Action actPickItem = ButtonFeatures.simpleAction(this::startPickingItem);
            ButtonFeatures ft = (ButtonFeatures) new ButtonFeatures(RvTranslation.EMPTY,
                    new RvTranslation("PM_RvDEItem.ttc.pickAxis"),
                    iconStatesItem, iSizeIcon, pickItem, bBorder, JButton.class).pathIcons(iconPath).action(actPickItem);
            m_btnPickItem = ft.createButton();
            parent.add(m_btnPickItem);
        }

        // Negate vector.
        if (pickNegate != IProperty.EditableState.HIDDEN) {
            List<String> iconStatesFlip = ButtonFeatures.createIconStates("axisFlip.png");
            Action actNegate = ButtonFeatures.simpleAction(this::negateVector);
            ButtonFeatures ft = (ButtonFeatures) new ButtonFeatures(RvTranslation.EMPTY,
                    new RvTranslation("PM_RvDEItem.ttc.negateVector"),
                    iconStatesFlip, iSizeIcon, pickNegate, bBorder, JButton.class).pathIcons(iconPath).action(actNegate);
            m_btnNegate = ft.createButton();
            parent.add(m_btnNegate);
        }
    }

    /**
     * <p>Abort sequence (picking), be it from the panel or the state manager.</p>
     */
    protected void abortSequence(boolean bVerbose) {
        // The manager is aborted even when this panel owns no selector, so a sequence started
        // elsewhere does not stay active.
        RvSelectionManager selMan = RvSelectionManager.getCurrent();
        if (m_seqSel != null) {
            abortPicking(bVerbose);
            // The local selector is cleared first, then the manager, so the manager's abort does
            // not call back into a half-cleared panel.
            selMan.abortSequence(true);
        }
        else if (selMan.getSequentialSelector() != null) {
            selMan.abortSequence(true);
        }
    }

    /**
     * <p>In any case, we generate a sequential selector member.</p>
     */
    @Override
    public void startPicking() {
        // Any running sequence, ours or another panel's, is aborted first so the selection manager
        // never drives two selectors at once.
        abortSequence(false);
        super.startPicking();
        // A fresh two-point selector is created on every start, so points picked in an aborted run
        // are never reused.
        m_seqSel = new RvTwoPointSelector();
        // The callback accepts only a Vectors.Vector3d; any other result, including null, is
        // logged and reported as FAILED. Picking is stopped either way.
        Function<Object, RvSequentialSelector.SequenceResult> callback = v -> {
            RvSequentialSelector.SequenceResult result;
            if (v instanceof Vectors.Vector3d vec) {
                setNormalizeValue(vec);
                result = RvSequentialSelector.SequenceResult.SUCCESS;
            } else {
                Rvlog.logger.error("Result of compile unhandled type: " + (v == null ? "null" : v.getClass().getSimpleName()));
                result = RvSequentialSelector.SequenceResult.FAILED;
            }
            stopPicking();
            return result;
        };
        RvSelectionManager selMan = RvSelectionManager.getCurrent();
        // m_ptPivot is passed as the sequence start point; it is null unless the one-point button
        // set it just before calling this method.
        selMan.startSequence(m_seqSel, m_ptPivot, callback);
    }

    /**
     * <p>Stop picking. Remove the sequential selector.</p>
     */
    @Override
    protected synchronized void stopPicking(boolean bVerbose) {
        super.stopPicking(bVerbose);
        // The pivot is cleared so the next two-point pick does not inherit a one-point pivot.
        m_ptPivot = null;
        RvSelectionManager.getCurrent().abortSequence(bVerbose);
        // Clearing m_seqSel makes isSeqSelActive report false and makes the click and hover
        // callbacks reject input.
        m_seqSel = null;
        if (m_tool != null) m_tool.stop();
    }

    /**
     * <p>Negate vector by negating m_internalPoint.</p>
     */
    protected void negateVector() {
        // The copy is negated rather than m_internalPoint itself; the panel value changes only
        // through setValue.
        Points.Point3d vec = new Points.Point3d(m_internalPoint);
        vec.negate();
        setValue(TupleProperty.DIR3, vec, true);
    }

    /**
     * <p>Set vector after normalizing it.</p>
     */
    protected void setNormalizeValue(Vectors.Vector3d vecMotor) {
        // A zero vector is ignored, because normalizing it would give NaN components; the current
        // value is kept.
        if (vecMotor.lengthSquared() == 0.0) return;
        Vectors.Vector3d vecReal = new Vectors.Vector3d(vecMotor);
        // The vector is converted from motor to real coordinates before normalizing, so the stored
        // unit direction is in real space.
        RvTransformations.motorToReal(vecReal);
        vecReal.normalize();
        setValue(TupleProperty.DIR3, vecReal, true);
    }

    /**
     * <p>Callback function for the point clicked for picking; adds the picked point to
     * the sequential selector.</p>
     * @param state panning, zooming (wheel only) or picking.
     * @return true if the stage was accepted.
     */
    @Override
    protected synchronized boolean onClickedPointCloud(final @Nullable RvPanelStateManager state) {
        // Clicks that arrive after picking was stopped or aborted are rejected here.
        if (m_seqSel == null) {
            Rvlog.logger.error("Null sequential selector.");
            return false;
        }
        if (state == null || state.getPickingSituationWhenMouseWasPressed() == null) {
            return false;
        }
        Points.Point3d ptMotorCommon = state.getPickingSituationWhenMouseWasPressed().getPoint();
        RvPickPointInfo pt = new RvPickPointInfo(ptMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);
        // Each accepted click advances the selector. At stage 1 the first point is known, so the
        // tool is anchored on it for the hover preview.
        m_seqSel.addSelectedItem(pt);
        if (m_seqSel.isEnd()) {
            stopPicking();
        } else if (m_seqSel.getStage() == 1) {
            if (m_tool != null) {
                m_tool.setAxis(m_eAxis);
                m_tool.setPivot(ptMotorCommon);
            }
        }
        return true;
    }

    /**
     * <p>Callback function for mouse hovering during picking with button pressed (dragging). Also for just
     * refreshing info during not-pressing-button hovering.</p>
     * <p>Note generic return value for when the picker is inactive.</p>
     * @param state panning, zooming (wheel only) or picking.
     * @return true if the stage was accepted.
     */
    @Override
    protected boolean onHoverPointCloud(final @Nullable RvPanelStateManager state) {
        if (m_seqSel == null) {
            Rvlog.logger.error("Null sequential selector.");
            return false;
        }
        // The live preview is shown only between the first and second click; at other stages
        // hovering changes nothing and returns false.
        if (m_seqSel.getStage() == 1) {
            if (state == null || state.getPickingSituationWhenMouseWasPressed() == null) {
                return false;
            }
            // The cast holds only while m_seqSel is the two-point selector; the main-axis selector
            // does not reach stage 1 here.
            Points.Point3d pt1 = ((RvTwoPointSelector) m_seqSel).getPoint(0);
            Points.Point3d pt2 = state.getPickingSituationWhenMouseWasPressed().getPoint();
            if (m_tool != null) m_tool.setPoint2(pt2);
            // The direction runs from the first picked point to the current pointer, and it is
            // applied as the user drags.
            Vectors.Vector3d vecMotor = RvUtilGeom.vecteur(pt1, pt2);
            setNormalizeValue(vecMotor);
            return true;
        }
        return false;
    }

    /**
     * <p>For a sequential selection although it is instant.</p>
     */
    protected void startPickingItem() {
        abortSequence(false);
        // The main-axis selector returns a float vector, which is widened to double before it is
        // normalized.
        m_seqSel = new RvMainAxisSelector();
        Function<Object, RvSequentialSelector.SequenceResult> callback = v -> {
            RvSequentialSelector.SequenceResult result;
            if (v instanceof Vectors.Vector3f vec) {
                setNormalizeValue(new Vectors.Vector3d(vec));
                result = RvSequentialSelector.SequenceResult.SUCCESS;
            } else {
                Rvlog.logger.error("Result of compile unhandled type: " + (v == null ? "null" : v.getClass().getSimpleName()));
                result = RvSequentialSelector.SequenceResult.FAILED;
            }
            stopPicking();
            return result;
        };
        RvSelectionManager selMan = RvSelectionManager.getCurrent();
        // No pivot is given because the axis comes from an item, not from a point.
        selMan.startSequence(m_seqSel, null, callback);
    }

    public RvCartesianSystem.AxisIndex getAxis() {
        return m_eAxis;
    }

    public void setAxis(RvCartesianSystem.AxisIndex eAxis) {
        this.m_eAxis = eAxis;
    }
}
