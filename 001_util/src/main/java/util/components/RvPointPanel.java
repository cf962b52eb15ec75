/*
 * Swing panel that edits a one-, two- or three-component tuple (position, displacement, direction,
 * angle triple or integer pixel) with one measurement editor per component, and lets the user fill
 * it by picking in a point cloud view. All components live in one internal Point3d: setValue
 * writes it whole or per component, getValue reads it back, and each write dispatches a property
 * change to per-property observers. stateChanged forwards a copy of the full point to registered
 * Consumer listeners unless m_holdEvents is set. Picking starts in startPicking, which saves the
 * old value, frames the panel and subscribes to mouse picks and to key and mouse events. A click
 * or Enter ends it through stopPicking, while Escape restores the saved value through
 * abortPicking.
 */
package util.components;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import object.misc.RvPovItem;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvMeasurementPropertyEditor;
import properties.RvPointPropertyEditor;
import properties.TypeField;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Point2;
import tuples.Points.Point3d;
import tuples.Tuple3;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvPickPointInfo.PickTypes;
import util.picking.RvPickPointInfo.UserDataType;
import util.sequential.RvPositionSelector;
import util.sequential.RvSequentialSelector;
import util.sequential.RvSequentialSelector.SequenceResult;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.Unitless;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent.Type;
import view.gen.RvPanelStateManager;

/**
 * Each component editor's descriptor gets this panel as its provider. As an IEventConsumer pushed
 * onto the app state while picking, it also receives the key and mouse events handled in
 * consumeKeyEvent and consumeDown.
 */
public class RvPointPanel extends JPanel implements ChangeListener, IRvPropertyProvider, IEventConsumer
{
    private static final long serialVersionUID = 1L;
    /**
     * Applied to every component editor in createTupleFields.
     */
    private final Font normalFont = new Font("Tahoma", Font.PLAIN, 11);
    protected JPanel m_panelParent = null;
    /** 1,2 or 3 */
    protected final byte m_iDims;
    /**
     * Always sized for three components, but only the first m_iDims slots are filled by
     * createTupleFields.
     */
    RvMeasurementPropertyEditor m_vEditors[] = new RvMeasurementPropertyEditor[3];
    /** Holds the internal coordinates of the point. Mostly meters. */
    protected final Point3d m_internalPoint;
    /**
     * point coordinates picked by clicking on a pixel.
     */
    protected Point3d m_handpickedPixel;
    /**
     * Stays null when hasPickButton was false during addModifiers, which is why refreshEditable
     * checks it before use.
     */
    protected AbstractButton m_btnPickPoint;
    /**
     * isPicking reports true exactly while this is non-null. startPicking sets it to a clone of
     * the point, and restoreValue and the Enter key clear it.
     */
    protected Tuple3d m_valueBeforePick;
    /**
     * this observer is watching picks on the pointcloud. If this panel is being
     * picked, it has to set the value field.
     *
     */
    protected final Observer m_pickingObserver = this::onPickedPointCloud;
    /** notified when the value of this panel has changed */
    protected final List<Consumer<Point3d>> m_pointConsumers = new CopyOnWriteArrayList<>();
    /** wether any labels for the editor fields should be shown */
    public boolean m_bShowLabels = true;
    /**
     * Starts true, so component writes made during construction don't reach listeners.
     * setRealPointCoordinates sets it around its bulk writes and releases it in its finally block,
     * after which stateChanged forwards changes.
     */
    protected AtomicBoolean m_holdEvents = new AtomicBoolean(true);
    /**
     * Holds observers per property; dispatchPropertyChange feeds them.
     */
    protected final ObservableProperties m_observableProperties = new ObservableProperties();
    /**
     * Built by createMigLayout and used to lay out this panel.
     */
    protected RvConstraints m_constraints;
    /**
     * Only ENABLED enables the child components. READ_ONLY also removes the pick button in
     * hasPickButton.
     */
    protected EditableState m_editable = IProperty.EditableState.ENABLED;
    protected final TypeField m_typeField;
    protected RvTranslation m_title;
    private RvSelectionListener m_listenerItemSel = null;
    /**
     * Filled with the selection manager's selected item each time picking starts.
     */
    private ISelectable m_selected = null;

    /**
     * Optional hook run first in startPicking; null means no hook. Set through runAtStart.
     */
    @Nullable private Runnable m_runStartPicking;

    /**
     * Optional hook run first in stopPicking; null means no hook. Set through runAtEnd.
     */
    @Nullable private Runnable m_runEndPicking;

    /**
     * Returns this so calls can be chained after construction.
     */
    public RvPointPanel setParent(JPanel parent)
    {
        this.m_panelParent = parent;
        return this;
    }

    public boolean isPicking()
    {
        if (null != m_valueBeforePick)
        {
            return true;
        }
        return false;
    }

    public TypeField getTypeField()
    {
        return m_typeField;
    }

    public DimensionUniverse getTypeUnit()
    {
        return m_typeField.getDimension();
    }

    public IProperty.EditableState getEditable()
    {
        return m_editable;
    }

    /**
     * A false result here makes onClickedPointCloud end picking on every click.
     */
    public boolean isSeqSelActive()
    {
        return false;
    }

    /**
     * Only stores the state; call refreshEditable to apply it to the components and the pick
     * button.
     */
    public void setEditable(IProperty.EditableState editable)
    {
        m_editable = editable;
    }

    @Override
    public String contextDependentType()
    {
        return "Point Panel";
    }

    @Override
    public EditableState isPropertyEditable(IProperty prop, Object context)
    {
        return m_editable;
    }

    /**
     * Fields are assigned before setTitle and init because the layout and editors read m_iDims,
     * m_typeField and m_editable. The Tuple2d test comes first, so a type field accepting both
     * tuple kinds gets two editors; one accepting neither gets a single editor.
     */
    public RvPointPanel(
            RvTranslation title, boolean showLabels, TypeField typeField,
            EditableState editable,
            JPanel panelParent
    )
    {
        m_bShowLabels = showLabels;
        m_internalPoint = new Point3d();
        m_editable = editable;
        m_typeField = typeField;
        if (typeField.acceptsClass(Tuple2d.class))
        {
            m_iDims = 2;
        }
        else if (typeField.acceptsClass(Tuple3d.class))
        {
            m_iDims = 3;
        }
        else
        {
            m_iDims = 1;
        }

        m_panelParent = panelParent;
        m_title = title;
        this.setTitle(m_title.toString());
        this.init();
    }

    /**
     * Layout comes before the components because each editor is placed by column index into the
     * grid built here.
     */
    public void init()
    {
        this.createMigLayout();
        this.addAllComponents();
        // add fake data
        this.setRealPointCoordinates(new Point3d(500480.123, 600879.3450, 7000.678));
    }

    /**
     * Builds one equal-width column per component, plus a shrinking column for the pick button.
     * For example, with m_iDims 3, 100/3 gives 33, so "[40px:60px:33%, grow,fill]" is repeated
     * three times and "[shrink]" is appended when picking is allowed.
     */
    protected void createMigLayout()
    {
        String sCol = String.format("[40px:60px:%d%%, grow,fill]", (100 / m_iDims));
        StringBuilder sCols = new StringBuilder();
        for (int d = 0; d < m_iDims; d++)
        {
            sCols.append(sCol);
        }
        if (this.hasPickButton())
        {
            sCols.append("[shrink]");
        }

        this.m_constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", sCols.toString(), "[]");
        this.setLayout(this.m_constraints.construct());
    }

    /**
     * The editor's header is a translation key built from the type field and the component
     * property.
     */
    protected RvMeasurementPropertyEditor createOneEditBox(TypeField typeField, RvConstraints mig, TupleProperty prop)
    {
        PM_MeasurementDescriptor desc = new PM_MeasurementDescriptor(createHeaderString(typeField, prop), prop, this, mig);
        return new RvMeasurementPropertyEditor(desc);
    }

    /**
     * props must hold at least m_iDims entries. Editor i goes into cell i of row 0, so the column
     * order follows the component order, and the pick button added afterwards lands in the next
     * free column.
     */
    protected void createTupleFields(TupleProperty[] props)
    {
        // Each editor has a narrow shrinking label column followed by a growing field column.
        RvConstraints migLabelField = new RvConstraints.Mig().gen("insets 0, flowx").horiz("[shrink,5px:10px:10px][15px::, grow, fill]")
                .child("alignx right, aligny center");
        for (int i = 0; i < m_iDims; i++)
        {
            m_vEditors[i] = this.createOneEditBox(m_typeField, migLabelField, props[i]);
            RvMeasurementPropertyEditor ed = m_vEditors[i];
            ed.setShowLabel(m_bShowLabels);
            ed.setFont(normalFont);

            this.add(ed.getComponent(), "cell " + i + " 0");
        }
    }

    /**
     * Builds the key "RvPointPanel.<prefix>.<property in lower case>". For example,
     * DISPLACEMENT3_LITERAL with dimension LENGTH and property X gives "length", then
     * "lengthliteral", then "deltalengthliteral", so the key is
     * "RvPointPanel.deltalengthliteral.x".
     */
    private static RvTranslation createHeaderString(TypeField typeField, IProperty prop)
    {
        String unitPrefix;
        switch (typeField.getDimension())
        {
            case LENGTH:
                unitPrefix = "length";
                if (typeField == TypeField.DISPLACEMENT3_LITERAL || typeField == TypeField.DISPLACEMENT2_LITERAL)
                {
                    unitPrefix += "literal";
                }
                break;
            case ANGLE:
                unitPrefix = "angle";
                break;
            case NONE:
                if (typeField == TypeField.TUPLE2_INT)
                {
                    unitPrefix = "pixel";
                }
                else
                {
                    unitPrefix = "dir";
                }
                break;
            default:
                unitPrefix = "none";
                break;
        }
        // Runs after the switch, so the delta prefix stacks on top of any literal suffix.
        if (typeField == TypeField.DISPLACEMENT3 || typeField == TypeField.DISPLACEMENT3_INVARIANT || typeField == TypeField.DIRECTION3
                || typeField == TypeField.DIRECTION3_INVARIANT || typeField == TypeField.DISPLACEMENT3_LITERAL)
        {
            unitPrefix = "delta" + unitPrefix;
        }
        String[] header =
        {
                "RvPointPanel", unitPrefix, prop.toString().toLowerCase()
        };
        return new RvTranslation(String.join(".", header));
    }

    /**
     * Picks the component properties from the type's dimension. The order of the later calls
     * matters: fields first, then the pick button so it takes the trailing column, then
     * refreshEditable so the button also gets the enabled state. Any other dimension throws, which
     * aborts construction through init.
     */
    public void addAllComponents()
    {
        TupleProperty props[];
        DimensionUniverse typeUnit = this.getTypeUnit();
        if (typeUnit == DimensionUniverse.ANGLE)
        {
            TupleProperty propsAngle[] =
            {
                    TupleProperty.THETA, TupleProperty.PHI, TupleProperty.PSI
            };
            props = propsAngle;
        }
        else if (typeUnit == DimensionUniverse.LENGTH)
        {
            TupleProperty propsPos[] =
            {
                    TupleProperty.X, TupleProperty.Y, TupleProperty.Z
            };
            props = propsPos;
        }
        else if (typeUnit == DimensionUniverse.NONE)
        {
            // Integer pixel tuples get only two components; any other dimensionless type gets
            // direction components.
            if (getTypeField() == TypeField.TUPLE2_INT)
            {
                TupleProperty propsPos[] =
                {
                        TupleProperty.PIXELX, TupleProperty.PIXELY
                };
                props = propsPos;
            }
            else
            {
                TupleProperty propsPos[] =
                {
                        TupleProperty.DIRX, TupleProperty.DIRY, TupleProperty.DIRZ
                };
                props = propsPos;
            }
        }
        else
        {
            throw new IllegalArgumentException("unhandled type of point : " + typeUnit);
        }
        this.createTupleFields(props);
        this.addModifiers();
        this.refreshEditable();
    }

    /**
     * Any state other than ENABLED disables all child components. The pick button is set
     * explicitly as well.
     */
    public void refreshEditable()
    {
        boolean bEnabled = this.m_editable == IProperty.EditableState.ENABLED;
        RvUtilComponent.setEnabledPropagate(this, bEnabled);
        if (null != this.m_btnPickPoint)
        {
            this.m_btnPickPoint.setEnabled(bEnabled);
        }
    }

    /**
     * The list is copy-on-write, so a listener may add or remove listeners while it is being
     * notified without breaking the iteration.
     */
    public boolean addListener(Consumer<Point3d> consumer)
    {
        return m_pointConsumers.add(consumer);
    }

    public boolean removeListener(Consumer<Point3d> consumer)
    {
        return m_pointConsumers.remove(consumer);
    }

    /**
     * The event argument is not read; internal callers pass null. All listeners receive the same
     * copy, which is a Tuple3dHandpicked when the last value came from a top-view pixel click.
     */
    @Override
    public void stateChanged(ChangeEvent evt)
    {
        if (!m_holdEvents.get())
        {
            Point3d realPointCoordinates = this.getRealPointCoordinates();
            for (Consumer<Point3d> c : m_pointConsumers)
            {
                c.accept(realPointCoordinates);
            }
        }
    }

    /**
     * Used both when building the columns and when adding the button, so both decisions come from
     * the same editable state and type field.
     */
    public boolean hasPickButton()
    {
        // no pickbutton if point is hard-coded to user
         if (this.m_editable == IProperty.EditableState.READ_ONLY || !RvPointPropertyEditor.allowsPicking(this.m_typeField))
            return false;
        return true;
    }

    /**
     * The button's action starts picking. It is appended after the editors, into the "[shrink]"
     * column.
     */
    protected void addModifiers()
    {
        if (!this.hasPickButton())
            return;

        String iconPath = "icons/properties/";
        final List<String> iconStates = ButtonFeatures.createIconStates("pick.png", "pick_o.png", "pick_b.png");
        final Action clickAction = ButtonFeatures.simpleAction(this::startPicking);
        this.m_btnPickPoint = ButtonFeatures.createButtonIconsOnly(iconStates, iconPath, new RvTranslation("PM_RvDEItem.ttc.pickPointCloud"),
                16,
                clickAction
        );
        this.add(m_btnPickPoint);

    }

    /**
     * The steps run in this order: start hook, save the old value, highlight the border, route
     * events here, subscribe to picks, remember the selection, then start the selection sequence.
     * Any throwable is rethrown unchanged and unwrapped.
     */
    public void startPicking()
    {
        try
        {
            if (this.m_runStartPicking != null)
            {
                this.m_runStartPicking.run();
            }
            // store the old value
            this.m_valueBeforePick = (Tuple3d) m_internalPoint.clone();
            //
            JLabel lblTitle = new JLabel(this.m_title.toString());
            Border b = BorderFactory.createLineBorder(Color.ORANGE, 1);
            // The orange line border marks the panel as the one currently picking. stopPicking
            // removes it by setting the border to null.
            TitleBorderComponent border = new TitleBorderComponent(lblTitle, this, b);
            this.setBorder(border);
            //
            RvAppState.maybeCurrent().ifPresent(as -> as.pushConsumer(this));
            // register as a listened to pick events
            final RvSelectionManager manSel = RvSelectionManager.getCurrent();
            // MOUSE_ANY delivers both click and hover picks, which onPickedPointCloud tells apart
            // by type.
            manSel.observePicking(PickTypes.MOUSE_ANY, m_pickingObserver);
            m_selected = manSel.getMySelectedItem();
            // start a sequence so that the site structure node is selected
            this.startSeqSel();
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Does nothing when no site structure node is selected. The callback ignores results once
     * picking has ended. Otherwise it treats the selector's point as a click and then reselects
     * the original node, so the node stays selected after the sequence.
     */
    public void startSeqSel()
    {
        final RvSelectionManager manSel = RvSelectionManager.getCurrent();
        RvSiteStructureNode nodeSS = manSel.selectedSiteStructureNode();
        if (nodeSS != null)
        {
            RvSequentialSelector selector = new RvPositionSelector();
            Function<Object, SequenceResult> callback = (resultSelection) ->
            {
                if (!isPicking())
                {
                    return RvSequentialSelector.SequenceResult.SUCCESS;
                }
                if (!RvUtil.isNullOrEmpty(selector.getSelectedItems()))
                {
                    RvPickPointInfo pMotorCommon = ((RvPositionSelector) selector).getPointMotorCommon();
                    if (pMotorCommon != null)
                    {
                        onClickedPointCloud(pMotorCommon);
                    }
                }
                // Deferred to the event thread, so the reselection happens after the current event
                // has been handled.
                SwingUtilities.invokeLater(() -> manSel.setSelectedSiteStructureNode(nodeSS));
                return RvSequentialSelector.SequenceResult.SUCCESS;
            }; // ends lambda

            manSel.startSequence(selector, null, callback);
        }
    }

    /** being called as soon as a picking action was completed */

    protected void stopPicking()
    {
        stopPicking(false);
    }

    /**
     * Undoes the registrations made in startPicking, after running the end hook. It does not touch
     * m_valueBeforePick.
     */
    protected void stopPicking(boolean bVerbose)
    {
        if (this.m_runEndPicking != null)
        {
            this.m_runEndPicking.run();
        }
        this.setBorder(null);
        RvSelectionManager.getCurrent().stopObservingPicking(PickTypes.MOUSE_ANY, this.m_pickingObserver);
        RvAppState.maybeCurrent().ifPresent(as -> as.removeConsumer(this));
    }

    /**
     * Receives pick notifications from the selection manager.
     *
     * @param source
     * @param data
     */
    protected void onPickedPointCloud(Observable source, Object data)
    {
        if (data instanceof RvPickPointInfo)
        {
            this.onPickedPointCloud((RvPickPointInfo) data);
        }
    }

    /**
     * Clicks commit the value and hovers only preview it. Null input and other pick types return
     * false.
     */
    protected boolean onPickedPointCloud(RvPickPointInfo pickMotorCommon)
    {
        if (pickMotorCommon == null)
        {
            return false;
        }
        if (pickMotorCommon.type == PickTypes.MOUSE_CLICK)
        {
            return this.onClickedPointCloud(pickMotorCommon);
        }
        else if (pickMotorCommon.type == PickTypes.MOUSE_HOVER)
        {
            return this.onHoverPointCloud(pickMotorCommon);
        }
        return false;
    }

    /**
     * @param pickMotorCommon that what is beeing hovered over
     * @return the hovered pixel, or null if this is no pixel pick
     */
    public @Nullable Point3d getHoveredPixel(RvPickPointInfo pickMotorCommon)
    {
        if (!this.isPixelPick(pickMotorCommon))
        {
            return null;
        }
        Object data = pickMotorCommon.getUserData();
        if (data instanceof Point2)
        {
            Point2 pt = (Point2) data;

            return new Point3d(pt.xd(), pt.yd(), 0);
        }
        return null;
    }

    /**
     * Returns true for any pixel pick, even when the user data is not a Point2 and nothing is
     * written.
     */
    public boolean hoverPixel(RvPickPointInfo pickMotorCommon)
    {
        if (!this.isPixelPick(pickMotorCommon))
        {
            return false;
        }
        Object data = pickMotorCommon.getUserData();
        if (data instanceof Point2)
        {
            Point2 pt = (Point2) data;
            Point3d newRealValue = new Point3d(pt.xd(), pt.yd(), 0);
            this.setValue(TupleProperty.POINT3, newRealValue, true);
        }
        return true;
    }

    /**
     * Wraps the raw pick in a new state manager, so both the observer path and the mouse-event
     * path share the state-based overload.
     */
    protected final boolean onHoverPointCloud(@Nullable RvPickPointInfo pickMotorCommon)
    {
        return this.onHoverPointCloud(new RvPanelStateManager().setPickSituationWhenMouseWasPressed(pickMotorCommon));
    }

    /**
     * Writes the converted point as a whole tuple without committing. The result is false when
     * there is no state or no point can be derived.
     */
    protected boolean onHoverPointCloud(@Nullable RvPanelStateManager state)
    {
        if (state == null)
        {
            return false;
        }
        Point3d ptReal = this.convertPickedPoint(state);
        if (ptReal == null)
        {
            return false;
        }
        return this.setValue(TupleProperty.POINT3, ptReal, true);
    }

    protected final boolean onClickedPointCloud(RvPickPointInfo pickInfo)
    {
        return this.onClickedPointCloud(new RvPanelStateManager().setPickSituationWhenMouseWasPressed(pickInfo));
    }

    /**
     * Called when a point is picked on motorcommon.
     *
     * @param state
     */
    protected boolean onClickedPointCloud(RvPanelStateManager state)
    {
        if (state == null)
        {
            return false;
        }
        // same as hover, just with additional behaviour
        this.onHoverPointCloud(state);
        //
        final RvPickPointInfo pick = state.getPickingSituationWhenMouseWasPressed();
        if (!this.isSeqSelActive())
        {
            this.stopPicking();
        }
        // Observers of COMMIT learn that the picked value is final; true is passed as the
        // old-value argument.
        this.dispatchPropertyChange(IRvPropertyProvider.COMMIT, true);

        if (state.isForFrameType(FrameType.TOP_VIEW))
        {
            Object userData;
            if ((userData = pick.getUserData()) instanceof Point2d)
            {
                Point2d ptPx = (Point2d) userData;
                this.m_handpickedPixel = new Tuple3dHandpicked(new Point3d(ptPx.getX(), ptPx.getY(), 0));
            }
            this.stateChanged(null);
        } // endif handpicked pixel
        RvSelectionManager.getCurrent().pickedCloudRecord(null, pick, PickTypes.MOUSE_CLICK);
        return true;
    }

    @Nullable
    private Point3d convertPickedPoint(RvPanelStateManager state)
    {
        final RvPickPointInfo pick = state.getPickingSituationWhenMouseWasPressed();
        Point3d ptReal;
        // check if data has a pixel type
        if (null == (ptReal = this.getHoveredPixel(pick)))
        {
            final Point3d ptMotorCommon;
            final RvPovItem povItem = state.highlightedPovItem;
            if (null != povItem)
            {
                // operate in real 3d space
                final Point3d ptMotorData = povItem.getCenter().toPoint3d();
                ptMotorCommon = povItem.getRelatedProject().getCopyDataToCommon(ptMotorData, false);
            }
            else
            {
                ptMotorCommon = pick.getPoint();
            }
            if (ptMotorCommon == null)
            {
                return null;
            }
            ptReal = this.toCurrentReal(ptMotorCommon);

        }
        return ptReal;
    }

    /**
     * True only when the panel holds integer pixels and the pick carries pixel-select user data.
     */
    public boolean isPixelPick(RvPickPointInfo pick)
    {
        // check if data has a pixel type
        if (this.m_typeField == TypeField.TUPLE2_INT && pick.getUserDataType() == UserDataType.PIXEL_SELECT)
        {
            return true;
        }
        return false;
    }

    /**
     * Invariant types only pass through motorToReal. All others first go through the current
     * coordinate system.
     */
    protected Point3d toCurrentReal(Point3d pt)
    {
        if (this.isInvariant())
        {
            RvTransformations.motorToReal(pt);
        }
        else
        {
            pt = this.motorCommonToRealSystemCurrent(pt);
        }
        return pt;
    }

    // invariant types are not transformed into the current coordinate system
    public boolean isInvariant()
    {
        switch (this.m_typeField)
        {
            case POSITION3_INVARIANT:
            case DISPLACEMENT3_INVARIANT:
            case DIRECTION3_INVARIANT:
            case ANGLE3_INVARIANT:
            case TUPLE2_LITERAL:
            case TUPLE2_INT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses a copy of the current coordinate system. The common-to-inner matrix is applied only
     * when the system provides one, and motorToReal runs either way.
     */
    private Point3d motorCommonToRealSystemCurrent(Point3d pt)
    {
        final RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        final Mat4d matCommonToCurSystem = cs.getCommonToInner();
        if (matCommonToCurSystem != null)
        {
            matCommonToCurSystem.transform(pt);
        }
        return RvTransformations.motorToReal(pt);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ENTER:
                this.m_valueBeforePick = null;
                this.stopPicking();
                return true;
            case KeyEvent.VK_ESCAPE:
                this.abortPicking(true);
                return true;
        }
        return false;
    }

    @Override
    public void acknowledgeUp(RvPanelMouseEvent e)
    {}

    /**
     * handles clicks and releases
     *
     * @return if the event should be consumed. That is done when currently
     * picking.
     */
    @Override
    public boolean consumeDown(RvPanelMouseEvent e)
    {
        if (e.eventType == Type.MOUSE_RELEASED && this.isPicking())
        {
            return true; // disable mouse-released while picking this point
        }
        if (e.eventType == Type.MOUSE_CLICKED)
        {
            if (this.isPicking())
            {
                this.onClickedPointCloud(e.state);
                return true;
            }
        }
        return false;
    }

    /**
     * restoreValue must run before anything clears m_valueBeforePick. The running selection
     * sequence is aborted last.
     */
    protected void abortPicking(boolean bVerbose)
    {
        this.restoreValue();
        this.stopPicking(bVerbose);
        RvSelectionManager.getCurrent().abortSequence(true);
    }

    /**
     * Writes the saved tuple back with notification, then clears it so isPicking turns false.
     */
    protected void restoreValue()
    {
        this.setValue(TupleProperty.POINT3, this.m_valueBeforePick, true);
        this.m_valueBeforePick = null;
    }

    /**
     * A null or empty title removes the border. revalidate lets the layout account for the
     * border's changed insets.
     */
    public void setTitle(String title)
    {
        if (RvUtil.isNullOrEmpty(title))
        {
            this.setBorder(null);
        }
        else
        {
            this.setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.LEADING, TitledBorder.TOP, null, null));
        }
        this.revalidate();
    }

    @Override
    public Object getValue(IProperty property)
    {
        try
        {
            TupleProperty propTuple = property.as(TupleProperty.class);

            double val;
            switch (propTuple)
            {
                case POINT3:
                case ANGLE3:
                case DIR3:
                    return this.m_internalPoint.clone();
                case X:
                case DIRX:
                case THETA:
                case PIXELX:
                    val = m_internalPoint.getX();
                    break;
                case Y:
                case DIRY:
                case PHI:
                case PIXELY:
                    val = m_internalPoint.getY();
                    break;
                case Z:
                case DIRZ:
                case PSI:
                    val = m_internalPoint.getZ();
                    break;
                default:
                    Rvlog.logger.warn("getValue of unknown property: " + property);
                    return new RvMeasurement<Unitless>(Unitless.SCALAR, 0);
            }
            return RvUtilUnits.motorToUser(propTuple, val);
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }

    }

    @Override
    public boolean setValue(IProperty prop, Object newRealValue, boolean bFireEvent)
    {
        final TupleProperty propPoint = prop.as(TupleProperty.class);
        if (propPoint == null)
        {
            Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
            return false;
        }
        this.m_handpickedPixel = null;
        switch (propPoint)
        {
            case POINT3:
            case ANGLE3:
            case DIR3:
                if (newRealValue instanceof Tuple3)
                {
                    Tuple3 prev = (Tuple3) getValue(prop);
                    final Tuple3 p = ((Tuple3) newRealValue);
                    m_holdEvents.set(true);
                    this.setRealPointCoordinates(p);
                    m_holdEvents.set(false);
                    this.dispatchPropertyChange(prop, prev);
                }
                else
                {
                    Rvlog.logger.warn(MessageFormat.format("point measurement wants a Point3d, was given {0}", prop.getClass().getSimpleName()));
                }
                break;

            case X:
            case Y:
            case Z:
            case DIRX:
            case DIRY:
            case DIRZ:
            case THETA:
            case PHI:
            case PSI:
                final double v;
                // A NaN from the checker means the value was rejected, and nothing is written.
                if (Double.isNaN(v = checkValueForDouble(newRealValue, prop)))
                {
                    return false;
                }
                @SuppressWarnings("unchecked")
                final RvMeasurement<IRvUnit> prev = (RvMeasurement<IRvUnit>) this.getValue(prop);
                // /////////////
                if (prop == TupleProperty.X || prop == TupleProperty.DIRX || prop == TupleProperty.THETA || prop == TupleProperty.PIXELX)
                {
                    m_internalPoint.setX(v);
                }
                else if (prop == TupleProperty.Y || prop == TupleProperty.DIRY || prop == TupleProperty.PHI || prop == TupleProperty.PIXELY)
                {
                    m_internalPoint.setY(v);
                }
                else
                {
                    m_internalPoint.setZ(v);
                }
                // /////////////
                this.dispatchPropertyChange(prop, prev);
                // Listeners hear about single-component edits only when events are not held, so a
                // bulk setRealPointCoordinates reports only once, at its end.
                if (!m_holdEvents.get())
                {
                    this.stateChanged(null);
                }
                break;

            // Pixel components follow the same flow as the other single components, writing x or
            // y.
            case PIXELX:
            case PIXELY:
                final double i;
                if (Double.isNaN(i = checkValueForDouble(newRealValue, prop)))
                {
                    return false;
                }
                @SuppressWarnings("unchecked")
                RvMeasurement<IRvUnit> prevI = (RvMeasurement<IRvUnit>) this.getValue(prop);
                // /////////////
                if (prop == TupleProperty.PIXELX)
                {
                    m_internalPoint.setX(i);
                }
                else if (prop == TupleProperty.PIXELY)
                {
                    m_internalPoint.setY(i);
                }
                else
                {
                    m_internalPoint.setZ(i);
                }
                // /////////////
                this.dispatchPropertyChange(prop, prevI);
                // propagate change e.g. caller has additional state listeners
                if (!m_holdEvents.get())
                {
                    this.stateChanged(null);
                }
                break;

            default:
                Rvlog.logger.warn(MessageFormat.format("unknown point measurement property : {0}", prop));
                return false;
        }
        return true;
    }

    /**
     * A measurement of the panel's dimension is converted to that dimension's default unit. A
     * plain Number is taken as it is. Null, a measurement of another dimension, or any other
     * object is logged and rejected with NaN.
     */
    private double checkValueForDouble(Object newValue, IProperty property)
    {
        final DimensionUniverse typeUnit = this.getTypeUnit();
        if (newValue == null)
        {
            Rvlog.logger.error(MessageFormat.format("trying to set incompatible types for point measurement({0}) : null instead of {1} or Number",
                    property,
                    typeUnit));
            return Double.NaN;
        }
        if (newValue instanceof RvMeasurement<?>)
        {
            @SuppressWarnings("unchecked")
            final RvMeasurement<IRvUnit> measurement = (RvMeasurement<IRvUnit>) newValue;
            if (measurement.is(typeUnit))
            {
                return measurement.convertTo(typeUnit.getDefault()).doubleValue();
            }
            else
            {
                Rvlog.logger.error(MessageFormat.format("trying to set incompatible types for point measurement({0}) : {1} instead of {2}",
                        property,
                        measurement.getDimension(),
                        typeUnit
                ));
            }
        }
        else if (newValue instanceof Number)
        {
            return ((Number) newValue).doubleValue();
        }
        Rvlog.logger.error(MessageFormat.format("trying to set not measurable value for point measurement({0}) : {1} instead of {2}",
                property,
                newValue.getClass().getSimpleName(),
                typeUnit
        ));
        return Double.NaN;
    }

    /**
     * Returns the point currently set by the user. Does NOT query the
     * underlying data.
     *
     * @return
     */
    public synchronized Point3d getRealPointCoordinates()
    {
        if (m_handpickedPixel != null)
        {
            return new Tuple3dHandpicked(this.m_handpickedPixel);
        }
        return new Point3d(this.m_internalPoint);
    }

    @Override
    public void observeProperty(IProperty property, Observer observer)
    {
        m_observableProperties.observeProperty(property, observer);
    }

    @Override
    public void stopObservingParameter(IProperty property, Observer observer)
    {
        m_observableProperties.stopObservingParameter(property, observer);
    }

    @Override
    public void dispatchPropertyChange(IProperty property, Object oldValue)
    {
        m_observableProperties.dispatchPropertyChange(property, oldValue);
    }

    /**
     * Null becomes the origin. Each component write skips event firing while events are held, and
     * the finally block releases the hold and sends one notification. For example, (1, 2, 3) on a
     * LENGTH panel writes X=1, Y=2, Z=3 and notifies once. Dimensionless panels write both the
     * direction and the pixel components, and the pixel writes store the same x and y again.
     */
    public synchronized void setRealPointCoordinates(Tuple3 ptFromProvider)
    {
        try
        {
            m_holdEvents.set(true);
            if (ptFromProvider == null)
            {
                ptFromProvider = new Point3d(0, 0, 0);
            }
            final DimensionUniverse typeUnit = this.getTypeUnit();
            if (typeUnit == DimensionUniverse.LENGTH)
            {
                this.setValue(TupleProperty.X, ptFromProvider.xd(), false);
                this.setValue(TupleProperty.Y, ptFromProvider.yd(), false);
                this.setValue(TupleProperty.Z, ptFromProvider.zd(), false);
            }
            else if (typeUnit == DimensionUniverse.NONE)
            {
                this.setValue(TupleProperty.DIRX, ptFromProvider.xd(), false);
                this.setValue(TupleProperty.DIRY, ptFromProvider.yd(), false);
                this.setValue(TupleProperty.DIRZ, ptFromProvider.zd(), false);
                this.setValue(TupleProperty.PIXELX, ptFromProvider.xd(), false);
                this.setValue(TupleProperty.PIXELY, ptFromProvider.yd(), false);
            }
            else
            {
                // Covers ANGLE and any dimension not matched above.
                this.setValue(TupleProperty.THETA, ptFromProvider.xd(), false);
                this.setValue(TupleProperty.PHI, ptFromProvider.yd(), false);
                this.setValue(TupleProperty.PSI, ptFromProvider.zd(), false);
            }
        }
        finally
        {
            m_holdEvents.set(false);
            this.stateChanged(null); // just report the last change
        }
    }

    /**
     * Each constant carries the type field its editor uses. Only the pixel constants carry an
     * explicit integer unit.
     */
    public static enum TupleProperty implements IProperty
    {
        POINT3(TypeField.POSITION3),
        ANGLE3(TypeField.ANGLE3),
        DIR3(TypeField.DIRECTION3),
        LITERAL3(TypeField.TUPLE3_LITERAL),
        X(TypeField.LENGTH),
        Y(TypeField.LENGTH),
        Z(TypeField.LENGTH),
        DIRX(TypeField.SCALE),
        DIRY(TypeField.SCALE),
        DIRZ(TypeField.SCALE),
        THETA(TypeField.ANGLE),
        PHI(TypeField.ANGLE),
        PSI(TypeField.ANGLE),
        PIXELX(TypeField.INTEGER, Unitless.INTEGER),
        PIXELY(TypeField.INTEGER, Unitless.INTEGER);

        private final TypeField m_typeField;
        private final IRvUnit m_unit;

        private TupleProperty(TypeField typeField)
        {
            this(typeField, null);
        }

        private TupleProperty(TypeField typeField, IRvUnit unit)
        {
            this.m_typeField = typeField;
            this.m_unit = unit;
        }

        @Override
        public TypeField getTypeField()
        {
            return this.m_typeField;
        }

        /**
         * Null for every constant except PIXELX and PIXELY.
         */
        IRvUnit getUnit()
        {
            return this.m_unit;
        }

    }

    /**
     * Has the same coordinates as a Point3d. Its type tells listeners the value came from clicking
     * a pixel in the top view.
     */
    public static class Tuple3dHandpicked extends Point3d
    {

        public Tuple3dHandpicked(Point3d realPointCoordinates)
        {
            super(realPointCoordinates);
        }

    }

    /**
     * Streams all fifteen constants, including those the panel's dimension never shows.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of(TupleProperty.values());
    }

    /**
     * Replaces any earlier start hook; only one is kept.
     */
    public void runAtStart(Runnable r)
    {
        this.m_runStartPicking = r;
    }

    /**
     * Replaces any earlier end hook; only one is kept.
     */
    public void runAtEnd(Runnable r)
    {
        this.m_runEndPicking = r;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
