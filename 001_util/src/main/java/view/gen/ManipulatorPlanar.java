/*
 * Camera handling for a flat, top-down view. Dragging with the bound mouse buttons or pressing the
 * arrow keys pans the view, and the plus and minus keys zoom around the mouse position. handleKey
 * applies the zoom at once. Each frame, calculateNewLookatMatrix builds a translation and
 * multiplies it onto a reference matrix. During a drag that reference is the transform stored at
 * button press; otherwise it is the current look-at.
 */
package view.gen;

import app.appstate.RvAppState;

import input.InputBinding;
import input.MouseGesture;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.orga.Feature;

/**
 * Handle navigation for a pan-and-zoom view on a plane
 */
public class ManipulatorPlanar extends CameraManipulator {

    /**
     * keyboard panning speed
     */
    private static final double KEYBOARD_SPEED_METERS_PER_SECOND = 10;

    /**
     * Each plus or minus press multiplies or divides the parallel-projection scale by this factor,
     * e.g. a scale of 2.0 becomes 2.1 or about 1.905.
     */
    private static final double SCALE_FACTOR = 1.05;

    /**
     * Key codes this manipulator reports as consumed; the static initializer below fills it once.
     */
    final static Set<Integer> KEYS_TOPDOWN;

    /**
     * Textual default for the pan binding, either Button1 or Button2, matching the gestures in
     * BIND_MOUSE_PAN_2D.
     */
    public static Map<CameraParameter, String> getDefaultBindings() {
        EnumMap<CameraParameter, String> ret = new EnumMap<>(CameraParameter.class);
        ret.put(CameraParameter.BIND_MOUSE_PAN_2D, "Button1;Button2");
        return ret;
    }

    /**
     * mouse buttons used for 2D panning
     */
    @NotNull
    public final static InputBinding BIND_MOUSE_PAN_2D = new InputBinding(CameraParameter.BIND_MOUSE_PAN_2D, new RvTranslation("panelBindings.viewPan2D"), new MouseGesture(MouseEvent.BUTTON1_DOWN_MASK), new MouseGesture(MouseEvent.BUTTON2_DOWN_MASK));

    public static List<InputBinding> getBindings() {
        return RvUtil.listOf(BIND_MOUSE_PAN_2D);
    }

    @NotNull
    public static RvTranslation getCaption() {
        return new RvTranslation("MySurvey_Core.ttc.viewMap");
    }

    static {
        KEYS_TOPDOWN = createKeys();
    }

    /**
     * Shift and Control are included, so handleKey reports modifier presses as consumed even
     * though it does nothing with them.
     */
    static Set<Integer> createKeys() {
        return new TreeSet<>(RvUtil.listOf(
                KeyEvent.VK_DOWN,
                KeyEvent.VK_LEFT,
                KeyEvent.VK_RIGHT,
                KeyEvent.VK_UP,
                KeyEvent.VK_ADD,
                KeyEvent.VK_SUBTRACT,
                KeyEvent.VK_PLUS,
                KeyEvent.VK_MINUS,
                KeyEvent.VK_SHIFT,
                KeyEvent.VK_CONTROL));
    }

    /**
     * create view
     *
     * @param p the panel
     */
    ManipulatorPlanar(RvPanel p) {
        super(p);

        // arrow keys and keypad arrows pan the view
        addRelativeMove(KeyEvent.VK_UP, Directions.VignetteDirections.UP.forward());
        addRelativeMove(KeyEvent.VK_KP_UP, Directions.VignetteDirections.UP.forward());
        addRelativeMove(KeyEvent.VK_DOWN, Directions.VignetteDirections.DOWN.forward());
        addRelativeMove(KeyEvent.VK_KP_DOWN, Directions.VignetteDirections.DOWN.forward());
        addRelativeMove(KeyEvent.VK_LEFT, Directions.VignetteDirections.LEFT.back());
        addRelativeMove(KeyEvent.VK_KP_LEFT, Directions.VignetteDirections.LEFT.back());
        addRelativeMove(KeyEvent.VK_RIGHT, Directions.VignetteDirections.RIGHT.back());
        addRelativeMove(KeyEvent.VK_KP_RIGHT, Directions.VignetteDirections.RIGHT.back());
    }

    @Override
    protected boolean handleKey(KeyEvent e) {
        // Zoom is applied directly on the key event, anchored at the current mouse pixel, instead
        // of through the per-frame matrix update.
        double currScale = m_canvas.getParallelProjectionScreenScale();
        if (e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_PLUS) {
            m_canvas.setScreenScale(m_mouseState.mousePosI(), currScale * SCALE_FACTOR, false);
        } else if (e.getKeyCode() == KeyEvent.VK_MINUS || e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
            m_canvas.setScreenScale(m_mouseState.mousePosI(), currScale / SCALE_FACTOR, false);
        }
        // Arrow keys return true here even though they only pan through the registered moves; keys
        // outside the set go to the base class.
        return KEYS_TOPDOWN.contains(e.getKeyCode()) || super.handleKey(e);
    }

    @Override
    public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
        return false;
    }

    @Override
    protected Matrices.Mat4d calculateNewLookatMatrix(Matrices.Mat4d currentLookAt, double secondsElapsed) {
        // translation
        Vectors.Vector3d movement;
        Matrices.Mat4d refMtx;
        Vectors.Vector2d deltaPX = m_mouseState.getDelta();
        // Drag pan: movement is the difference between the world points under the press position
        // and under the current position. When no press position is recorded, both points are the
        // same and the movement is zero.
        if (deltaPX != null && isEngaged(BIND_MOUSE_PAN_2D)) {
            Points.Point3d pointStart = m_canvas.get2DTo3DPoint(m_mouseState.mousePos);
            Points.Point3d pointEnd = m_mouseState.mousePosWhenDown.map(m_canvas::get2DTo3DPoint).orElse(pointStart);
            movement = RvUtilGeom.soustrait(pointEnd, pointStart);
            // The translation is applied to the transform from the press, not the current one, so
            // a drag does not compound from frame to frame.
            refMtx = m_transformWhenPressed;
        } else {
            // Keyboard pan is scaled by frame time, e.g. 0.02 s at 10 m/s multiplies the raw
            // displacement by 0.2.
            movement = getRawDisplacement(currentLookAt);
            movement.scale(secondsElapsed * KEYBOARD_SPEED_METERS_PER_SECOND);
            refMtx = currentLookAt;
        }
        // A drag with no stored press transform yields null.
        if (refMtx == null) {
            return null;
        }
        Matrices.Mat4d mtx = RvMatrixTransformation.createIdentityMatrix();
        RvMatrixTransformation.setTranslation(mtx, movement);
        // The translation is the left factor of the product, with the reference matrix on the
        // right.
        return RvMatrixTransformation.prod(mtx, refMtx);
    }

    @Override
    protected boolean handleDoubleClick(RvPanelActionHelper.RvPanelMouseEvent me) {
        // Only touch-screen setups zoom on double-click, dividing the scale by the panel's zoom
        // value for 4.0; otherwise false passes the event on.
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            m_canvas.setParallelProjectionScreenScale(m_canvas.getParallelProjectionScreenScale()/m_panel.computeScaleZoomValue(4.0));
            return true;
        }
        return false;
    }

    @Override
    protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
        // Mouse buttons react only while the pan binding is engaged.
        return isEngaged(BIND_MOUSE_PAN_2D);
    }

}
