/*
 * Turns mouse drags and movement keys into a new first-person camera look-at matrix on each frame.
 * calculateNewLookatMatrix gets a mouse matrix from getMouseRotation and a direction from the
 * subclass's calcMovePerSecond. It scales that direction by the linear speed and the elapsed
 * seconds, then multiplies a translation by the mouse matrix. The constrained flag, set at
 * construction, picks between ManipulatorStatic's mouse rotation and the pivot, pan and stationary
 * modes. Static fields hold the speeds, the zoom inversion and the human height for every
 * instance, and readSetting and writeSettings move them to and from key/value settings.
 */
package view.gen;

import app.appstate.RvAppState;

import input.InputBinding;
import input.MouseGesture;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

public abstract class ManipulatorFirstPerson extends CameraManipulator
{
	private static final boolean SMOOTH_TRANSLATE = false;

	private static final double SMOOTH_TRANSLATE_MOUSE_MULTIPLICATOR = 1.0;

	public static final double DEFAULT_LINEAR_SPEED = 0.5;
	/**
	 * World Y axis; subclasses register it and its negation as vertical move directions.
	 */
	protected final static Vector3d AXIS_UP = RvUtilGeom.axisY();
	protected final static Vector3d AXIS_DOWN = RvUtilGeom.negation(AXIS_UP);

	/**
	 * Units per second before computeSpeed; one static value used by every instance and changed by
	 * setLinearSpeed3D or readSetting.
	 */
	static double s_fLinearSpeed3D = DEFAULT_LINEAR_SPEED;

	/**
	 * isEngaged checks these bindings to choose the mouse mode; the left button alone rotates
	 * about the pivot.
	 */
	@NotNull
	public final static InputBinding BIND_MOUSE_PIVOT_ROTATE_3D = new InputBinding(CameraParameter.BIND_MOUSE_PIVOT_ROTATE_3D, new RvTranslation("panelBindings.viewRotate3D"), new MouseGesture(InputEvent.BUTTON1_DOWN_MASK));

	@NotNull
	public final static InputBinding BIND_MOUSE_PICK_PIVOT_ROTATE_3D = new InputBinding(CameraParameter.BIND_MOUSE_PICK_PIVOT_ROTATE_3D, new RvTranslation("panelBindings.viewPickRotate3D"),
			new MouseGesture(InputEvent.BUTTON1_DOWN_MASK|InputEvent.CTRL_DOWN_MASK));
	
	@NotNull 
	public final static InputBinding BIND_MOUSE_STATION_ROTATE_3D = new InputBinding(CameraParameter.BIND_MOUSE_STATION_ROTATE_3D, new RvTranslation("panelBindings.viewRotateStationary"), new MouseGesture(InputEvent.BUTTON3_DOWN_MASK));

	@NotNull 
	public final static InputBinding BIND_MOUSE_PAN_3D = new InputBinding(CameraParameter.BIND_MOUSE_PAN_3D, new RvTranslation("panelBindings.viewPan3D"), new MouseGesture(InputEvent.BUTTON2_DOWN_MASK));
	
	/**
	 * Gesture names that match the masks of the four bindings above; a new map is built on each
	 * call.
	 */
	public static Map<CameraParameter, String> getDefaultBindings()
	{
		EnumMap<CameraParameter, String> defaultBindings = new EnumMap<CameraParameter, String>(CameraParameter.class);
		defaultBindings.put(CameraParameter.BIND_MOUSE_PIVOT_ROTATE_3D, "Button1");
		defaultBindings.put(CameraParameter.BIND_MOUSE_PICK_PIVOT_ROTATE_3D, "Ctrl+Button1");
		defaultBindings.put(CameraParameter.BIND_MOUSE_STATION_ROTATE_3D, "Button3");
		defaultBindings.put(CameraParameter.BIND_MOUSE_PAN_3D, "Button2");
		return defaultBindings;
	}
	
	@NotNull
	public static List<InputBinding> getBindings()
	{

		return RvUtil.listOf(BIND_MOUSE_PIVOT_ROTATE_3D, BIND_MOUSE_PICK_PIVOT_ROTATE_3D, BIND_MOUSE_STATION_ROTATE_3D, BIND_MOUSE_PAN_3D);

	}

	@NotNull
	public static RvTranslation getCaption()
	{
		return new RvTranslation("MySurvey_Core.ttc.view3D");
		

	}

	static Set<Integer> createKeys()
	{
		// A TreeSet keeps the key codes sorted and drops duplicates.
		Set<Integer> keys = new TreeSet<>(RvUtil.listOf(KeyEvent.VK_DOWN,
			KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP,
			KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP));
		return keys;
	}

	private static final Set<Integer> KEYS_FLY = createKeys();
	/**
	 * Set once in the constructor; when true, mouse rotation goes through ManipulatorStatic and
	 * handleKey takes the static key set.
	 */
	private boolean m_isConstrained;

	boolean isConstrained()
	{
		return m_isConstrained;
	}

	ManipulatorFirstPerson(RvPanel canvas, boolean bIsConstraianed)
	{
		super(canvas);
		
		m_isConstrained = bIsConstraianed;
		// Arrow keys and keypad arrows map to the same directions, so either group moves the
		// camera.
		addRelativeMove(KeyEvent.VK_UP, Directions.VignetteDirections.FRONT.forward());
		addRelativeMove(KeyEvent.VK_KP_UP, Directions.VignetteDirections.FRONT.forward());
		addRelativeMove(KeyEvent.VK_DOWN, Directions.VignetteDirections.BACK.forward());
		addRelativeMove(KeyEvent.VK_KP_DOWN, Directions.VignetteDirections.BACK.forward());
		addRelativeMove(KeyEvent.VK_LEFT, Directions.VignetteDirections.LEFT.back());
		addRelativeMove(KeyEvent.VK_KP_LEFT, Directions.VignetteDirections.LEFT.back());
		addRelativeMove(KeyEvent.VK_RIGHT, Directions.VignetteDirections.RIGHT.back());
		addRelativeMove(KeyEvent.VK_KP_RIGHT, Directions.VignetteDirections.RIGHT.back());
		// Control and Shift are registered with a zero vector, so they add no displacement of
		// their own.
		addAbsoluteMove(KeyEvent.VK_CONTROL, Vector3d.zero());
		addAbsoluteMove(KeyEvent.VK_SHIFT, Vector3d.zero());
	}

	/**
	 * Returns null when neither the mouse nor any key asks for movement.
	 */
	@Override
	protected Mat4d calculateNewLookatMatrix(Mat4d currentLookAt, double secondsElapsed)
	{

		Mat4d mouseMovement = getMouseRotation(secondsElapsed);
		Vector3d displacement = calcMovePerSecond(currentLookAt);

		if (mouseMovement == null)
		{
			if (displacement.lengthSquared() == 0)
			{
				return null;
			}
			// Keys only: the current look-at rotation is reused, so the view keeps its orientation
			// while it translates.
			mouseMovement = RvMatrixTransformation.getRotationMatrix4(m_canvas.getLookAtInCommonSystem());
		}

		double speedUnitsPerSecond = s_fLinearSpeed3D;

		// For example, a unit direction with computeSpeed giving 0.5 and 0.02 s elapsed gives a
		// step of 0.01.
		displacement.scale(computeSpeed(speedUnitsPerSecond) * secondsElapsed);

		// If the mouse matrix has no translation, the step is added to the current eye so the
		// camera moves from where it stands; otherwise the mouse matrix already places the eye.
		if (RvUtil.isNullOrEmpty(RvMatrixTransformation.getTranslation(mouseMovement)))
		{
			Point3d eye = new Point3d();
			m_canvas.getLookAtParameters(null, eye, null, null);

			displacement.add(eye);
		}

		Mat4d translation = RvMatrixTransformation.createIdentityMatrix();
		RvMatrixTransformation.setTranslation(translation, displacement);

		// The product puts the mouse matrix's orientation at the displaced position.
		return RvMatrixTransformation.prod(translation, mouseMovement);

	}

	/**
	 * Returns the key-driven direction for the given look-at; a zero-length vector means no key
	 * movement.
	 */
	protected abstract Vector3d calcMovePerSecond(Mat4d mtxCurrentCanvasLookat);

	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel canvas3D)
	{
		isConstrained();
		return super.drawOverlay(graphics, type, canvas3D);
		
	}

	/**
	 * In constrained mode, keys in the static set are claimed here without further handling. Other
	 * keys go to the key-code handler and then to the general handler, stopping at the first one
	 * that accepts the key.
	 */
	@Override
	protected boolean handleKey(KeyEvent keyEvent)
	{
		int keyCode = keyEvent.getKeyCode();
		boolean staticVersion = isConstrained() && ManipulatorStatic.KEYS_STATIC.contains(keyCode);

		if (staticVersion || super.handleKeyCode(keyCode) || super.handleKey(keyEvent))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns null when no matching mouse mode is engaged.
	 */
	@Nullable
	protected final Mat4d getMouseRotation(double secondsElapsed)
	{

		if (isConstrained())
		{
			if (!isEngagedRotation())
			{
				return null;
			}

			// Not multiplied by elapsed seconds: the rotation is measured from the orientation at
			// press time.
			final double speedRotation = computeSpeed(speedRotation(m_panel));

			return ManipulatorStatic.calcMatrixMouse(m_canvas, m_mouseState,
					getRotationWhenPressed(),
					speedRotation);

		}
		else
		{

			return calcMatrixWithPoint(secondsElapsed, m_transformWhenPressed);
		}

	}

	/**
	 * Modes are checked in order: pivot rotation, then pan, then stationary rotation, so pivot
	 * rotation wins when several bindings are engaged.
	 */
	@Nullable
	private Mat4d calcMatrixWithPoint(double secondsElapsed,
			Mat4d transformationWhenPressed)
	{

		if (isEngagedRotation())
		{
			final MouseRotationType rotationType = ManipulatorStatic.getModePOVS();
			Vector2d deltaAngle = ManipulatorStatic.calcDeltaAngle(m_canvas, m_mouseState, rotationType);
			if (deltaAngle == null)
			{
				return null;
			}
			// The pivot is the panel's centre point.
			return rotateAboutPivot(secondsElapsed, transformationWhenPressed,
					rotationType,
					deltaAngle,
					m_panel.getCenter().toPoint3d());
		}
		else if (isEngaged(BIND_MOUSE_PAN_3D))
		{
			Vector2d deltaPX = m_mouseState.getDelta();
				
			return strafe(secondsElapsed, transformationWhenPressed, deltaPX);
		}
		else if(isEngaged(BIND_MOUSE_STATION_ROTATE_3D))
		{
			return rotateStationary(secondsElapsed);
		}

		return null;

	}

	private boolean isEngagedRotation()
	{
		if(isEngaged(BIND_MOUSE_PIVOT_ROTATE_3D)||isEngaged(BIND_MOUSE_PICK_PIVOT_ROTATE_3D))
		{
			return true;
		}
		return false;
	}

	/**
	 * MANUAL uses the raw speed applied to the press-time matrix, so the drag offset sets the
	 * total turn. Other types multiply the speed by the elapsed seconds and apply it to the
	 * current look-at, so a held offset keeps turning frame after frame. deltaAngle is scaled in
	 * place.
	 */
	private Mat4d rotateAboutPivot(double secondsElapsed, Mat4d transformationWhenPressed, final MouseRotationType type, Vector2d deltaAngle, Point3d ptPivot)
	{
		double speed;
		Mat4d refLookAt;

		if (type == MouseRotationType.MANUAL)
		{
			speed = speedRotation(m_panel);
			refLookAt = transformationWhenPressed;
		}
		else
		{
			speed = computeSpeed(speedRotation(m_panel));
			refLookAt = m_canvas.getLookAtInCommonSystem();
			speed *= secondsElapsed;
		}
		deltaAngle.scale(speed);

		return RvCanvas3D.rotateLookatAround(refLookAt, deltaAngle, ptPivot);
	}

	private Mat4d strafe(double secondsElapsed, Mat4d transformationWhenPressed, Vector2d deltaPX)
	{
		double distance = m_canvas.distVisee();

		// Angle covered by one pixel. For example, a 1.0 rad field of view over 1000 px gives
		// 0.001 rad; at distance 10, tan(0.001)·10 ≈ 0.01 per pixel, so a 50 px drag moves about
		// 0.5.
		double pixelAngle = (m_canvas.fieldOfView() / m_canvas.getPixelWidth());
		double sizeOfPixelAtThisDistance = Math.tan(pixelAngle) * distance;

		Vector2d deltaMeters = RvUtilGeom.scale(deltaPX, sizeOfPixelAtThisDistance);

		Mat4d refLookAt;

		refLookAt = transformationWhenPressed;

		// The offset is applied to the look-at captured at press time, not to the current one.
		return RvCanvas3D.translateLookAt(refLookAt, (deltaMeters.xf()), (deltaMeters.yf()), false);
	}

	/**
	 * Turns the camera in place: the rotation, scaled by elapsed seconds, is placed at the current
	 * eye. With no rotation, only the eye translation is returned.
	 */
	private Mat4d rotateStationary(double secondsElapsed)
	{
		final double speedRotation = computeSpeed(speedRotation(m_panel))
				* secondsElapsed;
		Mat4d rotate = ManipulatorStatic.calcMatrixMouse(m_canvas, m_mouseState, getRotationWhenPressed(), speedRotation);
		Point3d eye = m_panel.getEyePosition();
		Mat4d translate = RvMatrixTransformation.createIdentityMatrix();
		translate.setTranslation(eye.toVector3d());
		if (rotate != null)
		{
			return RvMatrixTransformation.prod(translate, rotate);
		}
		else
		{
			return translate;
		}
	}

	/**
	 * The result depends only on which bindings are engaged.
	 */
	@Override
	protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent event)
	{
		if(isEngaged(BIND_MOUSE_PIVOT_ROTATE_3D)||isEngaged(BIND_MOUSE_PICK_PIVOT_ROTATE_3D)||
				isEngaged(BIND_MOUSE_STATION_ROTATE_3D)||isEngaged(BIND_MOUSE_PAN_3D))
		{
			return true;
		}
		return false;
	}

	/**
	 * The cast truncates toward zero; 5.0 gives 5 and 2.7 gives 2.
	 */
	public static int getRotationSpeed3D()
	{
		return (int) s_speedRotation3D;
	}

	public static void setRotationSpeed3D(int valInt)
	{
		s_speedRotation3D = valInt;
	}

	/**
	 * A negative rotation speed means the drag direction is inverted; the magnitude is the speed.
	 */
	public static boolean isRotationControlInvert()
	{
		if (s_speedRotation3D < 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean s_mouseZoomControlInvertIn3D = false;

	public static boolean isZoomControlInvert()
	{
		return s_mouseZoomControlInvertIn3D;
	}

	public static void setZoomControlInvert(boolean selected)
	{
		ManipulatorFirstPerson.s_mouseZoomControlInvertIn3D = selected;
	}

	public static int getZoomSpeed3D()
	{
		return m_mouseZoomSpeedIn3D;
	}

	/**
	 * Height in meters, read and written under HEIGHT_HUMAN_METERS.
	 */
	private static float s_fHeightHuman = 1.75f;

	public static void setZoomSpeed3D(int val)
	{
		m_mouseZoomSpeedIn3D = val;
	}

	/**
	 * The sign holds the rotation direction, as isRotationControlInvert reads it.
	 */
	static double s_speedRotation3D = 5.0;
	private static int m_mouseZoomSpeedIn3D = 5;

	public static void setLinearSpeed3D(double val)
	{
		s_fLinearSpeed3D = val;
	}

	public static double getLinearSpeed3D()
	{
		return s_fLinearSpeed3D;
	}

	public static float getHeightHuman()
	{
		return s_fHeightHuman;
	}

	public static void setHeightHuman(float val)
	{
		ManipulatorFirstPerson.s_fHeightHuman = val;
	}

	/**
	 * Returns false for an unknown key or an unhandled parameter. Bad numbers throw
	 * NumberFormatException from the parse calls; Boolean.parseBoolean never throws and yields
	 * false for anything other than "true" in any letter case.
	 */
	public static boolean readSetting(String key, String value)
	{
		CameraParameter option = CameraParameter.fromString(key);
		
		if(option==null)
		{
			return false;
		}
		
			switch (option)
			{
			case HEIGHT_HUMAN_METERS:
					ManipulatorFirstPerson.setHeightHuman(Float.parseFloat(value));
				return true;
			case MOUSE_ROTATION_DIRECTION_SPEED_IN_3D:
				ManipulatorFirstPerson.setRotationSpeed3D(Integer.parseInt(value));
				return true;
			case MOUSE_ZOOM_CONTROL_INVERT_IN_3D:
				ManipulatorFirstPerson.setZoomControlInvert(Boolean.parseBoolean(value));
				return true;
			case LINEAR_SPEED_3D:
				ManipulatorFirstPerson.setLinearSpeed3D(Double.parseDouble(value));
				return true;
			case MOUSE_ZOOM_SPEED_IN_3D:	
				ManipulatorFirstPerson.setZoomSpeed3D(Integer.parseInt(value));
				return true;
			default:
				return false;		
		}
	}

	/**
	 * Zero values are skipped, so reading the file back leaves those fields at their current
	 * values; zoom inversion is always written.
	 */
	public static void writeSettings(ILineWriter lineWriter, PrintWriter writer)
	{
		if (ManipulatorFirstPerson.getRotationSpeed3D() != 0)
		{
			lineWriter.writeLine(writer, CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED_IN_3D.name(), Integer.toString(ManipulatorFirstPerson.getRotationSpeed3D()));
		}

		if (ManipulatorFirstPerson.getZoomSpeed3D() != 0)
		{
			lineWriter.writeLine(writer, CameraParameter.MOUSE_ZOOM_SPEED_IN_3D.name(), Integer.toString(ManipulatorFirstPerson.getZoomSpeed3D()));
		}

		if (ManipulatorFirstPerson.getHeightHuman() != 0.0f)
		{
			lineWriter.writeLine(writer, CameraParameter.HEIGHT_HUMAN_METERS.name(), Float.toString(ManipulatorFirstPerson.getHeightHuman()));

		}

		if (ManipulatorFirstPerson.getLinearSpeed3D() != 0.0)
		{
			lineWriter.writeLine(writer, CameraParameter.LINEAR_SPEED_3D.name(), Double.toString(ManipulatorFirstPerson.getLinearSpeed3D()));
		}

		lineWriter.writeLine(writer, CameraParameter.MOUSE_ZOOM_CONTROL_INVERT_IN_3D.name(), Boolean.toString(ManipulatorFirstPerson.isZoomControlInvert()));

	}

	

}
