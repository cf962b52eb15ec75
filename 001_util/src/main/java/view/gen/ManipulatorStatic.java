/*
 * Rotates the camera in place around the eye with the bound mouse button or the arrow keys. It
 * also keeps static mouse preferences that are saved and loaded as key/value lines. Each frame,
 * calculateNewLookatMatrix reads the eye position and builds a rotation. The mouse takes priority:
 * in manual mode the drag delta is applied to the rotation stored at press, and in smooth mode the
 * offset from the press point, scaled by elapsed time, is applied to the current orientation.
 * Otherwise the arrow keys give the rotation. Finally the eye translation is put back in front.
 * The static fields are shared by every instance and are kept in step through the setters,
 * writeSettings and readSetting.
 */
package view.gen;

import input.InputBinding;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.pov.RvPanelPointOfView;

/**
 * Handle rotation in place around the eye position
 */
public class ManipulatorStatic extends CameraManipulator {

    /**
     * Persisted as MOUSE_ROTATION_IN_PANEL_MODE; mouse rotation itself consults s_rotationModePOVS
     * instead.
     */
    private static CameraManipulator.MouseRotationType s_mouseRotationMode = CameraManipulator.MouseRotationType.MANUAL;
    /**
     * keyboard rotation speed
     */
    private static final double DEGREES_PER_SECOND_KEYBOARD = 10;

    static final double POLE_LIMIT_DEGREES = 5.0;

    final static Set<Integer> KEYS_STATIC;

    /**
     * Smooth-mode gain per pixel: RATIO * fov / width, e.g. a field of view of 60 on a 1200-pixel
     * canvas gives 5.
     */
    private static final double RATIO = 100;
    /**
     * Held as a double but only set from, and written back as, an int.
     */
    static double s_speedRotationPOV = 5;

    /**
     * Mode read by calcMatrixMouse; only MANUAL and SMOOTH produce a mouse rotation.
     */
    private static CameraManipulator.MouseRotationType s_rotationModePOVS = CameraManipulator.MouseRotationType.MANUAL;
    private static int s_mouseZoomSpeed = 5;
    private static boolean s_mouseZoomControlInvert = false;

    /**
     * mouse button used for 360 rotation
     */
    @NotNull
    public final static InputBinding BIND_MOUSE_ROTATE_360 = new InputBinding(CameraParameter.BIND_MOUSE_PAN_360, new RvTranslation("panelBindings.viewRotateStationary"), new MouseGesture(MouseEvent.BUTTON1_DOWN_MASK));

    static {
        KEYS_STATIC = createKeys();
    }

    /**
     * Plus and minus are absent because handleKey treats their Control combinations on its own.
     */
    static Set<Integer> createKeys() {
        return new TreeSet<>(RvUtil.listOf(
                KeyEvent.VK_DOWN,
                KeyEvent.VK_LEFT,
                KeyEvent.VK_RIGHT,
                KeyEvent.VK_UP,
                KeyEvent.VK_SHIFT,
                KeyEvent.VK_CONTROL));
    }

    public static Map<CameraParameter, String> getDefaultBindings() {
        EnumMap<CameraParameter, String> ret = new EnumMap<>(CameraParameter.class);
        ret.put(CameraParameter.BIND_MOUSE_PAN_360, "Button1");
        return ret;
    }

    public static List<InputBinding> getBindings() {
        return RvUtil.listOf(BIND_MOUSE_ROTATE_360);
    }

    @NotNull
    public static RvTranslation getCaption() {
        return new RvTranslation("MySurvey_Core.ttc.view360");
    }

    /**
     * create view
     *
     * @param panel the panel
     */
    public ManipulatorStatic(RvPanelPointOfView panel) {
        super(panel);

        // Every key of the set, modifiers included, is registered as an absolute move with no
        // target matrix.
        for (Integer code : KEYS_STATIC) {
            addAbsoluteMove(code, null);
        }
    }

    @Override
    protected Matrices.Mat4d calculateNewLookatMatrix(Matrices.Mat4d currentLookAt, double secondsElapsed) {
        final RvCanvas3D canvas = m_canvas;
        // The eye is read and later re-applied as the outer translation, so both mouse and
        // keyboard rotation leave the eye where it is.
        Points.Point3d eye = new Points.Point3d();
        canvas.getLookAtParameters(null, eye, null, null);
        Matrices.Mat4d translate = RvMatrixTransformation.createIdentityMatrix();
        translate.setTranslation(eye.toVector3d());

        // Used only by smooth mouse rotation, which turns by this amount per frame.
        double accumulatedRotation = computeSpeed(speedRotation(m_panel)) * secondsElapsed;

        // If the mouse yields no matrix, the keyboard path below is tried.
        if (isEngaged(BIND_MOUSE_ROTATE_360)) {
            Matrices.Mat4d rotate = calcMatrixMouse(canvas, m_mouseState, getRotationWhenPressed(), accumulatedRotation);
            if (rotate != null) {
                return RvMatrixTransformation.prod(translate, rotate);
            }
        }

        // Keyboard rate is 10 degrees per second times the panel's rotation speed before
        // computeSpeed. The frame's angle becomes the delta's length in radians.
        double speedDegrees = DEGREES_PER_SECOND_KEYBOARD * speedRotation(m_panel);
        double speed = computeSpeed(speedDegrees) * secondsElapsed;
        Vectors.Vector2d delta = initializeDelta();
        Matrices.Mat4d rotate;
        if (delta.setLength(RvUtilGeom.deg2rad(speed))) {
            // Only the rotation part of the current look-at is used, so keyboard turns accumulate
            // frame by frame.
            Matrices.Mat4d lookAt = RvMatrixTransformation.copyRotation(RvMatrixTransformation.createIdentityMatrix(), canvas.getLookAtInCommonSystem());
            rotate = calcRotated(lookAt, delta);
            return RvMatrixTransformation.prod(translate, rotate);
        }

        // Returned when no mouse rotation applies and setLength on the key delta does not succeed.
        return null;
    }

    /**
     * Unit steps per held arrow: up +y, down -y, left +x, right -x. Opposite keys cancel, e.g. up
     * and left give (1, 1), and up with down gives y 0.
     */
    private Vectors.Vector2d initializeDelta() {
        Vectors.Vector2d delta = new Vectors.Vector2d(0, 0);
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_DOWN)) {
            delta.y += -1;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_UP)) {
            delta.y += 1;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_LEFT)) {
            delta.x += 1;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_RIGHT)) {
            delta.x += -1;
        }
        return delta;
    }

    @Nullable
    static Matrices.Mat4d calcMatrixMouse(RvCanvas3D canvas, MouseState mouseState, Matrices.Mat4d rotationWhenPressed, double accumulatedRotation) {
        CameraManipulator.MouseRotationType rotationType = getModePOVS();
        Vectors.Vector2d deltaAngle = calcDeltaAngle(canvas, mouseState, rotationType);
        if (deltaAngle == null) {
            return null;
        }
        Matrices.Mat4d referenceRotation;
        // Smooth mode scales the angle by frame time and applies it to the current orientation, so
        // holding the button keeps turning. Manual mode applies the whole drag to the rotation at
        // press.
        if (rotationType == MouseRotationType.SMOOTH) {
            deltaAngle.scale(accumulatedRotation);
            referenceRotation = RvMatrixTransformation.copyRotation(RvMatrixTransformation.createIdentityMatrix(), canvas.getLookAtInCommonSystem());
        } else {
            referenceRotation = rotationWhenPressed;
        }
        Matrices.Mat4d rotate = calcRotated(referenceRotation, deltaAngle);
        return rotate;
    }

    static Vectors.Vector2d calcDeltaAngle(RvCanvas3D canvas, MouseState mouseState, CameraManipulator.MouseRotationType rotationType) {
        Vectors.Vector2d vector2d;
        switch (rotationType) {
            case MANUAL:
                vector2d = calcDeltaAngle(canvas, mouseState.getDelta());
                break;
            case SMOOTH:
                final Vectors.Vector2d deltaAuto = getMoveDeltaAuto(mouseState, canvas);
                vector2d = calcDeltaAngle(canvas, deltaAuto);
                break;
            default:
                // Any other mode gives null, which makes calcMatrixMouse return null.
                vector2d = null;
        }
        return vector2d;
    }

    @Override
    protected boolean handleKey(KeyEvent e) {
        // Alt is passed on as the third flag of the settings update for each of the three Control
        // shortcuts.
        boolean altDown = e.isAltDown();
        boolean controlDown = e.isControlDown();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_EQUALS:
            case KeyEvent.VK_ADD:
                if (controlDown) {
                    updateGraphicalSettings(false, true, altDown);
                    return true;
                }
                break;
            case KeyEvent.VK_6:
            case KeyEvent.VK_SUBTRACT:
                if (controlDown) {
                    updateGraphicalSettings(false, false, altDown);
                    return true;
                }
                break;
            // Control with 0 passes the reinit flag instead of a direction.
            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                if (controlDown) {
                    updateGraphicalSettings(true, false, altDown);
                    return true;
                }
                break;
        }
        // Arrow and modifier keys return true even without Control. Plus or minus pressed without
        // Control are not in the set and go to the base class.
        return KEYS_STATIC.contains(e.getKeyCode()) || super.handleKey(e);
    }

    public void updateGraphicalSettings(boolean isReinit, boolean isPlus, boolean isAlt) {
        // The update is built and applied at once; nothing is kept.
        RvGraphicalSettings.SettingsUpdate up = new RvGraphicalSettings.SettingsUpdate(isReinit, isPlus, isAlt);
        up.apply();
    }

    @NotNull
    static Vectors.Vector2d getMoveDeltaAuto(MouseState mouseState, RvCanvas3D canvas) {
        Optional<Points.Point2d> whenDown = mouseState.mousePosWhenDown;
        final Points.Point2d mousePos = mouseState.mousePos;
        if (whenDown.isPresent() && mousePos != null) {
            Points.Point2d pointWhenDown = whenDown.get();
            int w = canvas.getWidth();
            final float fov = (float) canvas.fieldOfView();
            double speed = RATIO*fov / w;
            // The pixel offset from the press point to the current point is scaled by the
            // field-of-view gain.
            final Vectors.Vector2d delta = RvUtilGeom.soustrait(mousePos, pointWhenDown);
            delta.scale(speed);
            return delta;
        }
        return new Vectors.Vector2d(0, 0);
    }


    public static void setModePOVS(CameraManipulator.MouseRotationType mode) {
        s_rotationModePOVS = mode;
    }

    public static CameraManipulator.MouseRotationType getModePOVS() {
        return s_rotationModePOVS;
    }

    public static void setSpeedPOV(int valInt) {
        s_speedRotationPOV = (double) valInt;
    }

    public static double getSpeedPOV() {
        return s_speedRotationPOV;
    }


    @Override
    protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
        return isEngaged(BIND_MOUSE_ROTATE_360);
    }

    public static int getZoomSpeed() {
        return s_mouseZoomSpeed;
    }

    public static void setZoomSpeed(int val) {
        s_mouseZoomSpeed = val;
    }

    public static void setMouseZoomControlInvert(boolean b) {
        s_mouseZoomControlInvert = b;
    }

    public static boolean getMouseZoomControlInvert() {
        return s_mouseZoomControlInvert;
    }

    public static void setMouseRotationMode(CameraManipulator.MouseRotationType type) {
        s_mouseRotationMode = type;
    }

    public static CameraManipulator.MouseRotationType getMouseRotationMode() {
        return s_mouseRotationMode;
    }

    /**
     * Speed and zoom speed are left out when they are zero, and the mode when it is null; the
     * invert flag is always written. The speed is written as an int, e.g. 5.0 becomes "5".
     */
    public static void writeSettings(ILineWriter lineWriter, PrintWriter p) {
        if (s_speedRotationPOV != 0) {
            lineWriter.writeLine(p, CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED.name(), Integer.toString((int) s_speedRotationPOV));
        }
        if (s_mouseZoomSpeed != 0) {
            lineWriter.writeLine(p, CameraParameter.MOUSE_ZOOM_SPEED.name(), Integer.toString(s_mouseZoomSpeed));
        }
        lineWriter.writeLine(p, CameraParameter.MOUSE_ZOOM_CONTROL_INVERT.name(), Boolean.toString(s_mouseZoomControlInvert));
        if (s_mouseRotationMode != null) {
            lineWriter.writeLine(p, CameraParameter.MOUSE_ROTATION_IN_PANEL_MODE.name(), s_mouseRotationMode.toString());
        }
    }

    /**
     * Returns false for unknown keys and for parameters this class does not own. Integer.parseInt
     * and valueOf throw on malformed values, while Boolean.parseBoolean gives false for anything
     * but "true" in any case.
     */
    public static boolean readSetting(String key, String value) {
        final CameraParameter option = CameraParameter.fromString(key);
        if (option == null) {
            return false;
        }
        switch (option) {
            case MOUSE_ROTATION_DIRECTION_SPEED:
                ManipulatorStatic.setSpeedPOV(Integer.parseInt(value));
                break;
            case MOUSE_ZOOM_CONTROL_INVERT:
                ManipulatorStatic.setMouseZoomControlInvert(Boolean.parseBoolean(value));
                break;
            case MOUSE_ROTATION_IN_PANEL_MODE:
                ManipulatorStatic.setMouseRotationMode(CameraManipulator.MouseRotationType.valueOf(value));
                break;
            case MOUSE_ZOOM_SPEED:
                ManipulatorStatic.setZoomSpeed(Integer.parseInt(value));
                break;
            default:
                return false;
        }
        return true;
    }


}
