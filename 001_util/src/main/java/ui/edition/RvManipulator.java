/*
 * Builds and drives the on-screen handles used to translate or rotate a selected 3D element, with
 * concrete subclasses supplying the hover test and the mouse-to-matrix conversion. To display a
 * handle, getManipulatorBranchGroup takes the element's pick pivot, hookToItemAndCoordinateSystem
 * checks the element and sizes the handle from the canvas, and the edition system with that size
 * is stored in this instance before the handle shape is built. During interaction,
 * prepareManipulator records which handle part is under the mouse in the manager, and
 * applyManipulatorAction asks the current manipulator for a matrix and applies it to the element.
 * State is shared through the static inner-system flag, the RvManipulatorManager singleton and
 * RvAppState, and ensureActionInitialized is called before the manager's pivot or a transformation
 * is read.
 */
package ui.edition;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import io.project.IRvProject;

import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

//##################################################################################################################################################
//##################################################################################################################################################
//##################################################################################################################################################
public abstract class RvManipulator {
    //##############################################################################################################################################
    //##############################################################################################################################################
    private static final String TRANSLATE = "TRANSLATE";
    //##############################################################################################################################################
    protected static final float LINE_SIZE = 3.0f;
    /**
     * One degree in radians; its cosine is about 0.99985, so two unit directions whose dot product
     * is at least that value lie within one degree of each other.
     */
    protected static final double ACCEPTABLE_ANGULAR_DEVIATION = Math.PI / 180.0;
    protected static final double COS_ACCEPTABLE_ANGULAR_DEVIATION = Math.cos(ACCEPTABLE_ANGULAR_DEVIATION);

    //##############################################################################################################################################
    //##############################################################################################################################################
    private RvCartesianSystem pivotCartesian = new RvCartesianSystem();
    //
    private Map<RvCanvas3D, Float> m_mapSize = new HashMap<>();
    //
    protected boolean enableAxisX = true, enableAxisY = true, enableAxisZ = true;
    //
    protected static boolean bPreferInnerSystem;

    //##############################################################################################################################################
    //##############################################################################################################################################
    public static void setPreferInnerSystem(boolean val) {
	// The flag is static, so it switches every manipulator at once; getEditionCartesianSystem
	// reads it whenever an edition system is next built.
	bPreferInnerSystem = val;
	// Tells the current application state that manipulator settings changed.
	RvAppState.getCurrent().onManipulatorModified();
    }

    public static boolean preferInnerSystem() {
	return bPreferInnerSystem;
    }

    /**
     * Restores all three per-instance axis flags; the setters below change them one at a time.
     */
    public void enableAllAxis() {
	enableAxisX = true;
	enableAxisY = true;
	enableAxisZ = true;
    }

    //##############################################################################################################################################
    public void setEnabledAxisX(boolean val) {
	enableAxisX = val;
    }

    //##############################################################################################################################################
    public void setEnabledAxisY(boolean val) {
	enableAxisY = val;
    }

    //##############################################################################################################################################
    public void setEnabledAxisZ(boolean val) {
	enableAxisZ = val;
    }

    //##############################################################################################################################################
    //##############################################################################################################################################
    //##############################################################################################################################################
    public RvCartesianSystem getPivotCartesian() {
	// Returns the field itself, so changes made by a caller act on this manipulator's stored pivot
	// system.
	return pivotCartesian;
    }

    //##############################################################################################################################################
    public float getSize(RvCanvas3D canvas) {
	// Handle size is kept per canvas because each view has its own scale; a canvas never passed to
	// set gets the tiny geometry epsilon instead of a missing value.
	return m_mapSize.containsKey(canvas) ? m_mapSize.get(canvas) : (float) RvAlgoSettings.geometryEpsilon;

    }

    //##############################################################################################################################################
    public void set(RvCartesianSystem system, float axisLength, RvCanvas3D canvas) {
	// Only the latest pivot system is kept, shared by all canvases, while sizes stay per canvas; a
	// null canvas updates the pivot but records no size.
	pivotCartesian.set(system);
	if (canvas != null) {
	    m_mapSize.put(canvas, axisLength);
	}
    }

    //##############################################################################################################################################
    /**
     * Set the manipulator from the given pivot which is a point in the data
     * coordinate system
     */
    public RvCartesianSystem hookToItemAndCoordinateSystem(RvDEElement element, Point3 pivotInDataSystem, RvCanvas3D canvas, RvEditMode.ActionType actionType) {

	// Null from any of these guards means no handle is shown: no element, an unselected element,
	// or an action type the element refuses on this canvas.
	if (element == null) {
	    return null;
	}
	if (!element.isSelected()) {
	    return null;
	}
	if (!element.allowsActionType(actionType, canvas)) {
	    return null;
	}
	// Without the manager singleton there is nowhere to hold manipulation state, so nothing is
	// hooked.
	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    Rvlog.logger.debug(" There is no manipulator manager");
	    return null;
	}

	// Compute the size of the arrows
	double factor = 0.3;
	// The canvas measures pixels per meter at a point in the project's common system, so the
	// data-system pivot is converted first.
	Points.Point3d pivotInCommonSystem = element.getRelatedProject().data2Common(pivotInDataSystem.toPoint3d());

	// Gives a length in meters that covers 30% of the canvas's smaller side at the pivot's depth;
	// e.g. 800x600 pixels gives 0.3*600 = 180 px, and at 200 px per meter the handle is 0.9 m
	// long.
	double manipSize = calculateManipulatorSize(pivotInCommonSystem, canvas, factor);

	// The edition system has its origin at the pivot; it is stored together with the size so
	// getSize returns this value for the canvas later.
	RvCartesianSystem editionCartesianSystem = getEditionCartesianSystem(element, pivotInDataSystem, canvas);
	set(editionCartesianSystem, (float) manipSize, canvas);

	return editionCartesianSystem;
    }

    //##############################################################################################################################################
    /**
     * Return the edition system: the element's inner system when preferred,
     * otherwise the current system, with its origin moved to the pivot
     * 
     */
    public static RvCartesianSystem getEditionCartesianSystem(@NotNull RvDEElement element, Point3 pivotInDataSystem, RvCanvas3D canvas) {
	// Both branches yield axes expressed in the element's project data system, because the pivot
	// placed below is a data-system point.
	RvCartesianSystem editionCartesianSystem = null;

	// Get the affine transformation from the manip coordSys to the data coordSys
	if (!bPreferInnerSystem) {
	    // Default choice: the axes of the currently selected reference system, mapped into the
	    // project's data system.
	    editionCartesianSystem = RvSelectionManager.getCartesianFromCurrentSystemToData(element.getRelatedProject());
	} else {
	    // Inner-system choice: the element's own axes at unit scale, or the default system when
	    // the element has none.
	    RvCartesianSystem currCartesian = element.getUnitScaledInnerCartesianSystem();
	    editionCartesianSystem = new RvCartesianSystem((currCartesian != null) ? currCartesian : RvCartesianSystem.defaultCartesian);
	}

	// With a null pivot the chosen system keeps its own origin.
	if (pivotInDataSystem != null) {
	    editionCartesianSystem.setOrigin(pivotInDataSystem.toPoint3d());
	}
	return editionCartesianSystem;
    }

    // -------------------------------------------------------------------------

    // Compute the size of the arrows
    private double calculateManipulatorSize(Points.Point3d pivotInCommonSystem, RvCanvas3D canvas, double factor) {
	// The smaller of width and height is used so the handle fits both directions of a non-square
	// canvas.
	double width = canvas.getPixelWidth();
	double height = canvas.getPixelHeight();

	double sizeInPixels = factor * (width > height ? height : width);

	// Pixels per meter depend on the pivot's position, so the same pixel size maps to a different
	// metric length at another depth.
	double pixelPerMeters = canvas.getNbPixelsPerMeter(pivotInCommonSystem, null);

	final double manipSize = sizeInPixels / pixelPerMeters;
	return manipSize;
    }

    //##############################################################################################################################################
    public BranchGroup getManipulatorBranchGroup(RvDEElement element, RvCanvas3D canvas, RvEditMode.ActionType actionType, Object selectedPartKey) {

	// Entry point that needs only the element: it finds the pivot itself and hooks the manipulator
	// before building the shape; any failed step returns null.
	if (element == null) {
	    return null;
	}
	if (!element.allowsActionType(actionType, canvas)) {
	    return null;
	}

	// The element's preferred pick point becomes the pivot; an element without one gets no handle.
	Points.Point3f pivotInDataSystem = element.getBestPickPivot();
	if (pivotInDataSystem == null) {
	    return null;
	}
	// Besides computing the system, this checks that the element is selected and stores the handle
	// size used by getSize below.
	RvCartesianSystem editionCartesianSystem = hookToItemAndCoordinateSystem(element, pivotInDataSystem, canvas, actionType);
	if (editionCartesianSystem == null) {
	    return null;
	}

	return getManipulatorBranchGroup(element, editionCartesianSystem, canvas, actionType, selectedPartKey);
    }

    public BranchGroup getManipulatorBranchGroup(@NotNull RvDEElement element, @NotNull RvCartesianSystem editionCartesianSystem, RvCanvas3D canvas,
	    RvEditMode.ActionType actionType, final Object selectedPartKey) {

	if (!element.allowsActionType(actionType, canvas)) {
	    return null; // to avoid vector computation for nothing
	}
	// Indices 0, 1 and 2 ask the element about the X, Y and Z axes for this action on this canvas.
	boolean bAllowAxisX = element.allowsActionTypeManipulatorAxis(actionType, 0, canvas);
	boolean bAllowAxisY = element.allowsActionTypeManipulatorAxis(actionType, 1, canvas);
	boolean bAllowAxisZ = element.allowsActionTypeManipulatorAxis(actionType, 2, canvas);

	// When the element refuses every axis there is nothing to draw.
	if (!bAllowAxisX && !bAllowAxisY && !bAllowAxisZ) {
	    return null;
	}

	// ADD THE MANIPULATOR
	BranchGroup handle = null;
	switch (actionType) {

	case TRANSLATE:
	    // Cosine of 10 degrees, about 0.985: a much looser limit than the one-degree constants
	    // above.
	    double angularThresholdCos = Math.cos(RvUtilGeom.deg2rad(10.0));
	    // An axis nearly parallel to the viewing direction is seen almost end-on, so dragging
	    // along it moves almost nothing on screen; such axes are hidden for translation only.
	    Vectors.Vector3d towards = canvas.getTowards();
	    if (bAllowAxisX) {
		if (RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisX_double(), angularThresholdCos, true)) {
		    bAllowAxisX = false;
		}
	    }
	    if (bAllowAxisY) {
		if (RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisY_double(), angularThresholdCos, true)) {
		    bAllowAxisY = false;
		}
	    }
	    if (bAllowAxisZ) {
		if (RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisZ_double(), angularThresholdCos, true)) {
		    bAllowAxisZ = false;
		}
	    }

	    // getSize gives the length stored by the last hook for this canvas, or the epsilon
	    // fallback if this overload is called on a canvas that was never hooked.
	    handle = RvManipulatorTranslate.getShape(editionCartesianSystem, getSize(canvas), RvManipulatorManager.colAxisX, RvManipulatorManager.colAxisY,
		    RvManipulatorManager.colAxisZ, bAllowAxisX, bAllowAxisY, bAllowAxisZ, false, false, false, selectedPartKey, canvas);
	    // Stock dans le userdata le lien entre la manip et l objet
	    handle.setUserData(element);
	    break;
	// Rotation keeps every allowed axis, including ones aligned with the view, unlike translation
	// above.
	case ROTATE:
	    handle = RvManipulatorRotate.getShape(editionCartesianSystem, getSize(canvas), RvManipulatorManager.colAxisX, RvManipulatorManager.colAxisY,
		    RvManipulatorManager.colAxisZ, bAllowAxisX, bAllowAxisY, bAllowAxisZ, selectedPartKey, canvas);
	    // As for translation, the element is stored as user data on the handle so the scene node
	    // leads back to the edited element.
	    handle.setUserData(element);
	    break;
	// Any other action type builds no handle, so null is returned.
	default:
	    break;
	}

	return handle;
    }

    //#################################################################################################################################################
    //#################################################################################################################################################
    //#################################################################################################################################################

    public record ManipHoveredElement(String key, Vectors.Vector3f axis, Points.Point3d pivot, Points.Point3d center, double distanceToEye) {
    }

    //##############################################################################################################################################
    //##############################################################################################################################################
    public static void applyManipulatorAction(RvDEElement element, String stageKey, RvCanvas3D srcCanvas, int mousePosX, int mousePosY,
	    int mousePosPivotX, int mousePosPivotY) {
	// Each missing piece of global state ends the action silently, leaving the element unmoved.
	if (element == null) {
	    return;
	}

	RvAppState appState = RvAppState.getCurrent();
	if (appState == null) {
	    return;
	}

	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    return;
	}

	RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
	// The action type comes from the edit context, while the stage key below only decides whether
	// to continue at all.
	RvEditMode.ActionType actionType = editContextManager.actionType;

	// Pixel coordinates are widened to doubles for the transformation computation.
	Points.Point2d mousePivot = new Points.Point2d(mousePosPivotX, mousePosPivotY);

	Points.Point2d mouse = new Points.Point2d(mousePosX, mousePosY);

	boolean bAllowAxisX = element.allowsActionTypeManipulatorAxis(actionType, 0, srcCanvas);
	boolean bAllowAxisY = element.allowsActionTypeManipulatorAxis(actionType, 1, srcCanvas);
	boolean bAllowAxisZ = element.allowsActionTypeManipulatorAxis(actionType, 2, srcCanvas);

	String stage = stageKey;
	// Only the SCALE, TRANSLATE and ROTATE stage keys go on; any other key returns without moving
	// the element.
	switch (stage) {
	case "SCALE":
    case TRANSLATE:
    case "ROTATE":
		break;
    default:
		return;
	}

	// The manipulator used is the one currently set in the application state, which is why this
	// method is static.
	RvManipulator manipulator = appState.getCurrentManipulator();
	if (manipulator != null) {

	    // Makes sure the manager is loaded for this action, element and mouse event before a
	    // transformation is requested.
	    manipulator.ensureActionInitialized(element, actionType, editContextManager.getMouseEvent());

	    // Axis permissions are passed so the subclass can restrict motion to allowed axes; the
	    // base implementation returns null.
	    Matrices.Mat4d transformMtx = manipulator.getTransformation(manipulatorManager, srcCanvas, mouse, mousePivot, bAllowAxisX, bAllowAxisY, bAllowAxisZ);
	    if (transformMtx != null) {


		// false applies the move live without acknowledging the structure change, so repeated drag
		// events keep updating the same move.
		applyMatrix(element, transformMtx, false);
	    }
	}
    }

    /**
     * Applies mtx as a live move using the parameters already held by the manager; true also
     * acknowledges the structure change, ending the modification.
     */
    public static void applyMatrix(RvDEElement element, Matrices.Mat4d mtx, boolean bFinishMatrixModified) {
	// A null matrix or element is ignored rather than treated as an error.
	if (mtx == null || element == null) {
	    return;
	}

	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    return;
	}
	element.moveLive(manipulatorManager.getManipulatorParams(), mtx);
	if (bFinishMatrixModified) {
	    element.acknowledgeStructureModificationDone();
	}
    }

    /**
     * Unlike applyMatrix, this starts a fresh live move from the element's present state and
     * stores mtx in those new parameters.
     */
    public static void applyMatrixFromCurrentPosition(RvDEElement element, Matrices.Mat4d mtx, boolean bFinishMatrixModified) {
	if (mtx == null || element == null) {
	    return;
	}

	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    return;
	}
	// The parameters returned by startMoveLive receive the matrix and replace the manager's
	// previous parameters, so later applyMatrix calls in the same move use them as well.
	RvManipulatorManager.RvManipulatorParams startMoveLive = element.startMoveLive();

	startMoveLive.setMatrix(mtx);
	manipulatorManager.setManipParams(startMoveLive);

	// The identity is passed as the live matrix, so the only transformation comes from mtx, now
	// held in the parameters.
	element.moveLive(manipulatorManager.getManipulatorParams(), RvMatrixTransformation.createIdentityMatrix());
	if (bFinishMatrixModified) {
	    element.acknowledgeStructureModificationDone();
	}
    }

    /**
     * Instance method so the manager learns which manipulator is acting; it returns silently when
     * the application state or manager is missing.
     */
    public void ensureActionInitialized(RvDEElement element, RvEditMode.ActionType actionType, RvPanelActionHelper.RvPanelMouseEvent mouseEvent) {
	RvAppState appState = RvAppState.getCurrent();
	if (appState == null) {
	    return;
	}

	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    return;
	}
	// Hands the action type, this manipulator, the element and the mouse event to the manager,
	// which the method name marks as a one-time load.
	manipulatorManager.loadIfNotDoneYet(actionType, this, element, mouseEvent);
    }

    //#################################################################################################################################################
    //#################################################################################################################################################
    //#################################################################################################################################################

    public Matrices.Mat4d getTransformation(RvManipulatorManager manipMgr, RvCanvas3D canvas, Points.Point2d mousePosition, Points.Point2d mousePositionPivot,
	    boolean b_manipulatorAllowAxisX, boolean b_manipulatorAllowAxisY, boolean b_manipulatorAllowAxisZ) {
	// The default yields no matrix, and applyManipulatorAction then skips the move; subclasses
	// that produce motion override this.
	return null;
    }

    //#################################################################################################################################################
    //#################################################################################################################################################
    //#################################################################################################################################################
    public abstract void getTransformation(RvDEElement de, Vectors.Vector3d mouse, double speed, RvManipulatorManager manipulatorManager);

    //#################################################################################################################################################
    //#################################################################################################################################################
    //#################################################################################################################################################
    public abstract ManipHoveredElement getHoveredElement(RvCartesianSystem manipCartesian, IRvProject project, float manipulatorSize, RvCanvas3D canvas,
	    Points.Point2d mousePositionPivot, Points.Point2d mousePosition, boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ);

    //#################################################################################################################################################
    //#################################################################################################################################################
    //#################################################################################################################################################
    //
    // Selects the manipulator part under the mouse and refreshes the manipulator display.
    //

    public static void prepareManipulator(@NotNull RvDEElement element, @NotNull RvPanelActionHelper.RvPanelMouseEvent mouseEvent) {

	// Each guard here leaves the current selected part key and display unchanged.
	RvAppState appState = RvAppState.getCurrent();
	if (appState == null) {
	    return; // Nothing to do
	}

	RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
	if (manipulatorManager == null) {
	    return; // Nothing to do
	}

	RvManipulator manipulator = appState.getCurrentManipulator();
	if (manipulator == null) {
	    return; // Nothing to do
	}

	// The canvas comes from the panel that produced the event; events without a panel or canvas
	// are ignored.
	RvCanvas3D canvas = (mouseEvent.sourcePanel != null) ? mouseEvent.sourcePanel.canvas() : null;
	if (canvas == null) {
	    return;
	}

	Points.Point2d mousePosition = new Points.Point2d(mouseEvent.mouseX, mouseEvent.mouseY);

	// Called before reading the pivot so the manager has been loaded for this action and element.
	manipulator.ensureActionInitialized(element, RvEditContextManager.getCurrentActionType(), mouseEvent);
	// The hover test uses the manager's pivot system in the reference project's data system, not
	// this instance's pivotCartesian field.
	RvCartesianSystem pivotCartesianInDataSys = manipulatorManager.getPivotCartesianInRefProjectDataSystem();

	// Axis permissions are read again here because they depend on the canvas of this particular
	// event.
	boolean bAllowAxisX = element.allowsActionTypeManipulatorAxis(RvEditContextManager.getCurrentActionType(), 0, canvas);
	boolean bAllowAxisY = element.allowsActionTypeManipulatorAxis(RvEditContextManager.getCurrentActionType(), 1, canvas);
	boolean bAllowAxisZ = element.allowsActionTypeManipulatorAxis(RvEditContextManager.getCurrentActionType(), 2, canvas);

	if (!bAllowAxisX && !bAllowAxisY && !bAllowAxisZ) {
	    return;
	}

	// The current mouse position is passed as both the pivot position and the current position,
	// since no drag has started yet.
	ManipHoveredElement hoveredElem = manipulator.getHoveredElement(pivotCartesianInDataSys, manipulatorManager.refProject, manipulator.getSize(canvas),
		canvas, mousePosition, mousePosition, bAllowAxisX, bAllowAxisY, bAllowAxisZ);

	// A miss keeps the previous part key and skips the redraw.
	if (hoveredElem != null) {
	    manipulatorManager.manipulatorSelectedPartKey = hoveredElem.key();
	    // Rebuilds the manipulator display so the newly chosen part is shown as selected.
	    canvas.getSceneGraphManager().updateManipulatorWithCurrentSelection();
	}
    }

}
