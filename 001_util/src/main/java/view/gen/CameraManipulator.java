/*
 * Base for camera-navigation tools bound to one panel and its 3D canvas. It records key presses in
 * a KeyStateManager and mouse presses, releases and panel events in a MouseState. The mouse path
 * is consumeDown and acknowledgeUp, then handleMouse, which tracks dragging and the look-at at
 * press time. On each PRE_RENDER phase, update measures the elapsed time, asks the subclass's
 * calculateNewLookatMatrix for a new look-at and applies it when it differs. The initialize
 * factory builds the subclass for a ManipTypes value and calls attach, which starts the clock and
 * registers the render and panel listeners that drive all of this.
 */
package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import input.IGesture;
import input.InputBinding;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;

import properties.AbstractTool;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;

import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/***
 * handles mouse interaction with a canvas3D through its panel
 *
 */
public abstract class CameraManipulator extends AbstractTool implements RvCanvas3DRenderListener, IEventConsumer, RvPanelListener {

    public static enum NavAction {
        ROTATE,
        TRANSLATE
    }

    public static final boolean NUMPAD_NAVIGATION = false;

    /** different types of move to do depending on input **/
    public enum MoveActionType {
        MOVE_RIGHT,
        MOVE_LEFT,
        MOVE_UP,
        MOVE_DOWN,
        MOVE_FORWARD,
        MOVE_BACKWARD;

        /**
         * Asks the panel for the look-at after one step of this move; a null result leaves the
         * camera as it is.
         */
        public void apply(final RvPanel parentPanel) {

            final Matrices.Mat4d mtx = parentPanel.move(this);
            if (mtx != null) {
                parentPanel.canvas().setLookAt(mtx, null, true);
            }
        }
    }

    /**
     * Only STATIONNARY, BIRDS_EYE and the walk and fly values build a manipulator in initialize;
     * LEGACY and NONE fall to its default branch and get the shared FROZEN instance.
     */
    public static enum ManipTypes {
        @Deprecated
        LEGACY,
        STATIONNARY, BIRDS_EYE, WALK, CONSTRAINED_WALK, FLY, CONSTRAINED_FLY, 
        NONE;
    }

    /**
     * Shared no-op manipulator with a null panel, so its canvas is null too; attach registers
     * nothing and returns false, and every handler reports the event as not handled.
     */
    private static final CameraManipulator FROZEN = new CameraManipulator(null) {
        @Override
        public void update() {}

        @Override
        public void clearInternalFields() {
        }

        @Override
        public boolean attach() {
            return false;
        }

        @Override
        protected boolean handleKey(KeyEvent e) {
            return false;
        }

        @Override
        protected boolean handleMouse(RvPanelActionHelper.RvPanelMouseEvent e) {
            return false;
        }

        @Override
        protected boolean handleDoubleClick(RvPanelActionHelper.RvPanelMouseEvent e) {
            return false;
        }

        @Override
        protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
            return false;
        }
    };

    /**
     * factory method to construct a CameraManipulator.
     *
     * @param panel
     * @param type
     * @return
     */
    public static CameraManipulator initialize(final RvPanel panel, final ManipTypes type) {

        final CameraManipulator manipulator;

        switch (type) {
            case STATIONNARY:
                // A stationary manipulator needs a point-of-view panel; any other panel type
                // throws UnsupportedOperationException instead of returning.
                if (panel instanceof RvPanelPointOfView) {
                    manipulator = new ManipulatorStatic((RvPanelPointOfView) panel);
                } else {
                    throw new UnsupportedOperationException("only POVS can be made static !");
                }
                break;

            case BIRDS_EYE:
                manipulator = new ManipulatorPlanar(panel);
                break;

            case WALK:
            case CONSTRAINED_WALK:
                // Both walk values use one class; the flag is true only for CONSTRAINED_WALK, and
                // the fly case below does the same for CONSTRAINED_FLY.
                manipulator = new ManipulatorWalk(panel, type == ManipTypes.CONSTRAINED_WALK);
                break;

            case FLY:
            case CONSTRAINED_FLY:
                manipulator = new ManipulatorFly(panel, type == ManipTypes.CONSTRAINED_FLY);
                break;

            default:
                // FROZEN is returned without attach, so the shared instance is never registered
                // with any panel or canvas.
                return FROZEN;
        }
        
        // Every newly built manipulator is attached before it is returned: attach starts the clock
        // and registers it as render and panel listener.
        manipulator.attach();
        return manipulator;
    }

    /** keeps track of keys of interest for the panel **/
    @NotNull
    protected final KeyStateManager m_keyState;

    /** this watches mouse events **/
    @NotNull
    protected final MouseState m_mouseState;

    /** the lookAt when mouse button is down **/
    protected Matrices.Mat4d m_transformWhenPressed;

    /** time var for managing mouse moves **/
    private double m_time;

    /** cached keyCode for handled moves */
    private final Map<Integer, Movement> m_moves = new HashMap<>();

    /**
     * Null only when the panel is null, as for FROZEN, because the constructor takes it from the
     * panel.
     */
    @Nullable
    protected final RvCanvas3D m_canvas;

    @Nullable
    protected final RvPanel m_panel;

    // true once the mouse has been dragged past the drag threshold
    protected boolean m_isDragging;

    /**
     * Speed factors used by computeSpeed for Ctrl and Shift.
     */
    protected static final double MODIFIER_SLOW = 0.2;

    protected static final double MODIFIER_FAST = 5.0;

    /**
     * When the canvas position is locked, this flag alone decides whether a marker is drawn at the
     * origin.
     */
    private static final boolean DEBUG_SHOW_DISPLACEMENT = false;

    protected void setTransformWhenPressed(final Matrices.Mat4d transform) {
        m_transformWhenPressed = transform;
    }

    /**
     * The stored transform is set on a reactive press and reset to null on a click, a release or a
     * non-reactive press, so it holds a value only during a press or drag.
     */
    public Matrices.Mat4d getRotationWhenPressed() {
        return RvMatrixTransformation.getRotationMatrix4(m_transformWhenPressed);
    }

    /**
     * A relative move is turned by the current look-at in getRawDisplacement, while an absolute
     * one is added as stored; binding a key again replaces its earlier move.
     */
    protected final void addRelativeMove(final int keyCode, final Vectors.Vector3d vec) {
        m_moves.put(keyCode, new Movement(vec, false));
    }

    protected final void addAbsoluteMove(final int keyCode, final Vectors.Vector3d vec) {
        m_moves.put(keyCode, new Movement(vec, true));
    }

    /**
     * @param p the manipulated panel, may be null
     */
    protected CameraManipulator(@Nullable final RvPanel p) {

        m_panel = p;
        // The canvas is taken once from the panel and never changes afterwards.
        m_canvas = p == null ? null : p.canvas();

        m_keyState = new KeyStateManager();
        m_mouseState = new MouseState();
    }

    @Override
    public boolean attach() {

        // Resets the clock so the first update after attaching measures from now.
        m_time = (System.currentTimeMillis()) / 1000.;
        if (m_canvas != null) {
            m_canvas.addRenderListener(this);
        }
        if (m_panel != null) {
            m_panel.addListener(this);
        }

        return super.attach();
    }

    @Override
    public boolean drawOverlay(final Graphics2D g2, final RvAppState.FrameType type, final RvPanel source) {
        // The rotation centre marker is drawn only while a drag is in progress; returning false
        // asks for no further drawing.
        if (m_isDragging) {
            drawCurrentRotationCenter(g2);
        }
        return false;
    }

    /**
     * @param g2
     */
    private void drawCurrentRotationCenter(final Graphics2D g2) {

        final Points.Point3f origin;

        // Without a position lock the marker sits on the panel's centre; with a lock nothing is
        // drawn unless the debug flag is set, which puts it at (0,0,0).
        if (!m_canvas.lockPosition()) {
            origin = m_panel.getCenter();
        } else if (!DEBUG_SHOW_DISPLACEMENT) {
            return;
        } else {
            origin = new Points.Point3f();
        }

        RvUtilJava2D.drawCircleVertex(origin, 10, m_canvas, g2, Color.WHITE, Color.GREEN, true, true, RvDisplay3DManager.fillCompositeSelected);

    }

    /**
     * @param g2
     */
    private void drawCurrentMouseDisplacement(final Graphics2D g2) {

        // Draws a large circle at the press position and, when the current position is known, a
        // small circle there and a line between the two; with no press recorded nothing is drawn.
        m_mouseState.mousePosWhenDown.ifPresent(posWhenDown -> {
            final Points.Point2d mousePosition;
            mousePosition = m_mouseState.mousePos;
            RvUtilJava2D.drawCircleVertex(posWhenDown.x, posWhenDown.y, 10, g2, Color.DARK_GRAY, Color.ORANGE, true, true, RvDisplay3DManager.fillCompositeSelected);
            if (mousePosition != null) {
                RvUtilJava2D.drawCircleVertex(mousePosition.x, mousePosition.y, 5, g2, Color.DARK_GRAY, Color.blue, true, true, RvDisplay3DManager.fillCompositeSelected);
                RvUtilJava2D.drawLine(g2, mousePosition, posWhenDown, null);
            }
        });

    }

    @Override
    public boolean isActive(final RvPanel source) {

        // Compared by reference, so only the exact panel this manipulator was built for is active.
        if (source == m_panel) {
            return true;
        }
        return false;
    }

    @Override
    public void panelEventHappened(final RvPanelEvent evt) {

        // Entering or leaving the panel clears all recorded keys, so a key released while the
        // pointer was elsewhere cannot stay recorded as down.
        if (evt.getType() == RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE || evt.getType() == RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER) {
            m_keyState.resetStates();
        }

        m_mouseState.handle(evt);
    }

    @Override
    public void update() {
        final double now = (System.currentTimeMillis()) / 1000.;
        // The step is capped at 50 ms, so after a 300 ms stall secondsElapsed is 0.05 and one
        // frame moves no farther than a 50 ms frame would.
        final double secondsElapsed = Math.min(now - m_time, 0.05);
        // The clock advances before the null check below, so FROZEN keeps time without moving
        // anything.
        m_time = now;

        if (m_canvas == null || m_panel == null) {
            return;
        }

        if (canCurrentlyMove(null)) {

            final Matrices.Mat4d mtxCurrent = m_canvas.getLookAtInCommonSystem();
            final Matrices.Mat4d mtx = calculateNewLookatMatrix(mtxCurrent, secondsElapsed);

            // checks for matrix change
            if (mtx != null) {
                // The look-at is written, and rendering optimised, only when some entry differs by
                // more than 1e-6, so a still camera triggers no canvas updates.
                if (!mtxCurrent.epsilonEquals(mtx, 1e-6)) {
                    m_canvas.setLookAt(mtx, null, true);
                    m_panel.optimizeRendering();
                }
            }
        }
        // Reached whether or not the camera moved, but skipped by the early return when canvas or
        // panel is null.
        super.update();
    }

    /**
     * @param me the mouse event, or null when polled from the render loop
     * @return
     */
    private boolean canCurrentlyMove(@Nullable final RvPanelActionHelper.RvPanelMouseEvent me) {
        // polling without focus: nothing to do
        if (me == null && !RvUtilComponent.componentHasFocus(m_panel)) {
            // Polling from the render loop only moves the camera while this panel has keyboard
            // focus.
            return false;
        }

        // A double-click may move the camera even when no button or key is recorded as down.
        final boolean bEventMayMove = me != null && me.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED;

        final boolean anyMouseButtonDown = (m_mouseState.anyMouseButtonDown());
        // Only keys that have a registered move count, so Ctrl or Shift alone does not keep the
        // view moving.
        final boolean anyKeyDown = m_keyState.isAnyKeyDown(m_moves.keySet().toArray(new Integer[0]));

        if ((anyKeyDown || anyMouseButtonDown || bEventMayMove)) {
            // Even with input held, the panel itself has the final say on whether the camera can
            // move now.
            if (m_panel.canCurrentlyMoveByMouse()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    protected Matrices.Mat4d calculateNewLookatMatrix(final Matrices.Mat4d currentLookAt, final double secondsElapsed) {
        // The base returns null, which update treats as "no change"; subclasses supply the actual
        // motion.
        return null;
    }

    @Override
    public boolean onRenderPhase(final RvCanvas3DRenderListener.Phases phase) {
        // Before rendering, the camera is advanced and no redraw is asked; in other phases a
        // redraw is kept going while a mouse button is down or a move key is held in this view.
        if (phase == RvCanvas3DRenderListener.Phases.PRE_RENDER) {
            // The camera is advanced before each render and this phase asks for no extra redraw.
            update();
            return false;
        }
        return needsRedraw();
    }

    /**
     * @return true while a mouse button is down, or while the view can move (a move key held with
     * the focus in this panel)
     */
    protected boolean needsRedraw() {
        // A held mouse button keeps frames coming even without focus; keys only do so through the
        // focus-gated canCurrentlyMove.
        return m_mouseState.anyMouseButtonDown() || canCurrentlyMove(null);
    }

    @Override
    protected void updateBG(final BranchGroup bg) {}

    /**
     * @param keyEvent
     */
    @Override
    public boolean consumeKeyEvent(final KeyEvent keyEvent) {

        // Key state is updated for every event, releases included, before any filtering, so a
        // release always clears its key.
        m_keyState.consumeKeyEvent(keyEvent);

        // Key state is recorded for every event, but view actions run only for a key pressed while
        // the focus is in this panel (the event's source is then its canvas); the redraw starts the
        // frames that move the camera while a move key is held.
        if (keyEvent.getID() == KeyEvent.KEY_PRESSED && RvUtilComponent.componentHasFocus(m_panel) && handleKey(keyEvent)) {
            m_panel.forcePanelToRedraw();
            return true;
        }

        return false;
    }

    /**
     * Returns true only for a key it acted on, which makes consumeKeyEvent force a redraw and
     * report the event consumed.
     */
    protected boolean handleKey(final KeyEvent e) {

        switch (e.getKeyCode()) {

            case KeyEvent.VK_HOME:
            case KeyEvent.VK_DIVIDE:
                // reset view to best guess
                m_panel.resetCameraPosition();
                return true;

            case KeyEvent.VK_MINUS: // dezoom ?
            case KeyEvent.VK_SUBTRACT:
                // Minus and keypad subtract step the camera back once per press; equals and keypad
                // add below step it forward.
                MoveActionType.MOVE_BACKWARD.apply(m_panel);
                return true;

            case KeyEvent.VK_EQUALS: // zoom ?
            case KeyEvent.VK_ADD:
                MoveActionType.MOVE_FORWARD.apply(m_panel);
                return true;

            default:
                return false;
        }

    }

    @Override
    public synchronized String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("panel : ");
        if (m_panel != null) {
            builder.append(m_panel.type().concat(" ").concat(m_panel.name()));
        } else {
            builder.append("null");
        }
        builder.append("\n");

        builder.append("m_mouseState : ");
        builder.append(m_mouseState.toString());
        builder.append("\n");

        return builder.toString();
    }

    @Override
    public void acknowledgeUp(final RvPanelActionHelper.RvPanelMouseEvent me) {

        // Releases are recorded only when they come from this panel.
        if (isMyPanel(me)) {
            m_mouseState.updateWith(me, false);
        }

    }

    @Override
    public boolean consumeDown(final RvPanelActionHelper.RvPanelMouseEvent me) {

        if (isMyPanel(me)) {
            // The press is recorded only for this panel, but handleMouse runs for every event so a
            // drag that left the panel is still followed.
            m_mouseState.updateWith(me, true);
        }

        final boolean handleMouseResult = handleMouse(me);

        if (m_panel != null) {

            if (me.sourcePanel == m_panel && canCurrentlyMove(me)) {

                if (handleMouseResult) {

                    // do not show cursor again, just wait for a click to trigger a recompute of mouse...
                    if (me.eventType != RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED) {
                        m_panel.setCursor("MOVING");
                        m_panel.forcePanelToRedraw();
                        // Reports the event consumed only once the drag threshold has been passed,
                        // even though the cursor and redraw are already updated.
                        return m_isDragging;
                    }
                }
            }

            m_panel.updateCursor();
        }

        return false;

    }

    /** sums the moves bound to the keys currently down **/
    protected Vectors.Vector3d getRawDisplacement(final Matrices.Mat4d mtxCurrent) {

        final Vectors.Vector3d displacement = new Vectors.Vector3d(0., 0., 0.);
        // Sums the vectors of every registered key that is down; with keys bound to absolute
        // (1,0,0) and relative (0,0,1) both held under an identity look-at, the result is (1,0,1).
        m_moves.forEach((key, movement) -> {

            if (!m_keyState.isKeyDown(key)) {
                return;
            }
            // The stored vector is copied before it is transformed, so the registered move stays
            // unchanged across frames.
            final Vectors.Vector3d vector = new Vectors.Vector3d(movement.move);
            if (!movement.absolute) {
                mtxCurrent.transform(vector);
            }

            displacement.add(vector);

        });

        return displacement;
    }

    protected boolean handleMouse(final RvPanelActionHelper.RvPanelMouseEvent me) {

        // no match for this manipulator ?
        if (!isMyPanel(me) && !m_isDragging) {
            // Events from other panels are only followed while a drag is in progress, so dragging
            // out of the panel keeps working.
            return false;
        }

        final RvPanelActionHelper.RvPanelMouseEvent.Type eventType = me.eventType;
        final boolean shouldConsume = canCurrentlyMove(me);

        switch (eventType) {

            case MOUSE_PRESSED: {

                // !DRAG
                if (isButtonReactive(me)) {
                    // A press of the bound button stores the look-at as the drag reference and
                    // does not start a drag yet; the threshold in MOUSE_DRAGGED does that.
                    setTransformWhenPressed(m_canvas.getLookAtInCommonSystem());
                    m_isDragging = false;
                    return shouldConsume;
                }

                // not our button: ends any drag like a release
                setTransformWhenPressed(null);
                final boolean wasDragging = m_isDragging;
                m_isDragging = false;

                return wasDragging && shouldConsume;
            }

            case MOUSE_CLICKED: {
                // !DRAG !delayedBehaviours
                setTransformWhenPressed(null);
                m_isDragging = false;
                return false;
            }

            case MOUSE_DOUBLE_CLICKED:
                // could be dragging as well

                return handleDoubleClick(me);

            case MOUSE_DRAGGED:

                // DRAG

                if (isButtonReactive(me)) {
                    // The threshold is measured from the recorded press position; with no press
                    // recorded the flag keeps its value.
                    m_mouseState.mousePosWhenDown.ifPresent(p -> {
                        // meant to activate and not desactivate
                        m_isDragging |= m_panel.isThresholdedForDrag(me, p.x, p.y);
                    });
                }

                if (m_isDragging && shouldConsume) {
                    return true;
                }

                break;

            case MOUSE_RELEASED: {
                // DRAG
                setTransformWhenPressed(null);
                final boolean wasDragging = m_isDragging;
                m_isDragging = false;

                if (wasDragging && shouldConsume) {
                    return true;
                }

            }

            default:

        }

        return false;
    }

    /**
     * @param me
     * @return
     */
    private boolean isMyPanel(final RvPanelActionHelper.RvPanelMouseEvent me) {
        // type of manipulator is compatible with the current event :
        if (me.sourcePanel == m_panel) {
            return true;
        }
        return false;
    }

    protected boolean handleDoubleClick(final RvPanelActionHelper.RvPanelMouseEvent me) {

        final Points.Point3d apointInSight; // point which is in the field of view

        final RvAppState appState = RvAppState.getCurrent();

        // Picks the structure under the cursor with precise tolerance, the current selection and
        // the app's requested point quality.
        final RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(me.mouseX, me.mouseY, m_canvas, RvSelectionManager.getSelectedItem(), true, true, false, 0.0, m_canvas.pickTolerance(RvCanvas3D.PickToleranceType.PICK_PRECISE), appState.getCurrentRequestedPointQuality(), true);
        final Points.Point3d point3d = pickingMgr != null ? pickingMgr.pickedPointInCommonSystem() : null;

        // A picked point becomes the target; otherwise the target is the eye position plus the
        // clicked direction.
        if (point3d != null) {
            // hit an object

            apointInSight = point3d;

        } else {
            // no object: look along the clicked direction

            final Vectors.Vector3d clickedDirection = m_canvas.getClickedDirection(me.mouseX, me.mouseY, null);

            final Points.Point3d eye = new Points.Point3d();

            m_canvas.getLookAtParameters(null, eye, null, null);

            apointInSight = RvUtilGeom.additionne(eye, clickedDirection);
        }

        // The Ctrl state is passed on to the panel's rotation along with the hovered item, and the
        // app is then notified of the double-click on the selected item.
        m_panel.rotateToLookAt(apointInSight, me.state.getHoveredItem(), me.isControlDown);
        appState.performAfterAction(RvAppState.OperationType.DOUBLE_CLICK_ON_ITEM, RvSelectionManager.getSelectedItem());

        // Always true, so any double-click that reaches this method counts as handled.
        return true;

    }

    /**
     * @param mouseEvent
     * @return true if the manipulator has been engaged with given event
     */
    protected abstract boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent mouseEvent);

    @Override
    protected void clearInternalFields() {
        // Stops render callbacks; this needs a non-null canvas.
        m_canvas.removeRenderListener(this);
    }

    public enum MouseRotationType {
        MANUAL, SMOOTH
    }

    /**
     * available parameters for technical camera manipulation
     *
     */
    public enum CameraParameter {

        /** the human's height **/
        HEIGHT_HUMAN_METERS(TypeField.SCALE),

        /** speed of mouse manipulation around the structure (HORIZ) **/
        MOUSE_ROTATION_DIRECTION_SPEED(TypeField.INTEGER),

        /** speed of mouse manipulation around the structure in 3D panel (HORIZ) **/
        MOUSE_ROTATION_DIRECTION_SPEED_IN_3D(TypeField.INTEGER),

        /** scroll control of the mouse for zooming **/
        MOUSE_ZOOM_CONTROL_INVERT(TypeField.BOOLEAN),

        /** scroll control of the mouse for zooming **/
        MOUSE_ZOOM_CONTROL_INVERT_IN_3D(TypeField.BOOLEAN),

        /** linear speed of the current viewpoint in 3D **/
        LINEAR_SPEED_3D(TypeField.SCALE),

        /** how rotation is handled in the panel **/
        MOUSE_ROTATION_IN_PANEL_MODE(TypeField.ENUMERATION),

        /** sensitivity of the mouse wheel for zooming **/
        MOUSE_ZOOM_SPEED(TypeField.INTEGER),

        /** sensitivity of the mouse wheel for zooming in 3D panel **/
        MOUSE_ZOOM_SPEED_IN_3D(TypeField.INTEGER),

        /** bind gestures to command here */
        BIND_MOUSE_PIVOT_ROTATE_3D(TypeField.MOUSE_BUTTON),
        BIND_MOUSE_PICK_PIVOT_ROTATE_3D(TypeField.MOUSE_BUTTON), 
        BIND_MOUSE_STATION_ROTATE_3D(TypeField.MOUSE_BUTTON),
        BIND_MOUSE_PAN_3D(TypeField.MOUSE_BUTTON),
        BIND_MOUSE_PAN_360(TypeField.MOUSE_BUTTON), 
        BIND_MOUSE_PAN_2D(TypeField.MOUSE_BUTTON),
        ;

        private TypeField m_type;

        private CameraParameter(final TypeField type) {
            m_type = type;
        }

        public TypeField type() {
            return m_type;
        }

        /**
         * Returns null for input that RvUtil.isNullOrEmpty rejects; otherwise the trimmed text
         * must match a constant name exactly, so " MOUSE_ZOOM_SPEED " finds MOUSE_ZOOM_SPEED while
         * "mouse_zoom_speed" gives null.
         */
        @Nullable
        public static CameraParameter fromString(final String txt) {

            if (RvUtil.isNullOrEmpty(txt)) {
                return null;
            }
            for (final CameraParameter opt : CameraParameter.values()) {
                if (txt.trim().equals(opt.name())) {
                    return opt;
                }
            }
            return null;
        }

    }

    /**
     * @param canvas
     * @param deltaPX
     * @return
     */
    @Nullable
    static Vectors.Vector2d calcDeltaAngle(final RvCanvas3D canvas, final Vectors.Vector2d deltaPX) {
        // Turns a pixel delta into angles, with the vertical field of view derived from the
        // horizontal one; for an 800x600 canvas, fov 1.0 and delta (80,60) the fractions are
        // (0.1,0.1), fovY is 0.75 and the result is (0.1,0.075).
        final Vectors.Vector2d deltaPercent = calcDeltaPercent(canvas, deltaPX);
        if (deltaPercent == null) {
            return null;
        }
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final double fovX = canvas.fieldOfView();
        final double fovY = fovX * height / width;
        return new Vectors.Vector2d(fovX * deltaPercent.x, fovY * deltaPercent.y);
    }

    /**
     * @param canvas
     * @param deltaPX
     * @return
     */
    @Nullable
    static Vectors.Vector2d calcDeltaPercent(final RvCanvas3D canvas, final Vectors.Vector2d deltaPX) {
        if (deltaPX == null) {
            return null;
        }
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        // Divides each component by the canvas size, giving the fraction of the width and of the
        // height moved.
        return new Vectors.Vector2d(deltaPX.x / width, deltaPX.y / height);
    }

    /**
     * @param referenceRotation
     * @param deltaAngle
     * @return
     */
    public static Matrices.Mat4d calcRotated(final Matrices.Mat4d referenceRotation, final Vectors.Vector2d deltaAngle) {

        final Vectors.Vector2d referenceRollPitch = new Vectors.Vector2d();
        // Only the y component of the roll-pitch-yaw triple is kept here.
        referenceRollPitch.y = RvMatrixTransformation.getRollPitchYaw(referenceRotation).y;

        final Vectors.Vector3d forward = RvMatrixTransformation.getAxisZ(referenceRotation);
        final Vectors.Vector3d up = RvMatrixTransformation.getAxisY(referenceRotation);

        final double dotRoll = RvUtilGeom.produitScalaire(RvUtilGeom.axisY(), up);
        // The current tilt is the angle between the world Y axis and the rotation's up axis,
        // signed opposite to the forward axis's y component.
        referenceRollPitch.x = Math.copySign(Math.acos(dotRoll), -forward.y);

        /*
         * now that we have the reference roll and pitch, we apply the delta.
         */
        double deltaPitch = deltaAngle.x;
        double deltaRoll = deltaAngle.y;
        // Tilt is kept within 85 degrees of level either way: 90 degrees minus a 5 degree margin.
        final double limit = Math.PI / 2. - RvUtilGeom.deg2rad(5);

        deltaRoll = RvUtil.clamp(deltaRoll, -limit, limit);

        // If the tilt would pass the upper limit, the delta is cut to land on it; from a tilt of
        // 80 degrees a delta of +10 becomes +5. The check applies only when the delta moves toward
        // that limit, so moving back from beyond it is not blocked.
        final boolean isOverUp = referenceRollPitch.x + deltaRoll > limit && deltaRoll > 0;
        if (isOverUp) {
            deltaRoll = limit - referenceRollPitch.x;
        }

        final boolean isUnderDown = referenceRollPitch.x + deltaRoll < -limit && deltaRoll < 0;
        if (isUnderDown) {
            deltaRoll = -limit - referenceRollPitch.x;
        }

        final Matrices.Mat4d rotationH = RvMatrixTransformation.createIdentityMatrix();
        final Matrices.Mat4d rotationV = RvMatrixTransformation.createIdentityMatrix();
        // The x delta becomes a turn about Y and the y delta a tilt about X.
        rotationH.rotY(deltaPitch);
        rotationV.rotX(deltaRoll);

        // The product is taken in the order horizontal turn, reference, vertical tilt.
        return RvMatrixTransformation.prod(new Matrices.Mat4d[] { rotationH, referenceRotation, rotationV });

    }

    static double speedRotation(final RvPanel panel) {

        // Panels of neither the 3D nor the point-of-view type get a rotation speed of 0.
        if (panel instanceof RvPanel3D) {
            return ManipulatorFirstPerson.s_speedRotation3D;
        } else if (panel instanceof RvPanelPointOfView) {
            return ManipulatorStatic.s_speedRotationPOV;
        }
        return 0.;

    }

    /**
     * @param keyCode
     * @return
     */
    protected final boolean handleKeyCode(final int keyCode) {
        // True when a move has been registered for the key code.
        return m_moves.containsKey(keyCode);
    }

    /**
     * Ctrl multiplies the base by 0.2 and Shift by 5, so a base of 2.0 gives 0.4, 10.0, or 2.0
     * with both held.
     */
    protected double computeSpeed(final double base) {
        double speed = base;
        if (m_keyState.isKeyDown(KeyEvent.VK_CONTROL)) {
            speed *= MODIFIER_SLOW;
        }
        if (m_keyState.isKeyDown(KeyEvent.VK_SHIFT)) {
            speed *= MODIFIER_FAST;
        }
        return speed;
    }

    protected boolean mouseIsDown() {
        
        return m_mouseState.anyMouseButtonDown();
    }
    
    /**
     * @param inputBinding
     * @return true if an input binding is currently activated
     */
    public boolean isEngaged(final InputBinding inputBinding) {

        // Each gesture is cast to IGesture; the binding counts as engaged when any one gesture has
        // both its mouse part and its key part engaged.
        for (final Object gesture : inputBinding.getGestures()) {
            final IGesture g = (IGesture) gesture;
            if (m_mouseState.isEngaged(g) && m_keyState.isEngaged(g)) {
                return true;
            }
        }

        return false;
    }

    public static boolean readConfigLine(final List<String> vParams) {
        // The list must hold at least the parameter name and its value; a shorter list throws
        // IndexOutOfBoundsException.
        final String param = vParams.get(0), displayValue = vParams.get(1);

        // The static manipulator's settings are tried first and the first-person ones second; the
        // first reader that accepts the line stops the search.
        if (ManipulatorStatic.readSetting(param, displayValue)) {
            return true;
        }
        if (ManipulatorFirstPerson.readSetting(param, displayValue)) {
            return true;
        }

        return false;
    }

    /**
     * A move bound to a key, either relative to the camera or absolute
     */
    private static class Movement {
        /**
         * Kept by reference; getRawDisplacement copies it before applying the look-at.
         */
        final Vectors.Vector3d move;

        final boolean absolute;

        private Movement(final Vectors.Vector3d move, final boolean absolute) {
            this.move = move;
            this.absolute = absolute;
        }

    }

}
