/*
 * A single shared instance holds the state of one manipulator drag: the pivot frame, the related
 * project, the axis length, the selected part key and a parameter bundle with the latest
 * incremental matrix. loadIfNotDoneYet fills this state once from the element and the manipulator,
 * and clear resets every field. The matrix, pivotVertex, translation, rotationAxis and angle are
 * public or settable, and this class only resets them. drawOverlay reads that state to paint
 * either a rotation arc with its angle or a translation segment with its local deltas, after
 * converting data points to common space through the project. A static helper draws an arc of
 * fixed radius between two directions from a centre point.
 */
package ui.edition;

import app.de.RvDEElement;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;

import rv3D.Nullable;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

public class RvManipulatorManager {

  /**
   * In this set Y is blue and Z is green, unlike the _real set below, where Y is green and Z is
   * blue.
   */
  public static final Col3f colAxisX = RvDisplay3DManager.COLOR_RED;
  public static final Col3f colAxisY = RvDisplay3DManager.COLOR_BLUE;
  public static final Col3f colAxisZ = RvDisplay3DManager.COLOR_GREEN;

  public static final Col3f colAxisX_real = RvDisplay3DManager.COLOR_RED;
  public static final Col3f colAxisY_real = RvDisplay3DManager.COLOR_GREEN;
  public static final Col3f colAxisZ_real = RvDisplay3DManager.COLOR_BLUE;

  
  /**
   * drawOverlay uses these AWT colours to colour the selected part. They follow the same Y-blue,
   * Z-green pairing as colAxisX/Y/Z.
   */
  public static final Color colAxisX_2D = RvDisplay3DManager.COLOR_RED_2D;
  public static final Color colAxisY_2D = RvDisplay3DManager.COLOR_BLUE_2D;
  public static final Color colAxisZ_2D = RvDisplay3DManager.COLOR_GREEN_2D;

  /**
   * U, V and W map to red, green and blue in that order, like the _real set.
   */
  public static final Col3f colAxisU = RvDisplay3DManager.COLOR_RED;
  public static final Col3f colAxisV = RvDisplay3DManager.COLOR_GREEN;
  public static final Col3f colAxisW = RvDisplay3DManager.COLOR_BLUE;
  
  public static final Color colAxisU_2D = RvDisplay3DManager.COLOR_RED_2D;
  public static final Color colAxisV_2D = RvDisplay3DManager.COLOR_GREEN_2D;
  public static final Color colAxisW_2D = RvDisplay3DManager.COLOR_BLUE_2D;

  
  
  /**
   * Shared manipulator objects created once at class load, held in mutable static fields.
   */
  public static RvManipulator manipulatorTranslate = new RvManipulatorTranslate();
  public static RvManipulator manipulatorRotate   = new RvManipulatorRotate();

  
  
  /**
   * The centre pivot position in the reference project system (global, in the manipulated project coordinate system).
   * Very important, because used to compute the transformation the manipulator provides to the manipulated element.
   */
  public RvCartesianSystem getPivotCartesianInRefProjectDataSystem() {
    return pivotCartesianInRefProjectDataSystem;
  }
  
  
  /**
   * Stays null until the setter runs, and is null again after clear. drawOverlay returns early
   * while it is null.
   */
  private RvCartesianSystem pivotCartesianInRefProjectDataSystem = null;
  public void setPivotCartesianInRefProjectDataSystem(RvCartesianSystem cart) {
    // Stores a new RvCartesianSystem built from the argument instead of keeping the caller's
    // reference.
    pivotCartesianInRefProjectDataSystem = new RvCartesianSystem(cart); // keep a copy
  }
  
  
  
  /**
   * drawOverlay passes this to IRvProject.data2Common to map data points to common space. It is
   * set from the element during loading.
   */
  public IRvProject refProject = null;
  /**
   * Holds the value of the manipulator's getSize for the source panel's canvas, or for a null
   * canvas when there is no panel. It is zero after clear.
   */
  public float pivotAxisLength;
  
  /**
   * This is the KEY of the MANIPULATOR (NOT THE SELECTABLE ONE!!!) which is selected (an axis, that has a high side on the manipulator).
   * This one belongs to the selected manipulator
   */
  public Object manipulatorSelectedPartKey = null;
  
  
  /**
   * Per-drag bundle of the action type, the mouse event, the latest incremental matrix and the
   * deprecated properties. Its setters return this so calls can be chained.
   */
  public static class RvManipulatorParams {


    private Matrices.Mat4d mtx = null; // the (incremental) matrix of the latest translation


    public Matrices.Mat4d getMatrix() {
      return mtx;
    }

    public void setMatrix(Matrices.Mat4d mat) {
      this.mtx = mat;
    }


    protected RvEditMode.ActionType actionType;
    protected RvPanelActionHelper.RvPanelMouseEvent me;

    
    public RvEditMode.ActionType getActionType() {
      return actionType;
    }

    public RvManipulatorParams setActionType(RvEditMode.ActionType actionType) {
      this.actionType = actionType;
      return this;
    }

    /**
     * This deprecated properties snapshot is read through getReferencePropertyField,
     * getReferencePropertyInt and the outer getProps.
     */
    @Deprecated
    protected RvConfigurationManager referenceProperties;

    public RvPanelActionHelper.RvPanelMouseEvent getMouseEvent() {
      return me;
    }

    public RvManipulatorParams setMe(RvPanelActionHelper.RvPanelMouseEvent me) {
      this.me = me;
      return this;
    }
    
    
    @Deprecated
    public RvConfigurationManager getPropertiesAtManipStart() {
      return referenceProperties;
    }
    
    @Deprecated
    public RvManipulatorParams setPropertiesAtManipStart(RvConfigurationManager props) {
      referenceProperties = props;
      return this;
    }
    
    @Deprecated
    public Object getReferencePropertyField( String sKey) {
      // Returns null when no properties were set, instead of failing.
      return referenceProperties != null ? referenceProperties.getConfigurationItem(sKey) : null;
    }
    @Deprecated
    public int getReferencePropertyInt( String key, int defaultValue) {
      // Returns defaultValue both when no properties were set and when the properties supply the
      // default.
      return referenceProperties != null ? referenceProperties.getInt(key, defaultValue) : defaultValue;
    }
    

    
  } // RvManipulatorParams
  
  

  
  /**
   * Parameters of the manipulator as it exist, and as it has been modified by relative moves
   */
  @Nullable
  private RvManipulatorParams manipParams = new RvManipulatorParams();
  /**
   * This can return null after setManipParams(null), so callers null-check it, as getMatrix and
   * setMatrix do.
   */
  public RvManipulatorParams getManipulatorParams() {
    return manipParams;
  }
  
  
  /**
   * Once this is true, loadIfNotDoneYet returns false without changing anything until clear resets
   * it.
   */
  public boolean isLoaded = false;

  public RvEditMode.ActionType actionType = RvEditMode.ActionType.DEFAULT;
  /**
   * drawOverlay draws nothing while pivotVertex is null. If rotationAxis is non-null, the arc
   * branch runs and translation is ignored.
   */
  public Points.Point3d pivotVertex = null;
  public Points.Point3d currentVertex = null; 
  public Vectors.Vector3d translation = null;
  public Vectors.Vector3d rotationAxis = null;
  public double angle = 0;

  public Matrices.Mat4d getMatrix() {
    return manipParams != null ? manipParams.getMatrix() : null;
  }
  public void setMatrix(Matrices.Mat4d mat) {
    if (manipParams != null) {
      manipParams.setMatrix(mat);
    }
  }

  
  
  /**
   * The singleton is created eagerly. Its mutable fields are shared by every caller of
   * getInstance.
   */
  private static final RvManipulatorManager instance = new RvManipulatorManager();
  
  public static RvManipulatorManager getInstance() {
    return instance;
  }
  
  
  
  
  /*** 
   * Clears the retained information by the singleton object INSTANCE
   * A bit long to make sure to reset every field
   */
  public void clear() {
    pivotCartesianInRefProjectDataSystem = null;
    refProject = null;
    pivotAxisLength = 0;
    manipulatorSelectedPartKey = null;
    // A fresh params object replaces the old one instead of null, so getManipulatorParams is
    // non-null right after clear.
    manipParams = new RvManipulatorParams();
    
    isLoaded = false;
    actionType = RvEditMode.ActionType.DEFAULT;
    pivotVertex = null;
    currentVertex = null;
    translation = null;
    rotationAxis = null;
    angle = 0;
  }
  
  /**
   * Loads the manipulator state for the given element, only once until cleared.
   * Returns true if a manipulator has been loaded.
   */
  public boolean loadIfNotDoneYet(RvEditMode.ActionType actionType, RvManipulator manipulator, RvDEElement element, RvPanelActionHelper.RvPanelMouseEvent me) {
    
    
    // initialize the manipulator state only once
    if (!isLoaded && element != null) { // loaded only once per element to select
      
      // A null element skips everything and leaves isLoaded false, so a later call can still load.
      this.actionType = actionType;
      
      // make certain the properties are set:
      
      setManipParams(element.startMoveLive());

      if (manipParams != null) {
        manipParams.setActionType(actionType);
        manipParams.setMe(me);
        // With the matrix cleared, drawOverlay shows nothing until a matrix is set for this drag.
        manipParams.setMatrix(null); // start from scratch
      }
      
      // The flag is set before the manipulator null check. A call with a null manipulator
      // therefore uses up the single load and still returns false, leaving the pivot and length
      // from before.
      isLoaded = true; // set only if done
      
      if (manipulator == null) { // precaution if no selection (vertex, edge, etc.)
        return false;
      }
    
      
      setPivotCartesianInRefProjectDataSystem(manipulator.getPivotCartesian());
      
      // me must not be null here, because me.sourcePanel is read directly.
      this.pivotAxisLength = manipulator.getSize(me.sourcePanel != null ? me.sourcePanel.canvas() : null);
      
      
      this.refProject = element.getRelatedProject();
      // These drag results are reset so values from an earlier drag never reach the overlay.
      this.pivotVertex = null;
      this.currentVertex = null;
      this.translation = null;
      this.rotationAxis = null;
      this.angle = 0;
      
      return true;
    }
    return false;
  }

  
  
  
  /**
   * Accepts null. After that getMatrix returns null, setMatrix does nothing and drawOverlay
   * returns at once.
   */
  public void setManipParams(RvManipulatorParams params) {
    manipParams = params;
  }


  
  /**
   * Main method that draws the translation and rotations
   */
  public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

    Matrices.Mat4d mtx = manipParams !=null ? manipParams.getMatrix() : null;
    if (mtx == null  ||  pivotCartesianInRefProjectDataSystem == null) {
      return;
    }
    
    // The key must be a String or null, otherwise the cast throws. Unknown or null keys keep the
    // colour white, and each CYL_ key takes the colour of the axis missing from its name.
    String selectedPartKeyStr = manipulatorSelectedPartKey != null ? (String)manipulatorSelectedPartKey :"";
    Color col = Color.WHITE;
    switch (selectedPartKeyStr) {
      
      case "CYL_XY":
        
        col = colAxisZ_2D;
      break;

      case "CYL_XZ":
        
        col = colAxisY_2D;
      break;

      case "CYL_YZ":
        
        col = colAxisX_2D;
      break;

      
      case "AXIS_X":

        col = colAxisX_2D;
      break;

      case "AXIS_Y":
        
        col = colAxisY_2D;
      break;

      case "AXIS_Z":
        
        col = colAxisZ_2D;
      break;
    }
    
    
    // The pivot frame's origin becomes P0, the centre used for the rotation arc.
    Points.Point3f originInDataSys = pivotCartesianInRefProjectDataSystem.origin();
    
    // not necessarily defined !!
    if (pivotVertex == null) {
      return;
    }
    
    // compute P1 and P2
    
    Points.Point3d P0 = new Points.Point3d(originInDataSys);
    // P1 is the pivot vertex before the latest matrix and P2 is the same point after it. For
    // example, a translation of (1,0,0) applied to pivotVertex (2,0,0) gives P2 = (3,0,0), and the
    // label sits at the midpoint (2.5,0,0).
    Points.Point3d P1 = new Points.Point3d(pivotVertex); // pivot in data
    Points.Point3d P2 = new Points.Point3d(P1);
    
    
    mtx.transform(P2); // transform P2 according to last matrix
    IRvProject mainProject = refProject;
    Points.Point3d P0commun  = IRvProject.data2Common(P0, mainProject); // to common space
    Points.Point3d P1commun  = IRvProject.data2Common(P1, mainProject); // to common space
    Points.Point3d P2commun  = IRvProject.data2Common(P2, mainProject); // to common space
    
    Points.Point3d center = new Points.Point3d(RvUtilGeom.centre(P1, P2)); // midpoint between P1 and P2
    
    Points.Point3d centerCommun  = IRvProject.data2Common(center, mainProject); // to common space
    
    // Rotation takes precedence over translation when both are set.
    if (rotationAxis != null) {
      
      // The arc is drawn with the absolute angle, while the label below keeps its sign.
      RvUtilJava2D.drawArcCircle(P0commun, P1commun, P2commun, (float) Math.abs(angle), col, canvas, draw);
      
      int nbDecimals = 2; // faudrait pouvoir choisir...
      String info = RvUtil.getStringAngle(angle, nbDecimals);
      
      RvUtilJava2D.drawTextInfo(centerCommun, info,
          true,true,
          RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
          0, 0,    5,   null,      canvas,  draw, true);

    } else if (translation != null) {

      // deltas in the pivot's local axes
      double localDx = pivotCartesianInRefProjectDataSystem.getLocalX_Vector(translation);
      double localDy = pivotCartesianInRefProjectDataSystem.getLocalY_Vector(translation);
      double localDz = pivotCartesianInRefProjectDataSystem.getLocalZ_Vector(translation);
      
      // The three local deltas are formatted as lengths joined by "; " and drawn at the segment's
      // midpoint.
      String info = RvUtil.getStringDeltas(localDx, localDy, localDz, "; ", DimensionUniverse.LENGTH.getGenericMeasurable());
      
      // The segment from P1 to P2 is drawn in white with arrows at both ends and no text.
      RvUtilJava2D.drawSegment(P1commun.x, P1commun.y, P1commun.z, P2commun.x, P2commun.y, P2commun.z,
          false,   /* front */
          true, 0,  /* line */
          true, true, RvDisplay3DManager.COLOR_WHITE_2D, RvDisplay3DManager.COLOR_WHITE_2D, /* arrows */ 
          null, null, /* index text, text */
          null, null, /* font, textColor */
        
          canvas, draw);

      RvUtilJava2D.drawTextInfo(centerCommun,  info,
          true,true,
          RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
          0, 0,    5,   null,      canvas,  draw, true);
      
    }
    
  } // drawOverlay
  
  
  
  /**
   * Draws an arc centred on P0 from the direction of P1 to the direction of P2, with its angle as
   * a label. It returns silently if a point is null or if either direction cannot be made a unit
   * vector.
   */
  public static void drawArcCercleOverlay(Points.Point3d P0, Points.Point3d P1, Points.Point3d P2, double size, Color col, 
      IRvProject projet, RvCanvas3D canvas, Graphics2D draw) {

    if (P0 == null || P1 == null || P2 == null) {
      return;
    }
    
    // compute the real angle (might be beyond PI/2)
    Vectors.Vector3d axis1Norm = RvUtilGeom.vecteurUnitaire(P0, P1);
    if (axis1Norm == null) {
      return;
    }
    Vectors.Vector3d axis2Norm = RvUtilGeom.vecteurUnitaire(P0, P2);
    if (axis2Norm == null) {
      return;
    }
    // The angle comes from the two unit directions, so it does not depend on the distances of P1
    // and P2 from P0.
    double rotationAngle = RvMatrixTransformation.getRotationAngle(axis1Norm, axis2Norm);
    
    
    
    // Both arc ends are moved to distance size from P0, so the radius is fixed. For example, with
    // P0 at the origin, P1 = (4,0,0), P2 = (0,2,0) and size 1, the ends become (1,0,0) and
    // (0,1,0), and the label goes to (0.5,0.5,0).
    Points.Point3d P1corr = RvUtilGeom.additionne(P0, axis1Norm, size);
    Points.Point3d P2corr = RvUtilGeom.additionne(P0, axis2Norm, size);
    
    Points.Point3d P0commun = IRvProject.data2Common(P0.x,  P0.y,  P0.z, projet);
    Points.Point3d P1commun = IRvProject.data2Common(P1corr.x, P1corr.y, P1corr.z, projet);
    Points.Point3d P2commun = IRvProject.data2Common(P2corr.x, P2corr.y, P2corr.z, projet);
    
    
    RvUtilJava2D.drawArcCircle(P0commun, P1commun, P2commun, (float) Math.abs(rotationAngle), col, canvas, draw);
    
    int nbDecimals = 2;
    String info = RvUtil.getStringAngle(rotationAngle, nbDecimals);
    
    
    Points.Point3d center = RvUtilGeom.centre(P1corr, P2corr);
    Points.Point3d centerCommun = IRvProject.data2Common(center.x, center.y, center.z, projet);
    RvUtilJava2D.drawTextInfo(centerCommun, info,
        true,true,
        RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
        0, 0,    5,   null,      canvas,  draw, true);
    
  }
  
  
  
  @Nullable
  public RvConfigurationManager getProps() {
    // Returns null when there are no params. Otherwise it returns the deprecated properties
    // snapshot, which may itself be null.
    return getManipulatorParams() == null ? null : getManipulatorParams().referenceProperties;
  }
  

} // RvManipulatorManager
