/*
 * Keeps the shared edition state of the application: creation, autodetect and constraint flags,
 * per-axis super-constraints and magnetism, a template item and user data, the last mouse event
 * and mouse booleans, and a multiproject cursor warning. getCurrent hands out one lazily created
 * instance. isAnActionOn and isCreationOrModificationActionOn combine that state with the panel's
 * state manager and the current selection to decide whether a mouse drag edits something. The
 * constraint methods move a point onto an axis or plane and record guide shapes in the static
 * displayManager. addMagnetSupportShapes later reads those records and builds infinite lines and
 * planes into a Java 3D Group, so a constraint has to be computed before the guides can be drawn.
 */
package app.appstate;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import io.project.IRvProject;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.obj3d.lines.RvLineEigenVertexManager;

import org.jogamp.java3d.Group;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;

import util.RvTranslation;
import util.cursor.RvCursorAnnotation;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPanelStateManager;

/**
 * This class is used to know the current Edition Context. It can be considered as a current edition memory.
 *
 * Main fields of this class are
 * <ul>
 * <li>the current {@link RvEditMode.ActionType action type}</li>
 * <li>some of current mouse parameters are stored</li>
 * </ul>
 * Similarly, one can be asked if current action concerns the currently selected element or not
 *
 * This class does not remember the edited element (which can change due to selection),
 * nor the edited panel ; instead it uses the {@link RvSelectionManager selection} to know what is concerned by edition.
 */

@SuppressWarnings("javadoc")
public class RvEditContextManager
{
	// ============================================================================================
	// EVENT MANAGEMENT
	
	/** Manage edition context event. */
	public enum EditContextEventType
	{
		/**
		 * Fired by each of the three axis super-constraint setters. NONE is not fired anywhere in
		 * this class.
		 */
		SUPER_CONSTRAINT_ON_AXIS_MODIFIED,
		NONE,
		;
		
	}
	
	/**
	 * A RvEditContextEvent represents an event due to something that happened in an {@link RvEditContextManager EditContextManager}.<br/>
	 * It is useful in case of monitoring.
	 * 
	 */
	public static class RvEditContextEvent
	{
		/**
		 * Only the event type is kept. The manager passed to the constructor is not stored, so
		 * listeners cannot reach the source from the event.
		 */
		private EditContextEventType m_type;
		
		public EditContextEventType type()
		{
			return m_type;
		}
		
		public RvEditContextEvent(@NotNull RvEditContextManager editContextMgr, @NotNull EditContextEventType type)
		{
			this.m_type = type;
		}
		
	}
	
	// ============================================================================================
	// FIELDS
	
	private boolean m_createModeIsOn = false;
	/**
	 * Set and reset through the setters and clear(). Nothing else in this class reads it.
	 */
	private boolean m_autodetectModeIsOn = false;
	/**
	 * isAnActionOn reads this flag: with a DEFAULT action type, a non-point-like element with no
	 * sub-element selected is editable only while this flag is on.
	 */
	private boolean m_constraintModeIsOn = false;
	
	// template used when creation mode is on
	private RvDEItem m_templateItem = null;
	// specific data for current mode container. Can contain anything !
	private Object m_userData = null;
	
	// structure modifications pending during the modification action
	private RvConfigurationManager m_structureModificationManager = new RvConfigurationManager();
	
	/**
	 * The three axis flags are read by getSuperConstraintOnAxis, getConstrainedCoordinates and
	 * getConstrainedCoordinates_Rectangle. When m_bUseMagnetism is on, the constraint computations
	 * ignore all three.
	 */
	private boolean m_superConstraintOnAxisX_Motor = false;
	private boolean m_superConstraintOnAxisY_Motor = false;
	private boolean m_superConstraintOnAxisZ_Motor = false;
	/**
	 * Takes priority over the axis super-constraints: the constraint methods treat every axis flag
	 * as false while this is true.
	 */
	private boolean m_bUseMagnetism = false;
	
	/**
	 * Only stored and returned here. No computation in this class reads it.
	 */
	private Point3d m_ptLastEye = null;
	
	/** Last params of the mouse action. */
	private RvPanelMouseEvent mouseEvent = null;
	
	public Point3d getLastEye()
	{
		return m_ptLastEye;
	}
	
	public void setLastEye(Point3d ptLastEye)
	{
		this.m_ptLastEye = ptLastEye;
	}
	
	/** The last mouse action. */
	public void setMouseEvent(@NotNull RvPanelMouseEvent event)
	{
		this.mouseEvent = event;
	}
	
	public RvPanelMouseEvent getMouseEvent()
	{
		return mouseEvent;
	}
	
	/** The mouse position at the time of the last click. */
	public int mousePressedX = 0, mousePressedY = 0;
	
	/** Is set depending on the mouse hits. */
	public boolean mouseIsPressed = false, mouseIsDragged = false, mouseIsMoved = false, camembertIsDragged = false;
	
	/** Set when the current mouse action has already been processed. */
	public boolean bMouseActionAlreadyProcessed = false;
	// .....................................................
	
	private boolean m_bLevitateMode = false;
	
	/**
	 * Tracks whether the multiproject warning is meant to be shown. setMultiproject uses a change
	 * in this value to decide when to take the old annotation off the cursor.
	 */
	private boolean m_isMultiproject = false;
	/**
	 * The cursor annotation this manager installed. It is kept so the same object can later be
	 * removed from, or compared with, the application's current annotation.
	 */
	private RvCursorAnnotation m_ann;
	
	/**
	 * A copy-on-write list iterates over a snapshot. A listener can therefore add or remove
	 * listeners from inside onEvent without breaking the loop in fireEvent, and the change takes
	 * effect from the next event.
	 */
	private List<RvEditContextListener> m_listeners = new CopyOnWriteArrayList<>();
	
	public void addListener(RvEditContextListener listener)
	{
		// The contains check (by equals) keeps each listener registered at most once, so it is
		// notified once per event.
		if (!m_listeners.contains(listener))
		{
			m_listeners.add(listener);
		}
	}
	
	public void removeListener(RvEditContextListener listener)
	{
		// Removing a listener that was never added is a no-op.
		if (!m_listeners.contains(listener))
			return;
		m_listeners.remove(listener);
	}
	
	/**
	 * Fire an event of a specific given type.
	 */
	public void fireEvent(@NotNull EditContextEventType typeEvent)
	{
		// A single event object is built and handed to every listener, in registration order.
		RvEditContextEvent event = new RvEditContextEvent(this, typeEvent);
		for (RvEditContextListener listener : m_listeners)
		{
			listener.onEvent(event);
		}
	}
	
	public boolean isMultiproject()
	{
		return m_isMultiproject;
	}
	
	public void setMultiproject(boolean isMultiproject, IRvProject panelProject, IRvProject itemProject)
	{
		// Only a change of the flag removes the previous annotation. Calling again with the same
		// value keeps whatever annotation is installed.
		if (m_isMultiproject != isMultiproject)
		{
			RvAppState.getCurrent().removeCursorAnnotation(m_ann);
		}
		this.m_isMultiproject = isMultiproject;
		// A new annotation is built when the mode is on and either none exists yet or the
		// application now shows a different one. If the installed annotation is still current, it
		// is reused as is, and its text keeps the project names from when it was built.
		if (m_isMultiproject && (m_ann == null || RvAppState.getCurrent().getCursorAnnotation() != m_ann))
		{
			// The project arguments are dereferenced only on this path. This is why clear() can
			// pass null for both projects while switching the mode off.
			String string = RvTranslation.getString("RvEdition.ttc.multiProject", itemProject.getName(), panelProject.getName());
			RvCursorAnnotation.Text text = new RvCursorAnnotation.Text(string, 100, 15);
			text.setShadowColor(Color.red.darker());
			m_ann = text;
			RvAppState.getCurrent().annotateCursor(m_ann);
		}
	}
	
	// ============================================================================================
	// MANIPULATION
	
	public boolean isSomeManipulatorActive()
	{
		// Switching on a null enum would throw a NullPointerException, so a null action type
		// counts as no manipulator.
		if (actionType == null)
			return false;
		
		// Only TRANSLATE and ROTATE count as an active manipulator. Every other action type,
		// DEFAULT included, returns false.
		switch (actionType)
		{
			case TRANSLATE:
			case ROTATE:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isMagnetismUsed()
	{
		return m_bUseMagnetism;
	}
	
	public void setUseMagnetism(boolean val)
	{
		this.m_bUseMagnetism = val;
	}
	
	/**
	 * Is there an edition action, currently launched (or invoked) within a panel ? <br/>
	 * This includes all kinds of action such as creation or modification. <br/>
	 * It is dedicated to the mouse, not necessarily to the keyboard.
	 *
	 * @return yes, or no
	 */
	public boolean isCreationOrModificationActionOn(@NotNull RvPanel inThisPanel)
	{
		// The method returns true in two cases: creation mode is on, or a selected element is
		// being dragged and isAnActionOn accepts it. isAnActionOn is skipped entirely when there
		// is no selection or no drag.
		boolean bIsSelectedElementEdited = false;
		RvDEElement selectedElement = concernedDENode();
		
		if (selectedElement != null && mouseIsDragged)
			bIsSelectedElementEdited = isAnActionOn(selectedElement, inThisPanel);
		
		if (!createModeIsOn() && !bIsSelectedElementEdited)
			return false;
		
		return true;
	}
	
	/**
	 * Is there an edition action launched (or invoked) that concerns the given {@link RvDEElement element}?
	 * <br/><br/>
	 * param concernedItem : the element that will possibly be edited - can be null, e.g. when no selection is on...
	 * param inThisPanel : the given parameters belongs to this panel...
	 * return yes, or no
	 */
	public boolean isAnActionOn(RvDEElement concernedItem, @NotNull RvPanel inThisPanel)
	{
		// unique condition to edit
		RvPanelStateManager stateMgr = inThisPanel.getStateManager();
		// These are preconditions that fail fast. They reject a missing element, a panel without a
		// state manager, and a panel that forbids item edition.
		if (concernedItem == null || stateMgr == null || !stateMgr.allowItemEdition)
			return false;
		
		if (!inThisPanel.isCurrentlyDisplayed(concernedItem))
			return false;
		
		// The press has to have started on the selected item. A drag that began elsewhere never
		// edits the selection.
		if (!stateMgr.mouseWasOnSelectedItemWhenMouseWasPressed)
			return false;
		
		// Only a pure left-button action qualifies. For example, left plus right pressed together
		// is rejected, as is a null mouse event.
		boolean bLeftClickActionOnly =
		(mouseEvent != null && mouseEvent.isLMBInvolved() && !mouseEvent.isMMBInvolved() && !mouseEvent.isRMBInvolved());
		
		if (!bLeftClickActionOnly)
			return false;
		
		// vérification que l'objet soit manipulable
		boolean bCurrentItemEditable = false;
		//@formatter:off
		if (RvEditMode.isActionOfTypeMatrixTransform(getSafeActionType())) bCurrentItemEditable = concernedItem.isTransformable();
		else bCurrentItemEditable = concernedItem.isCurrentlyEditable(inThisPanel, true, true);
		//@formatter:on
		if (!(bCurrentItemEditable))
			return false;
		
		// Past the gates, a point-like item always gets true: a DEFAULT action returns here, and
		// any other action returns at the non-DEFAULT test below. For other elements, a selected
		// sub-element is enough.
		if (concernedItem instanceof RvDEItem && ((RvDEItem) concernedItem).isPointLike())
		{
			if (getSafeActionType().equals(ActionType.DEFAULT))
			{
				return true;
			}
		}
		else
		{
			if (concernedItem.isSomeElementSelected())
				return true;
		}
		
		// Otherwise the outcome depends on the action type. A non-DEFAULT action is accepted. A
		// DEFAULT action is accepted only while constraint mode is on. Example: a non-point-like
		// element, nothing selected inside it, DEFAULT action, constraint mode off gives false.
		if (!getSafeActionType().equals(ActionType.DEFAULT))
		{
			return true;
		}
		else
		{
			if (constraintModeIsOn())
				return true;
		}
		
		return false;
	}
	
	public boolean isLevitateModeOn()
	{
		return m_bLevitateMode;
	}
	
	public void setLevitateMode(boolean bVal)
	{
		this.m_bLevitateMode = bVal;
	}
	
	// ============================================================================================
	// GET / SET MISC METHODS

	/**
	 * Return if creation mode is on.
	 * @see RvEditMode
	 */
	public boolean createModeIsOn()
	{
		return m_createModeIsOn;
	}
	
	public boolean autodetectModeIsOn()
	{
		return m_autodetectModeIsOn;
	}
	
	public boolean constraintModeIsOn()
	{
		return m_constraintModeIsOn;
	}
	
	public boolean superConstraintOnAxisX_Motor()
	{
		return m_superConstraintOnAxisX_Motor;
	}
	
	public boolean superConstraintOnAxisY_Motor()
	{
		return m_superConstraintOnAxisY_Motor;
	}
	
	public boolean superConstraintOnAxisZ_Motor()
	{
		return m_superConstraintOnAxisZ_Motor;
	}
	
	public void setCreateModeIsOn(boolean val)
	{
		this.m_createModeIsOn = val;
	}
	
	public void setAutodetectModeIsOn(boolean val)
	{
		this.m_autodetectModeIsOn = val;
	}
	
	public void setConstraintModeIsOn(boolean val)
	{
		this.m_constraintModeIsOn = val;
	}
	
	/** Providing a packed result from the three axis methods above (all three set means none). */
	public boolean[] getSuperConstraintOnAxis()
	{
		// A fresh array is returned on each call, indexed 0 = X, 1 = Y, 2 = Z, so callers may
		// modify it.
		boolean[] imposedPlaneAxis = new boolean[3];
		imposedPlaneAxis[0] = superConstraintOnAxisX_Motor();
		imposedPlaneAxis[1] = superConstraintOnAxisY_Motor();
		imposedPlaneAxis[2] = superConstraintOnAxisZ_Motor();
		
		// All three flags set is reported as no constraint. Two flags stay as they are: X and Y on
		// gives [true, true, false]. The static getConstrainedCoordinates reads the flags
		// separately and treats all three on as the XY plane.
		if (imposedPlaneAxis[0] && imposedPlaneAxis[1] && imposedPlaneAxis[2])
		{
			imposedPlaneAxis[0] = false;
			imposedPlaneAxis[1] = false;
			imposedPlaneAxis[2] = false;
		}
		return imposedPlaneAxis;
	}
	
	public void setSuperConstraintOnAxisX_Motor(boolean val)
	{
		// Each axis setter notifies listeners even when the new value equals the old one.
		this.m_superConstraintOnAxisX_Motor = val;
		fireEvent(EditContextEventType.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}
	
	public void setSuperConstraintOnAxisY_Motor(boolean val)
	{
		this.m_superConstraintOnAxisY_Motor = val;
		fireEvent(EditContextEventType.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}
	
	public void setSuperConstraintOnAxisZ_Motor(boolean val)
	{
		this.m_superConstraintOnAxisZ_Motor = val;
		fireEvent(EditContextEventType.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}
	
	public RvDEItem getTemplateItem()
	{
		return m_templateItem;
	}
	
	/** To be set in combination with setCreateModeIsOn(true) */
	public void setTemplateItem(RvDEItem item)
	{
		// The template item is only stored here. clear() resets it together with the creation
		// flag.
		this.m_templateItem = item;
	}
	
	/** Specific data of the current mode. */
	public Object getUserData()
	{
		return m_userData;
	}
	
	/**
	 * To be set in combination with setCreateModeIsOn(true).
	 */
	public void setUserData(Object userData)
	{
		this.m_userData = userData;
	}
	
	public RvConfigurationManager getStructureModificationManager()
	{
		// Returns the live manager rather than a copy. clear() empties it with
		// removeAllConfigurationItems.
		return m_structureModificationManager;
	}
	
	/** just a renaming of {@link RvSelectionManager#getSelectedElement()} which <b>delivers the same result</b> */
	public RvDEElement concernedDENode()
	{
		// Reads the selection each time instead of caching it. Callers in this class check the
		// result for null before using it.
		return RvSelectionManager.getSelectedElement();
	}
	
	/**
	 * Type d'action associée avec 100% de sécurité non nulle.
	 *
	 * @see RvEditContextManager#getCurrent()
	 */
	public ActionType getSafeActionType()
	{
		// Returns DEFAULT whenever the public actionType field holds null. This keeps the equals
		// calls in isAnActionOn free of null checks.
		return RvUtil.defaultIfNull(this, m -> m.actionType, ActionType.DEFAULT);
	}
	
	// ============================================================================================
	// CURRENT INSTANCE
	
	public RvEditMode.ActionType actionType = ActionType.DEFAULT;
	
	/**
	 * Shared by all instances and by the static drawing methods. SHOW_AXIS_* keys map to a single
	 * Point3f pivot, and SHOW_PLANE_* keys map to a Point3f[2] holding the pivot and the
	 * constrained point. addMagnetSupportShapes casts each value according to its key, so writers
	 * must keep this pairing.
	 */
	public static final RvConfigurationManager displayManager = new RvConfigurationManager();
	
	/**
	 * Created on the first getCurrent call and returned on every later call.
	 */
	private static RvEditContextManager s_current;
	
	/**
	 * These strings are keys into displayManager. addMagnetSupportShapes switches on the same
	 * constants to decide what to draw.
	 */
	public static final String SHOW_AXIS_X = "SHOW AXIS X";
	public static final String SHOW_AXIS_Y = "SHOW AXIS Y";
	public static final String SHOW_AXIS_Z = "SHOW AXIS Z";
	public static final String SHOW_PLANE_XY = "SHOW PLANE XY";
	public static final String SHOW_PLANE_XZ = "SHOW PLANE XZ";
	public static final String SHOW_PLANE_YZ = "SHOW PLANE YZ";
	
	@NotNull
	public static RvEditContextManager getCurrent()
	{
		// Lazy creation means getCurrent never returns null.
		if (s_current == null)
		{
			s_current = new RvEditContextManager();
		}
		
		return s_current;
	}
	
	public static RvEditMode.ActionType getCurrentActionType()
	{
		// Reads the raw public field, which can be null, unlike getSafeActionType.
		return RvEditContextManager.getCurrent().actionType;
	}
	
	// ============================================================================================
	// CONSTRUCTORS and INIT
	
	public RvEditContextManager()
	{
		// The constructor only logs. All fields start from their declared initial values.
		Rvlog.logger.debug("setting item : null");
	}
	
	/**
	 * Clear the object to the initial state.
	 */
	public void clear()
	{
		// Resets the creation and autodetect flags, constraint mode, template, user data, pending
		// structure modifications and the multiproject warning. Axis flags, magnetism, levitate
		// mode, mouse fields, actionType and listeners are left as they are.
		m_createModeIsOn = false;
		m_autodetectModeIsOn = false;
		m_constraintModeIsOn = false;
		m_templateItem = null;
		m_userData = null;
		m_structureModificationManager.removeAllConfigurationItems();
		setMultiproject(false, null, null);
	}
	
	// ============================================================================================
	// PREVIEWS
	
	public void addMagnetSupportShapes_RvLineEigenVertexManagerModification(RvLineEigenVertexManager vertexManagers, int selectedCalculatedVertexInd, boolean bCloseLine,
	Group satelliteBG, Color basisColor, RvCanvas3D canvas)
	{
		// Works on a copy of the calculated vertices, so reading them cannot alter the vertex
		// manager.
		List<Point3f> calculatedVertices = vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		// An index outside the vertex list draws nothing.
		if (selectedCalculatedVertexInd >= 0 && selectedCalculatedVertexInd < calculatedVertices.size())
		{
			// Closed lines get no guide, and on open lines only the first or last vertex does,
			// since only those ends can be extended.
			if (!bCloseLine)
			{
				if ((selectedCalculatedVertexInd == 0) || (selectedCalculatedVertexInd == calculatedVertices.size() - 1))
				{
					Point3f C_rel = calculatedVertices.get(selectedCalculatedVertexInd);
					// Index 0 uses segment 0, and the last vertex uses segment size − 2. Example:
					// 5 vertices with index 4 selected gives axis index 3. With a single vertex,
					// max keeps the index at 0.
					int axisInd = selectedCalculatedVertexInd == 0 ? selectedCalculatedVertexInd : Math.max(0, calculatedVertices.size() - 2);
					Vector3f axis_rel = vertexManagers.getCopyAxis("CALCULATED VERTEX", axisInd, null);
					
					// Cf. méthode addMagnetSupportShapes ci-après
					addInfiniteLine(satelliteBG, C_rel, axis_rel, RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", canvas, "");
				}
			}
		}
	}
	
	/**
	 * Draws the guide lines and planes recorded in displayManager into bg. Several of the
	 * selection parameters are only forwarded as behaviorType or ignored.
	 */
	public static void addMagnetSupportShapes(Group bg, RvCanvas3D canvas,
	// compte tenu de l'utilisation de la méthode ci-dessous par le Rendu, certains paramètres de sélection ne sont pas utilisés
	boolean isSelected, boolean isHovered, String behaviorType, Color basisColor, Mat4f matFromDataToInnerShape, IRvProject refProject)
	{
		// Nothing was recorded, so nothing is drawn and the current system is not queried.
		if (displayManager == null || displayManager.nbConfigurationItems() == 0)
			return;
		
		// Axis directions come from the current Cartesian system for refProject, expressed in data
		// coordinates.
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);
		
		Vector3f currAxisX = currCartesian.axisX();
		Vector3f currAxisY = currCartesian.axisY();
		Vector3f currAxisZ = currCartesian.axisZ();
		
		// The axes are copied before the matrix is applied. This leaves the vectors returned by
		// the Cartesian system unchanged.
		if (matFromDataToInnerShape != null)
		{
			currAxisX = new Vector3f(currAxisX);
			matFromDataToInnerShape.transform(currAxisX);
			currAxisY = new Vector3f(currAxisY);
			matFromDataToInnerShape.transform(currAxisY);
			currAxisZ = new Vector3f(currAxisZ);
			matFromDataToInnerShape.transform(currAxisZ);
		}
		
		for (int i = 0; i < displayManager.nbConfigurationItems(); i++)
		{
			// Every key is assumed to be a String. The switch then picks the value type that
			// matches the key.
			String key = (String) displayManager.configurationItemKey(i);
			
			Point3f pivot;
			
			switch (key)
			{
				case SHOW_AXIS_X:
				case SHOW_AXIS_Y:
				case SHOW_AXIS_Z:
					// For an axis key the stored value is the pivot the guide line passes through.
					pivot = (Point3f) displayManager.getConfigurationItem(key);
					if (pivot != null)
					{
						String drawStyle = SHOW_AXIS_X.equals(key) ? "AXISX" : SHOW_AXIS_Y.equals(key) ? "AXISY" : "AXISZ";
						Vector3f axis = SHOW_AXIS_X.equals(key) ? currAxisX : SHOW_AXIS_Y.equals(key) ? currAxisY : currAxisZ;
						
						Point3f P = pivot;
						// The pivot is transformed on a copy, so the point stored in
						// displayManager stays in data coordinates for later calls.
						if (matFromDataToInnerShape != null)
						{
							P = new Point3f(pivot);
							matFromDataToInnerShape.transform(P);
						}
						addInfiniteLine(bg, P, axis, basisColor, drawStyle, canvas, behaviorType);
					}
					break;
				case SHOW_PLANE_XY:
				case SHOW_PLANE_XZ:
				case SHOW_PLANE_YZ:
					// For a plane key, index 0 is the pivot and index 1 is the constrained point
					// that spans the plane rectangle with it.
					Point3f[] pivots = (Point3f[]) displayManager.getConfigurationItem(key);
					if (pivots != null)
					{
						// Axis pairs: XY uses X then Y, XZ uses X then Z, and YZ uses Y then Z.
						// The draw styles follow the same pairing.
						String drawStyleAxis1 = SHOW_PLANE_XZ.equals(key) ? "AXISX" : SHOW_PLANE_XY.equals(key) ? "AXISX" : "AXISY";
						String drawStyleAxis2 = SHOW_PLANE_XZ.equals(key) ? "AXISZ" : SHOW_PLANE_XY.equals(key) ? "AXISY" : "AXISZ";
						Vector3f axis1 = SHOW_PLANE_XZ.equals(key) ? currAxisX : SHOW_PLANE_XY.equals(key) ? currAxisX : currAxisY;
						Vector3f axis2 = SHOW_PLANE_XZ.equals(key) ? currAxisZ : SHOW_PLANE_XY.equals(key) ? currAxisY : currAxisZ;
						
						Point3f P1 = pivots[0];
						Point3f P2 = pivots[1];
						if (matFromDataToInnerShape != null)
						{
							P1 = new Point3f(pivots[0]);
							matFromDataToInnerShape.transform(P1);
							P2 = new Point3f(pivots[1]);
							matFromDataToInnerShape.transform(P2);
						}
						
						addInfinitePlane(bg, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, axis1.x, axis1.y, axis1.z, axis2.x, axis2.y, axis2.z, basisColor, drawStyleAxis1, drawStyleAxis2, canvas, behaviorType);
					}
					break;
				default:
					break;
			}
		}
		
	}
	
	/**
	 * Each addInfiniteLine overload unpacks a float or double pivot and axis and hands the numbers
	 * to the double version. A null pivot or axis draws nothing.
	 */
	public static void addInfiniteLine(Group bg, Point3d pivot, Vector3d axis, Color basisColor,
	String paramDrawStyle, RvAppState.FrameType drawingType, RvCanvas3D canvas, String behaviorType)
	{
		if (pivot == null || axis == null)
			return;
		
		addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, behaviorType);
	}
	
	public static void addInfiniteLine(Group bg, Point3f pivot, Vector3f axis, Color basisColor,
	String paramDrawStyle, RvCanvas3D canvas, String behaviorType)
	{
		if (pivot == null || axis == null)
			return;
		
		addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, behaviorType);
	}
	
	public static void addInfiniteLine(Group bg, Point3d pivot, Vector3f axis, Color basisColor,
	String paramDrawStyle, RvCanvas3D canvas, String behaviorType)
	{
		if (pivot == null || axis == null)
			return;
		
		addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, behaviorType);
	}
	
	public static void addInfiniteLine(Group bg, Point3f pivot, Vector3d axis, Color basisColor,
	String paramDrawStyle, RvCanvas3D canvas, String behaviorType)
	{
		if (pivot == null || axis == null)
			return;
		
		addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, behaviorType);
	}
	
	public static void addInfiniteLine(Group bg, double pivotX, double pivotY, double pivotZ, double axisX, double axisY, double axisZ, Color basisColor,
	String paramDrawStyle, RvCanvas3D canvas, String behaviorType)
	{
		// The line runs from pivot − 1000·axis to pivot + 1000·axis, so its length is 2000 times
		// the axis length. Example: pivot (1,2,3) with axis (0,0,1) gives a segment from
		// (1,2,−997) to (1,2,1003).
		double infinity = 1000;
		double P1x = pivotX - infinity * axisX;
		double P1y = pivotY - infinity * axisY;
		double P1z = pivotZ - infinity * axisZ;
		double P2x = pivotX + infinity * axisX;
		double P2y = pivotY + infinity * axisY;
		double P2z = pivotZ + infinity * axisZ;
		// line
		RvDEItemHelper.createLineAsLineArray(bg, P1x, P1y, P1z, P2x, P2y, P2z, basisColor, paramDrawStyle, false, 0, false, canvas, false, false, false, behaviorType);
	}
	
	/**
	 * Draws both axes through the pivot, then projects calculatedPoint onto each axis by dot
	 * product. The axes are not normalised here, so the projections are exact only for unit axes.
	 * Example: pivot at the origin, axes X and Y, point (3,4,0) gives projections (3,0,0) and
	 * (0,4,0), which yields a 3 by 4 rectangle.
	 */
	public static void addInfinitePlane(Group bg, Point3f pivot, Point3f calculatedPoint, Vector3f axis1, Vector3f axis2, Color basisColor,
	String paramDrawStyleAxis1, String paramDrawStyleAxis2, RvCanvas3D canvas, String behaviorType)
	{
		if (pivot == null || calculatedPoint == null || axis1 == null || axis2 == null)
			return;
		
		addInfiniteLine(bg, pivot, axis1, basisColor, paramDrawStyleAxis1, canvas, behaviorType);
		addInfiniteLine(bg, pivot, axis2, basisColor, paramDrawStyleAxis2, canvas, behaviorType);
		// les projections continues
		// PROJECTION SUR AXIS 1
		Vector3f V = RvUtilGeom.vecteur(pivot, calculatedPoint);
		float scal1 = (float) RvUtilGeom.produitScalaire(V, axis1);
		float scal2 = (float) RvUtilGeom.produitScalaire(V, axis2);
		Point3f Pproj1 = new Point3f(pivot.x + scal1 * axis1.x, pivot.y + scal1 * axis1.y, pivot.z + scal1 * axis1.z);
		// PROJECTION SUR AXIS 2
		Point3f Pproj2 = new Point3f(pivot.x + scal2 * axis2.x, pivot.y + scal2 * axis2.y, pivot.z + scal2 * axis2.z);
		// Two offset lines join the point to its two projections, marking its coordinates within
		// the plane.
		RvDEItemHelper.createLineAsLineArray(bg, calculatedPoint.x, calculatedPoint.y, calculatedPoint.z, Pproj1.x, Pproj1.y, Pproj1.z, basisColor, "OFFSET", false, 0, false, canvas, false, false, false, behaviorType);
		RvDEItemHelper.createLineAsLineArray(bg, calculatedPoint.x, calculatedPoint.y, calculatedPoint.z, Pproj2.x, Pproj2.y, Pproj2.z, basisColor, "OFFSET", false, 0, false, canvas, false, false, false, behaviorType);
		// plane
		ArrayList<Point3f> poly = new ArrayList<>();
		// The quad is built in the order pivot, projection 1, point, projection 2, so its vertices
		// follow the rectangle's outline rather than crossing it.
		poly.add(new Point3f(pivot));
		poly.add(Pproj1);
		poly.add(calculatedPoint);
		poly.add(Pproj2);
		RvDEItemHelper.createSurface(bg, poly, basisColor, "SURFACE", false, true, canvas, false, false, false, behaviorType);
	}
	
	/**
	 * Unlike the float version, this one normalises both axes before projecting, so axes of any
	 * non-zero length give the same rectangle. A zero-length axis divides by zero and produces NaN
	 * coordinates. The two guide lines still use the raw axes, so their length scales with the
	 * axis length.
	 */
	public static void addInfinitePlane(Group bg, double pivotX, double pivotY, double pivotZ, double x, double y, double z, double ux, double uy, double uz, double vx, double vy, double vz, Color basisColor,
	String paramDrawStyleAxis1, String paramDrawStyleAxis2, RvCanvas3D canvas, String behaviorType)
	{
		addInfiniteLine(bg, pivotX, pivotY, pivotZ, ux, uy, uz, basisColor, paramDrawStyleAxis1, canvas, behaviorType);
		addInfiniteLine(bg, pivotX, pivotY, pivotZ, vx, vy, vz, basisColor, paramDrawStyleAxis2, canvas, behaviorType);
		// les projections continues
		// PROJECTION SUR AXIS 1
		double normU = Math.sqrt(ux * ux + uy * uy + uz * uz);
		double normV = Math.sqrt(vx * vx + vy * vy + vz * vz);
		double ux_normalized = ux / normU;
		double uy_normalized = uy / normU;
		double uz_normalized = uz / normU;
		double vx_normalized = vx / normV;
		double vy_normalized = vy / normV;
		double vz_normalized = vz / normV;
		// Example: pivot at the origin, u = (2,0,0) normalised to (1,0,0), point (5,1,0) gives
		// scal1 = 5, so the first projection is (5,0,0). A point behind the pivot gives a negative
		// value.
		double scal1 =
		RvUtilGeom.produitScalaire(x - pivotX, y - pivotY, z - pivotZ, ux_normalized, uy_normalized, uz_normalized); // postive on one side, negative on the other
		double scal2 =
		RvUtilGeom.produitScalaire(x - pivotX, y - pivotY, z - pivotZ, vx_normalized, vy_normalized, vz_normalized); // postive on one side, negative on the other
		double Pproj1X = pivotX + scal1 * ux_normalized;
		double Pproj1Y = pivotY + scal1 * uy_normalized;
		double Pproj1Z = pivotZ + scal1 * uz_normalized;
		// PROJECTION SUR AXIS 2
		double Pproj2X = pivotX + scal2 * vx_normalized;
		double Pproj2Y = pivotY + scal2 * vy_normalized;
		double Pproj2Z = pivotZ + scal2 * vz_normalized;
		// Stylisation of the calculated line
		RvDEItemHelper.createLineAsLineArray(bg, x, y, z, Pproj1X, Pproj1Y, Pproj1Z, basisColor, "OFFSET", false, 0, false, canvas, false, false, false, behaviorType);
		RvDEItemHelper.createLineAsLineArray(bg, x, y, z, Pproj2X, Pproj2Y, Pproj2Z, basisColor, "OFFSET", false, 0, false, canvas, false, false, false, behaviorType);
		// Stylisation of the Plan
		ArrayList<Point3f> poly = new ArrayList<>();
		poly.add(new Point3f((float) pivotX, (float) pivotY, (float) pivotZ));
		poly.add(new Point3f((float) Pproj1X, (float) Pproj1Y, (float) Pproj1Z));
		poly.add(new Point3f((float) x, (float) y, (float) z));
		poly.add(new Point3f((float) Pproj2X, (float) Pproj2Y, (float) Pproj2Z));
		RvDEItemHelper.createSurface(bg, poly, basisColor, "SURFACE", false, false, canvas, false, false, false, behaviorType);
	}
	
	/**
	 * Based upon the first two points of the rectangle,
	 * the function calculates the third point and the fourth one according to the constraint parameters.
	 */
	public Point3d[] getConstrainedCoordinates_Rectangle(Point3f P1, Point3f P2,
	// event params
	Point3d clickedPoint, Vector3d clickedDirection, Point3d eye, IRvProject refProject, boolean isOrthographic, Point3d mousePoint)
	{
		// segment runs from P1 to P2, and u is its unit direction. When P1 equals P2, u falls back
		// to the X axis so later projections still have a direction.
		Vector3d segment = new Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
		Vector3d u = new Vector3d(segment);
		if (segment.lengthSquared() != 0)
			u.normalize();
		// segment nul : axe X par défaut
		else
			u = new Vector3d(1, 0, 0);
		
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);
		Vector3f currAxisX = currCartesian.axisX();
		Vector3f currAxisY = currCartesian.axisY();
		Vector3f currAxisZ = currCartesian.axisZ();
		// résultat du calcul
		Point3d calculatedP3 = null;
		Point3d calculatedP4 = null;
		// With a clicked point, P4 is the click projected onto the plane through P1 with normal u,
		// which makes P1P4 perpendicular to P1P2. An optional axis constraint then adjusts P4, and
		// P3 is P4 shifted by the segment, closing the rectangle P1, P2, P3, P4.
		if (clickedPoint != null)
		{
			calculatedP4 = RvUtilGeom.projectionSurPlan(clickedPoint, P1, u, false);
			// p1 fait office de "previousCalculatedVertex" vu par la gestion des super-contraintes ci-après
			Point3f previousCalculatedVertex = P1;
			// The axis constraints are applied only when vecteurUnitaire gives a direction from P1
			// to P4. Otherwise P4 stays the plain projection.
			Vector3d dir = RvUtilGeom.vecteurUnitaire(previousCalculatedVertex, calculatedP4);
			if (dir != null)
			{
				// la "présence" de l'aimant a priorité sur toute autre super-contrainte !
				boolean bUseMagnetism = isMagnetismUsed();
				// Magnetism turns off all three axes. Otherwise only the first active axis is
				// used, checked in the order X, Y, Z. Two active axes do not form a plane here,
				// unlike in the static getConstrainedCoordinates.
				boolean bConstraintAxisX = bUseMagnetism ? false : superConstraintOnAxisX_Motor();
				boolean bConstraintAxisY = bUseMagnetism ? false : superConstraintOnAxisY_Motor();
				boolean bConstraintAxisZ = bUseMagnetism ? false : superConstraintOnAxisZ_Motor();
				
				// gestion des intersections avec les axes si un axe est activé
				if (bConstraintAxisX)
				{
					calculatedP4 = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisX, previousCalculatedVertex, currAxisX);
					// This method adds guide records without first clearing displayManager, so any
					// keys already present remain alongside the new one.
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, new Point3f(previousCalculatedVertex));
				}
				else
				if (bConstraintAxisY)
				{
					calculatedP4 = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisY, previousCalculatedVertex, currAxisY);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, new Point3f(previousCalculatedVertex));
				}
				else
				if (bConstraintAxisZ)
				{
					calculatedP4 = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisZ, previousCalculatedVertex, currAxisZ);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, new Point3f(previousCalculatedVertex));
				}
			}
			// DIAGONALE ver P3
			calculatedP3 = new Point3d(calculatedP4.x + segment.x, calculatedP4.y + segment.y, calculatedP4.z + segment.z);
		}
		else
		{
			// au cas où le clickedPoint soit null...
			
			if (isOrthographic)
			{
				// on travaille sur une droite perpendiculaire à vecteur U peu importe le point
				Point3d pCursorInter = RvUtilGeom.intersectionDroitePlan(P2, clickedDirection, mousePoint, clickedDirection);
				// Orthographic case: the cursor point on the view plane through P2 is moved within
				// the plane through P2 that is perpendicular to the segment, which keeps the side
				// P2P3 at a right angle.
				calculatedP3 = RvUtilGeom.intersectionDroitePlan(P2, u, pCursorInter, u);
			}
			else
			{
				// Perspective case: P3 comes from the eye and the click direction, combined with
				// the plane through P2 that has normal u. P4 is then derived back from P3 using
				// the segment with a factor of −1.
				calculatedP3 = RvUtilGeom.intersectionDroitePlan(P2, u, eye, clickedDirection);
			}
			
			// DIAGONALE ver P3
			calculatedP4 = RvUtilGeom.additionne(calculatedP3, segment, -1);
		}
		
		// The result is ordered P3 first, then P4.
		Point3d[] P3andP4 = new Point3d[2];
		P3andP4[0] = calculatedP3;
		P3andP4[1] = calculatedP4;
		return P3andP4;
	}
	
	// return of type Point3d instead of Point3f
	@Deprecated
	public Point3d getConstrainedCoordinates(Point3f P, Point3f Pivot, IRvProject refProject)
	{
		// Forwards this instance's axis and magnetism flags, together with the current Cartesian
		// system for refProject, to the static version.
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);
		
		return getConstrainedCoordinates(P, Pivot, currCartesian, superConstraintOnAxisX_Motor(), superConstraintOnAxisY_Motor(), superConstraintOnAxisZ_Motor(), isMagnetismUsed());
	}
	
	// !!! SIDE-EFFECT sur le static référent.... !!! mais c'est voulu, pour le rendu...
	public static Point3d getConstrainedCoordinates(final Point3f P, final Point3f Pivot, RvCartesianSystem currCartesian, boolean superConstraintOnAxisX, boolean superConstraintOnAxisY, boolean superConstraintOnAxisZ, boolean bUseMagnetism)
	{
		// A plane constraint snaps to one of its two axes when the point lies within 0.1 data
		// units of that axis line through the pivot.
		double distanceThreshold = 0.1;
		Point3f calculatedP = P;
		
		// A null Cartesian system falls back to the unit axes from RvUtilGeom.
		Vector3f currAxisX = currCartesian != null ? currCartesian.axisX() : RvUtilGeom.axisXf();
		Vector3f currAxisY = currCartesian != null ? currCartesian.axisY() : RvUtilGeom.axisYf();
		Vector3f currAxisZ = currCartesian != null ? currCartesian.axisZ() : RvUtilGeom.axisZf();
		// vecteur p1p2
		Vector3d dir = RvUtilGeom.vecteurUnitaire(Pivot.x, Pivot.y, Pivot.z, P.x, P.y, P.z);
		// on ne contraint que si le vecteur p1p2 existe et si présence d'une contrainte
		displayManager.removeAllConfigurationItems();
		// If no direction exists from Pivot to P, the guide records stay empty and P is returned
		// unchanged.
		if (dir != null)
		{
			// la "présence" de l'aimant a priorité sur toute autre super-contrainte !
			boolean bConstraintAxisX = bUseMagnetism ? false : superConstraintOnAxisX;
			boolean bConstraintAxisY = bUseMagnetism ? false : superConstraintOnAxisY;
			boolean bConstraintAxisZ = bUseMagnetism ? false : superConstraintOnAxisZ;
			boolean bConstraintPlanXY = false;
			boolean bConstraintPlanXZ = false;
			boolean bConstraintPlanYZ = false;
			
			// deux axes contraints forment un plan contraint
			if (bConstraintAxisX && bConstraintAxisY)
			{
				bConstraintPlanXY = true;
				bConstraintAxisX = false;
				bConstraintAxisY = false;
				bConstraintAxisZ = false;
			}
			if (bConstraintAxisX && bConstraintAxisZ)
			{
				bConstraintPlanXZ = true;
				bConstraintAxisX = false;
				bConstraintAxisY = false;
				bConstraintAxisZ = false;
			}
			if (bConstraintAxisY && bConstraintAxisZ)
			{
				bConstraintPlanYZ = true;
				bConstraintAxisX = false;
				bConstraintAxisY = false;
				bConstraintAxisZ = false;
			}
			
			// These are the distances from P to the X, Y and Z lines through Pivot. They are
			// consulted only by the plane cases.
			double dX = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisX.x, currAxisX.y, currAxisX.z);
			double dY = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisY.x, currAxisY.y, currAxisY.z);
			double dZ = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisZ.x, currAxisZ.y, currAxisZ.z);
			
			// gestion des intersections avec les axes si un axe est activé
			if (bConstraintAxisX)
			{
				// A single-axis constraint moves P with respect to that axis through Pivot and
				// records SHOW_AXIS_* with Pivot as the guide pivot. If the intersection yields
				// null, calculatedP becomes null.
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
				calculatedP = inter != null ? new Point3f(inter) : null;
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
			}
			else if (bConstraintAxisY)
			{
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
				calculatedP = inter != null ? new Point3f(inter) : null;
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
			}
			else if (bConstraintAxisZ)
			{
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
				calculatedP = inter != null ? new Point3f(inter) : null;
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
			}
			else
			if (bConstraintPlanXY)
			{
				// The Y axis is tested before the X axis. Example: Pivot at the origin, P = (2,
				// 0.05, 0.02): dY is about 2.0 but dX is about 0.054, so P snaps to the X axis.
				// Were both distances under 0.1, Y would win.
				if (dY < distanceThreshold)
				{
					// dY est à 0, je recolle à l'axe Y
					// alors qu'on est sur le plan XY
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
				}
				else if (dX < distanceThreshold)
				{
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
				}
				else
				{
					// je reste bien dans le plan
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisZ, false);
					Point3f pivots[] = new Point3f[2];
					pivots[0] = Pivot;
					pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_XY, pivots);
				}
			}
			else
			if (bConstraintPlanXZ)
			{
				// In the XZ plane, X is tested before Z, and the fallback projects along the Y
				// normal.
				if (dX < distanceThreshold)
				{
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
				}
				else if (dZ < distanceThreshold)
				{
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
				}
				else
				{
					// je reste bien dans le plan XZ
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisY, false);
					Point3f pivots[] = new Point3f[2];
					pivots[0] = Pivot;
					pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_XZ, pivots);
				}
			}
			else
			if (bConstraintPlanYZ)
			{
				// In the YZ plane, Y is tested before Z, and the fallback projects along the X
				// normal.
				if (dY < distanceThreshold)
				{
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
				}
				else if (dZ < distanceThreshold)
				{
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
					calculatedP = inter != null ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
				}
				else
				{
					// je reste bien dans le plan YZ
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisX, false);
					Point3f pivots[] = new Point3f[2];
					pivots[0] = Pivot;
					pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_YZ, pivots);
				}
			}
		}
		// The result is always a new Point3d, even when P passed through unconstrained.
		Point3d calculatedPfinal = new Point3d(calculatedP);
		return calculatedPfinal;// on force un retour en Point3d !
	}
	
	// ============================================================================================
	// UTILITIES
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Reflection lists every declared field, but getValue only knows the names below. Any
		// other field is skipped. Each entry starts with a line break, so the text opens with a
		// newline, and entry order follows getDeclaredFields, which Java does not guarantee.
		Field[] fields = RvEditContextManager.class.getDeclaredFields();
		for (Field field : fields)
		{
			String value = getValue(field.getName());
			if (value == null)
				continue;
			
			builder.append("\n");
			builder.append(field.getName());
			builder.append(" : ");
			builder.append(value);
		}
		return builder.toString();
	}
	
	private String getValue(String nameField)
	{
		// Returning null means the field is not printed. A null reference inside a known field is
		// printed as the text "null".
		if (nameField == null)
			return null;
		switch (nameField)
		{
			case "m_createModeIsOn":
				return Boolean.toString(m_createModeIsOn);
			case "m_autodetectModeIsOn":
				return Boolean.toString(m_autodetectModeIsOn);
			case "m_constraintModeIsOn":
				return Boolean.toString(m_constraintModeIsOn);
			case "m_templateItem":
				return m_templateItem != null ? m_templateItem.toString() : "null";
			
			case "mouseEvent":
				return mouseEvent != null ? mouseEvent.toString() : "null";
			case "mousePressedX":
				return Integer.toString(mousePressedX);
			case "mousePressedY":
				return Integer.toString(mousePressedY);
			case "mouseIsPressed":
				return Boolean.toString(mouseIsPressed);
			case "mouseIsDragged":
				return Boolean.toString(mouseIsDragged);
			case "mouseIsMoved":
				return Boolean.toString(mouseIsMoved);
			case "camembertIsDragged":
				return Boolean.toString(camembertIsDragged);
			case "bMouseActionAlreadyProcessed":
				return Boolean.toString(bMouseActionAlreadyProcessed);
			
			default:
				return null;
		}
	}
}
