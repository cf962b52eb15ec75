/*
 * A point-like 3D text annotation whose only geometry is its center. In Java3D it is a
 * transparent, textured square facing the camera; in the 2D overlay it is a circle with its
 * comment text drawn on top. The center can be set by a click on the cloud, by moving a vertex,
 * from handler description lines, or from a binary stream. The square is stored in a
 * RvConfigurationManager under "SQUARE SHAPE", attached to the shape manager, and updateAppearance
 * later reads it from there. Project-dependent setup is shared between the project constructor and
 * setProject through init.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;

import util.RvTranslation;
import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

   public class RvTextAreaItem extends RvPointBaseItem {
   /**
    * Class identifier returned by classId().
    */
   public static final int classId = 3204;
   private static final int NB_LOCAL_FIELDS = 3;
   /**
    * Placeholder used whenever the comments would be null or empty.
    */
   private static final String DEFAULT_COMMENTS = "[comments]";

   /**
    * Sets the comment and show-mode flags without a project. Group id, point-like and picking
    * settings are applied only by init, when a project is attached.
    */
   public RvTextAreaItem() {
   	super();
   	setAllowsCommentHandlerTargetModify(false);
   	setAlwaysOverlayDrawComments(true);
   	m_comments= DEFAULT_COMMENTS;
   	setShowMode_DUM(RvAppState.ItemShowMode.LOCAL);
   }

   public RvTextAreaItem(RvAppState appState, RvProject project) {
   	super(appState, project);
   	this.m_comments= DEFAULT_COMMENTS;
   	init();
   }


   @Override
   public void setProject(RvAppState appState, RvProject project) {
   	// init runs after super.setProject, so the item's flags are reapplied each time a project is
   	// attached.
   	super.setProject(appState, project);
   	init();
   }

   /** Shared setup once a project is attached */
   private void init() {
   	setAllowsCommentHandlerTargetModify(false);
   	setAlwaysOverlayDrawComments(true);
   	setShowMode_DUM(RvAppState.ItemShowMode.LOCAL);
   	setItemGroupId_insideCurrentProject(0L,false);
   	// Point-like items use radiusWhenPointLike for their size.
   	setPointLike(true);
   	setPickingContributor(false,false);
   }

   @Override
   public void doneCreating_DUM() {} // nothing

   @Override
   public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
   	// Overlay comments are switched on before the superclass completes creation.
   	setDisplayOverlayComments(true, false,false);
   	super.finishFullCreation(concernedData,siteStructure);
   } // finishFullCreation

   @Override
   public boolean setComments(String newComments, boolean bUDM, boolean bFireEvent) {
   	// Example: null or "" becomes "[comments]", but a single space is kept as is because it is not
   	// trimmed.
   	String toBeSetComments= newComments;
   	if (toBeSetComments==null || toBeSetComments.equals("")) {
   		toBeSetComments= DEFAULT_COMMENTS;
   	}
   	return super.setComments(toBeSetComments, bUDM, bFireEvent);
   }

   @Override
   public double radiusWhenPointLike() {
   	// The configuration value is cast to Double and unboxed, so it must be present and be a
   	// Double.
   	return (Double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
   }

   // main management JAVA3D
   /** For This Item on this canvas */
   @Override
   public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
   	// Every path returns true, including when no manager, configuration or shape is found.
   	if (mgrShapeBG==null) return true;
   	RvConfigurationManager mgr= (RvConfigurationManager)mgrShapeBG.getAdditionalData();
   	if (mgr==null) return true;
   	// This is the square stored by createAndFillShapeManager; it is absent when that method
   	// returned early for lack of a point of view.
   	Shape3D shp= (Shape3D)mgr.getConfigurationItem("SQUARE SHAPE");
   	if (shp==null) return true;
   	Canvas3D canvas= mgrShapeBG.canvas;
   	// Works on a live shape only because ALLOW_APPEARANCE_WRITE was set on it at creation.
   	Appearance app= RvBasicAppearanceManager.getAppearance("TRANSPARENT",canvas);
   	shp.setAppearance(app);
   	return true;
   }



   @Override
   public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
   	RvDEItemShapeManager mgrShapeBG= super.createAndFillShapeManager(canvas,referenceElement);
   	BranchGroup bg= mgrShapeBG.itemBranchGroup;
   	Appearance app= RvBasicAppearanceManager.getAppearance("TRANSPARENT",canvas);

   	// Both half sizes equal this value, so the square's side is twice it. For example, 0.5 gives a
   	// 1.0 by 1.0 square.
   	final double defaultSize= (Double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");

   	final Point3d eye= canvas.getCameraCoordinates(getRelatedProject());
   	double halfSizeU= defaultSize;
   	double halfSizeV= defaultSize;

   	Shape3D shp= null;

   	RvPov attachedPov= canvas.getPointOfView();
   	if (attachedPov==null) {
   		// Returns without additional data, so updateAppearance later finds a null configuration
   		// and does nothing.
   		return mgrShapeBG; // nothing else to be done
   	}

   	RvLocator attachedLocator= attachedPov.usedLocator();
   	Vector3d verticale= RvUtilGeom.axisY();
   	// Vertical axis comes from the view locator's Y axis when there is one, else the global Y
   	// axis.
   	if (attachedLocator!=null) verticale= attachedLocator.axisY();

   	Point3f center= getCenter();
   	// Unit direction from the eye to the center; the square is built perpendicular to it.
   	Vector3d dir= new Vector3d(center.x-eye.x,center.y-eye.y,center.z-eye.z);
   	dir.normalize();

   	// horizontal direction :
   	Vector3d horizontale= RvUtilGeom.produitVectoriel(dir,verticale);
   	RvCartesianSystem cartesian= new RvCartesianSystem();
   	cartesian.setOrigin(center);
   	cartesian.setAxis(horizontale, verticale, false,false);
   	QuadArray square= new QuadArray(4,GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
   	// Corners go around the local frame as (-,-), (+,-), (+,+), (-,+) at local depth 0.
   	square.setCoordinate(0, cartesian.localToGlobal(-halfSizeU,-halfSizeV,0.));
   	square.setCoordinate(1, cartesian.localToGlobal(+halfSizeU,-halfSizeV,0.));
   	square.setCoordinate(2, cartesian.localToGlobal(+halfSizeU,+halfSizeV,0.));
   	square.setCoordinate(3, cartesian.localToGlobal(-halfSizeU,+halfSizeV,0.));

   	// Texture coordinates map the unit texture's corners in the same order, so the texture is not
   	// flipped.
   	square.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
   	square.setTextureCoordinate(0, 1, new TexCoord2f(1.0f, 0.0f));
   	square.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
   	square.setTextureCoordinate(0, 3, new TexCoord2f(0.0f, 1.0f));
   	shp= new Shape3D(square,app);
   	shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
   	bg.addChild(shp);

   	// Keeps the square so updateAppearance can reach it through the manager.
   	RvConfigurationManager additionnalData= new RvConfigurationManager();
   	additionnalData.setConfigurationItem("SQUARE SHAPE", shp);
   	mgrShapeBG.setAdditionalData(additionnalData);

   	return mgrShapeBG;
   } // createAndFillShapeManager


   @Override
   public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
   	// No incremental update is done; the call always reports false.
   	return false;
   }

   @Override
   public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition,
   		int i, RvLocator locator, boolean fromPicking) {
   	// does nothing else than moving the center
   	setCenter_raw(IRvProject.common2Data(toThisPosition,getRelatedProject()),false);
   	makeShapeObsolete();
   }


   // helper for HandlerDescription....
   @Override
   public void instantiateInnerFieldsWithThisDescription(List<String> handlerDescription,RvSiteStructure siteStructure) {
   	// Set by a "COORD NATIVE" line and read only by VERTEX lines that come after it, so line order
   	// matters.
   	boolean bInProjectNativeSystem= false;
   	Iterator<String> iter= handlerDescription.iterator();

   	while (iter.hasNext()) {
   		String line= iter.next();
   		// Example: "VERTEX:: 1 2 3" gives tag "VERTEX" and data " 1 2 3". A line with no "::" or
   		// with more than one leaves the data empty.
   		String[] tmpSplit= line.split("::");
   		final String tag= tmpSplit[0];
   		String dataStr= "";
   		if (tmpSplit.length==2) dataStr= tmpSplit[1];
   		switch(tag) {
   		case "COORD NATIVE":
   			// The trim lets the " 1" written by getMyInnerDescription read as true.
   			bInProjectNativeSystem= "1".equals(dataStr.trim());
   			break;
   		case "VERTEX": // no locator when coordinates are in the project native system
   			// In native coordinates no locator is applied; otherwise the locator named by
   			// m_srcLocatorName is looked up.
   			RvLocator locator= bInProjectNativeSystem ? null:siteStructure.getLocator(m_srcLocatorName);
   			setCenter_raw(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr,locator),false);
   			break;
   		default:
   			// nothing
   		}
   	}
   	// Bounding boxes are rebuilt from the new center before the item is marked available.
   	calculateInnerFields();
   	setFullyCreated(true); // out of this level the object is available
   }

   @Override
   public List<String> getMyInnerDescription() {
   	List<String> result= new ArrayList<String>();
   	// not reprojecting ever....
   	// this item returns coordinates in the native system of the item
   	result.add("COORD NATIVE:: 1");
   	Point3f p= getCenter();
   	if (p!=null) {
   		// The VERTEX line is left out when there is no center, and then reading leaves the center
   		// untouched.
   		result.add("VERTEX:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(p));
   	}
   	return result;
   }


   @Override
   public void resumeGhostMode() { } // nothing

   @Override
   public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,
   		RvCanvas3D srcCanvas) {
   	// Returns false while a manipulator is active and true otherwise.
   	if ((editContextManager!=null)	&& editContextManager.isSomeManipulatorActive()) // not while a manipulator is active
   		return false;
   	return true;
   }
   // Only the center is used
   @Override
   public boolean updateStructure(boolean bClicked, RvCanvas3D srcCanvas,
   		RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,Point3d clickedPoint,
   		boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
   	RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
   	boolean bUpdateRequiresARealPointOfTheCloud= currentStateRequiresAPointOfTheCloud(
   			editContextManager,
   			srcCanvas);

   	// State changes only when the click hit a cloud point. The returned value is the requirement
   	// flag, not whether anything changed.
   	if (bIsAPointOfTheCloud) {
   		setDateLastModified_DUM(new Date());
   		setCenter_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()),false);
   		makeShapeObsolete();
   		calculateInnerFields();
   		setFullyCreated(true);
   		// the item already exists and is modified here, without moveVertex being called
   		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,true);
   	}
   	return bUpdateRequiresARealPointOfTheCloud;
   } // updateStructure


   @Override
   public void setInsertVertexMode(boolean val) { }


   @Override
   public ArrayList<Point3d> getUtilSurface(Point3d eye) {
   	// No useful surface is given for this item; it returns null.
   	return null;
   }



   @Override
   public void write3D(RvWriterOBJ writer, Mat4d matDataToCS) {
   	// nothing written for this item
   }

   @Override
   /** Static type, can be overriden to adapt classes...Basic type translation
	   language is "English" */
   public String type() { return "TextArea"; }

   @Override
   public String contextDependentType() { return type(); }


   // drawing in 2D
   @Override
   /** Draw over the canvas by means of the java graphics2D graph. */
   public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
   	Color colSelected= RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX,"",
   			getBasisColor(),null,canvas);
   	Point3d positionInCommonSys= IRvProject.data2Common(getCenter(),getRelatedProject());
   	double pixScale= canvas.getNbPixelsPerMeter(positionInCommonSys,null);
   	final double defaultSize= (Double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");

   	// Selected items get a fixed 12-pixel radius; otherwise the size in meters is scaled to pixels
   	// and truncated. Example: 0.2 m at 40 px/m gives 8, and 0.01 m gives 0, raised to 1 below.
   	int radius=  isSelected() ? 12 : (int)(pixScale*defaultSize);
   	if (radius==0) radius++; // not less than 1`pixel if non selected
   	Composite fillComposite= isSelected() ?RvDisplay3DManager.fillCompositeSelected:
   		RvDisplay3DManager.fillComposite;
   	// The circle is filled, with the selected composite, only when the item is selected.
   	boolean bFill= isSelected();
   	RvUtilJava2D.drawCircleVertex(positionInCommonSys.x,positionInCommonSys.y,positionInCommonSys.z,radius,
   			canvas,
   			draw,
   			getBasisColor(),colSelected,
   			true, bFill,
   			fillComposite);
   	// now ovelrayDrawComments
   	super.drawOverlay(canvas, draw);
   } // drawOverlay


   @Override
   public int classId() { return classId; }



   //RvPickingManager.
   @Override
   public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
   	// The center is converted from data to common coordinates before the picked point is
   	// magnetized onto it.
   	return pickedPointMgr.magnetizeOnPoint(IRvProject.data2Common(getCenter(),getRelatedProject()));
   }

   // For serialization CSV
   @Override
   public Map<IProperty, String> getHeadersCSV() {
   	Map<IProperty, String> vHeaders = super.getHeadersCSV();
   	// item specific
   	vHeaders.put(RvDEItem.ItemProperty.CENTER_X,RvTranslation.getString("Items.ttc.PtX"));
   	vHeaders.put(RvDEItem.ItemProperty.CENTER_Y,RvTranslation.getString("Items.ttc.PtY"));
   	vHeaders.put(RvDEItem.ItemProperty.CENTER_Z,RvTranslation.getString("Items.ttc.PtZ"));
   	return vHeaders;
   }

   @Override
   public Map<IProperty, String> getValuesAsMapStrings() {
   	Map<IProperty, String> vValues = super.getValuesAsMapStrings();
   	// For center specific
   	addCenterToLineCSV(vValues);
   	return vValues;
   }


   @Override
   public ActionType[] getStandardActionTypes() { return RvEditMode.NONE; }



   @Override
   public int nbPoints3DHR() {
   	// These counts match the single quad: four vertices split into two triangles.
   	return 4; // "standard" shape
   }

   @Override
   public int nbTriangles3DHR() {
   	return 2;
   }

   @Override // same pointLike
   public int nbPoints3DInShape() {
   	return 4;
   }

   @Override
   public int nbTriangles3DInShape() {
   	return 2;
   }

   @Override
   public void calculateInnerFields() {
   	// An invalid item keeps its previous matrix and bounding boxes.
   	if (!m_isValid) return; // nothing
   	setTransformationMatrix_DUM(getTransformationMatrix());
   	m_innerBB= new RvBoundingBox();
   	m_BB= new RvBoundingBox();
   	// The local box holds only the origin and the world box only the center, so both are single
   	// points.
   	m_innerBB.add(0.0,0.0,0.0);
   	m_BB.add(getCenter());
   }

   @Override
   public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
   	try {
   		// A null locator means no reprojection is applied. Any failure is logged and not rethrown,
   		// so the caller cannot tell that it failed.
   		RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(),null, params.getDataOut());
   	}catch (Exception e) {
   		Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
   	}
   } // writeBinarySpecificData

   @Override
   public boolean readBinarySpecificData(DataInputStream dis, String version, String format) {
   	try {
   		Point3f position= new Point3f();
   		// The center and the created state change only after a successful read. On an exception
   		// the method returns false and leaves both as they were.
   		RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis,version,null,position);
   		setCenter_raw(position,false);
   		setFullyCreated(true); // out of this level the object is available
   		return true;
   	}catch (Exception e) {
   		Rvlog.logger.error(RvTranslation.getString("Impossible to read Binary data for item"));
   		return false;
   	}
   } // readBinarySpecificData

   
   @Override
   public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
	   // Selecting or hovering this item never shows a bounding box.
	   return false;
   }
   
} // RvTextAreaItem
