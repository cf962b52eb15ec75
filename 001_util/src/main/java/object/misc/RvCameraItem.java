/*
 * Represents a camera in the scene as a transformation matrix plus a field of view, with no
 * vertices, triangles or mesh of its own. Every instance draws the same static camera geometry,
 * built once in the static block, under a TransformGroup that carries the item's matrix. That
 * group holds the camera shape as child 0 and a Switch as child 1; the Switch shows pivot axes
 * only while the item is selected or hovered. createAndFillShapeManager builds this layout after
 * calculateInnerFields has sized the axes, and updateShapeManager and updateAppearance later find
 * the nodes by those child indices. The item is saved and restored either as "TAG::data" text
 * lines or as binary data (the matrix followed by one float).
 */
package object.misc;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

public class RvCameraItem extends RvDEItem
{
// ______________________________________________________________________________
// CONSTANTS
	public final static int classId = 1004;
	
	
// ______________________________________________________________________________
// DECLARATIONS
	private static final float m_defaultFieldOfView = 2.5132742f;
	/**
	 * Size passed to the shared camera geometry builder in the static block.
	 */
	private static final float defaultSize = 0.5f;
	/**
	 * Margin factor for the pivot axes; with a largest local box side of 1.0 and a transformation
	 * scale of 2, m_manipulatorSize becomes 1.1 * 2 * 1.0 = 2.2.
	 */
	private static final float manipulatorSizeRatio = 1.1f;
	private static final String appSurfaceKey = "SURFACE_TRANSPARENT";


// ______________________________________________________________________________
	public static enum CameraProperty implements IProperty
	{
		/**
		 * Key for the field of view in the CSV header and value maps.
		 */
		FOV(TypeField.SCALE); // field of view (radians)
		
		private TypeField m_typeField;
		
		private CameraProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}
	private static final int NB_LOCAL_FIELDS = 1;
	
	// ______________________________________________________________________________
	// LOCAL FIELDS
	/**
	 * Represents the field of view in radians.
	 */
	private float m_fieldOfView = m_defaultFieldOfView;
	
	// ____________________________________
	protected float m_manipulatorSize;
	
	
// ____________________________________
	// geometry instance for all structure elements (quite static data)
	private final static List<Geometry> geomInstanceLst;
	/**
	 * Passed to the geometry builder in the static block and then used by calculateInnerFields as
	 * the camera's local box.
	 */
	private final static RvBoundingBox BBlocal = new RvBoundingBox();
	static
	{
		// The shared geometry uses a fixed far distance of 1 and a fixed angle of PI/3, whatever
		// the instance's m_fieldOfView is.
		double tmpFar = 1.;
		double fov = Math.PI/3.;
		geomInstanceLst = RvGeometryManager.createCameraGeometry(tmpFar, defaultSize, fov, BBlocal, Color.CYAN);
	}
	
	
// ____________________________________
	/**
	 * Sets the transformation matrix and the field of view at once.
	 */
	@Deprecated
	public void setParameters_DUM(Matrices.Mat4f mtx, float fieldOfView)
	{
		// Neither the bounding box nor the manipulator size is recomputed here;
		// calculateInnerFields has to be called afterwards for them to follow the new matrix.
		setTransformationMatrix_DUM(mtx);
		m_fieldOfView = fieldOfView;
	}
	
	
// _____________________________________________________________________________
// OVERRIDE
	public ArrayList<Points.Point3d> vertices()
	{
		// A camera has no vertex list, so callers get null rather than an empty list; nbVertices
		// reports 0 to match.
		return null;
	}
	
	
// ____________________________________
	@Override
	public int nbVertices()
	{
		return 0;
	}
	
	
// ____________________________________
	@Override
	public Points.Point3f getCopyVertex(int idx, boolean inChunk)
	{
		return null;
	}
	
	
// ____________________________________
	@Override
	public void doneCreating_DUM()
	{
		// The box is computed before the item is marked created, because distanceToSigned_raw and
		// intersects_raw return default answers until isFullyCreated() is true.
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	
// ____________________________________
	/**
        overridden since Cameras are not like other RvDEItems.
	 */
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG)
	{
		// Only switches the pivot axes on or off and does not rewrite the transform. Any step
		// where the node layout from createShape does not match returns false and changes nothing.
		Matrices.Mat4f mtx = getTransformationMatrix();
		if (mtx == null) return false;
		
		if (mgrShapeBG == null)	return false;
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if (canvas == null) return false;
		
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if (bg == null || bg.numChildren() == 0) return false;
		Node node = bg.getChild(0);
		if (node == null || ! (node instanceof TransformGroup)) return false;
		
		TransformGroup tg = (TransformGroup)node;
		if (tg.numChildren() == 0) return false;
		node = tg.getChild(0);
		if (node == null || ! (node instanceof Shape3D)) return false;
		
		if (tg.numChildren() <= 1) return false;
		node = tg.getChild(1);
		if (node == null || ! (node instanceof Switch)) return false;
		
		Switch sw = (Switch)node;
		if (sw == null) return false;
		// check if manipulators should be displayed
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		if (isSelected || isHovered)
			sw.setWhichChild(0); // pivot axes
		else
			sw.setWhichChild(1); // empty child
		
		return true;
	}
	
	
// ____________________________________
// CONSTRUCTOR
	public RvCameraItem()
	{
		super();
	}
	
	
// ____________________________________
	public RvCameraItem(RvAppState appState, RvProject prj)
	{
		super(appState, prj);
		// The project group id is set to 0 before the custom fields are read from the app state.
		setItemGroupId_insideCurrentProject(0L, false); // no set item group update
		initializeCustomFields();
	}
	
	
// ____________________________________
	@Override
	public void setProject(RvAppState appState, RvProject prj)
	{
		super.setProject(appState, prj);
		// Custom fields are read again because the app state and project have changed.
		initializeCustomFields();
	}
	
	
// ____________________________________
	@Override
	public void initializeCustomFields()
	{
		synchronizeParametersWithAppState(false);
	}
	
	
// ____________________________________
	/**
   overridden. caluclate bounding box
	 */
	@Override
	public void calculateInnerFields()
	{
		// With no matrix, the method returns and keeps the previous m_BB and m_manipulatorSize.
		Matrices.Mat4f mtx = getTransformationMatrix();
		if (mtx == null) return;
		
		// A fresh box is used so that corners from an earlier matrix do not accumulate.
		m_BB = new RvBoundingBox();
		if (BBlocal != null && BBlocal.isValid())
		{
			// reposition geometry according to transformation matrix
			Points.Point3f P = new Points.Point3f();
			// Transforms all 8 corners of the local box into world space and grows m_BB around
			// them. Under a rotation the result is the axis-aligned box enclosing the turned box,
			// which can be larger than the box itself.
			for (int i = 0 ; i < 8 ; i++)
			{
				P.set(BBlocal.corner(i));
				mtx.transform(P);
				m_BB.add(P);
			}
		}
		// The inner box is the shared static box itself, so it is the same object for every
		// camera.
		m_innerBB = BBlocal;
		
		// caculate manipulactor size
		m_manipulatorSize = 0;
		m_manipulatorSize += manipulatorSizeRatio * getTransformationScale() * (float)Math.max(BBlocal.lengthX(), Math.max(BBlocal.lengthY(), BBlocal.lengthZ()));
		
		// The octree link is refreshed after m_BB is replaced so that it sees the new box.
		updateModelOctreeLink();
	}
	
	
// ____________________________________
	/**
        overridden since Cameras are not like other RvDEItems.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement)
	{
		// The superclass creates the manager and its branch group, and this method adds the
		// camera's own nodes under it. calculateInnerFields runs before createShape because
		// createPivotBG reads m_manipulatorSize.
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		synchronizeParametersWithAppState(false);
		
		RvAppState.FrameType drawingType = canvas.panel().frameType();
		calculateInnerFields();
		createShape(bg, drawingType, canvas);
		
		return mgrShapeBG;
	}
	
	
// ____________________________________
	/**
   Builds the camera shape and its pivot axes under the given branch group.
	 */
	private void createShape(BranchGroup bg, RvAppState.FrameType drawingType, RvCanvas3D canvas)
	{
		// calculate matrix
		Transform3D transform = new Transform3D();
		Matrices.Mat4f mtx = getTransformationMatrix();
		// The initial placement comes from the current matrix. updateShapeManager rewrites it
		// later, which is why ALLOW_TRANSFORM_WRITE is set.
		transform.set(mtx);
		
		TransformGroup tg = new TransformGroup(transform);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// Pickable-write is set next to transform write so the scene graph can still be edited after
		// the branch group goes live; capabilities cannot be added once a node is live.
		tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
		// The transform group must be child 0 of the branch group, since both update methods fetch
		// it by that index.
		bg.addChild(tg);
		
		// create node (shape) for geometry instance
		Shape3D shp = new Shape3D();
		
// ___________________
		// IMPORTANT geometry
		RvGeometryManager.assignGeometryToShape(shp, getGeometryInstance());
		// These capabilities keep the shape editable after it goes live, since later
		// updates reach it through the scene graph.
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shp.setPickable(isPickable());
		// The camera shape is child 0 of the transform group, and the update methods check for a
		// Shape3D there.
		tg.addChild(shp);
		
		// ____
		// pivot axes, displayed only when selected or hovered
		BranchGroup pivotBG = createPivotBG();
		
		// ALLOW_SWITCH_WRITE lets the update methods call setWhichChild after the scene is live.
		Switch switchPivot = new Switch();
		switchPivot.setCapability(Switch.ALLOW_SWITCH_WRITE);
		switchPivot.addChild(pivotBG);
		// The null child at index 1 is the "show nothing" choice.
		switchPivot.addChild(null);
		// The axes start hidden until an update finds the item selected or hovered.
		switchPivot.setWhichChild(1);
		tg.addChild(switchPivot);
	}
	
	
// ____________________________________
	/**
        overridden since Cameras are not like other RvDEItems.
	 */
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int displayedFacets)
	{
		// Unlike updateAppearance, this method writes the current matrix to the transform group
		// before checking the remaining children, so the new placement takes effect even when a
		// later check returns false. displayedFacets is not used.
		if (mgrShapeBG == null) return false;
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if (bg == null) return false;
		Matrices.Mat4f mtx = getTransformationMatrix();
		if (mtx == null) return false;
		
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if (canvas == null) return false;
		
		Node node = bg.getChild(0);
		if (node == null || ! (node instanceof TransformGroup)) return false;
		
		// transform
		Transform3D transform = new Transform3D();
		transform.set(mtx);
		TransformGroup tg = (TransformGroup)node;
		tg.setTransform(transform);
		if (tg.numChildren() == 0) return false;
		
		// geometry
		node = tg.getChild(0);
		if (node == null || ! (node instanceof Shape3D)) return false;
		
		if (tg.numChildren() <= 1) return false;
		node = tg.getChild(1);
		if (node == null || ! (node instanceof Switch)) return false;
		
		Switch sw = (Switch)node;
		if (sw == null) return false;
		// check if manipulators should be displayed
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		if (isSelected || isHovered)
			sw.setWhichChild(0); // pivot axes
		else
			sw.setWhichChild(1); // empty child
		
		return true;
	}
	
	
// ____________________________________
	/**
	 * Returns the camera geometry shared by all camera items.
	 * @return The list of Geometry objects representing the camera.
	 */
	@Override
	public Object createGeometryInstance()
	{
		// The same static list is returned for every camera.
		return geomInstanceLst;
	}
	
	
// ____________________________________
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// The matrix starts at identity, so any of the TRANSLATION or AXIS tags that are missing
		// leave that part as identity.
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();
		for (String line : lines)
		{
			// Each line has the form "TAG::data". For "FOV:: 1.2" the tag is "FOV" and the data "
			// 1.2", which is trimmed and parsed to 1.2. A line that does not split into exactly
			// two parts gets empty data.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";
			
			switch (tag)
			{
				case "FOV":
					// An FOV line with empty or non-numeric data makes parseFloat throw
					// NumberFormatException, and nothing in this method catches it.
					m_fieldOfView = Float.parseFloat(dataStr.trim());
					break;
				case "TRANSLATION":
				case "AXIS X":
				case "AXIS Y":
				case "AXIS Z":
					// The whole split array goes to feedMatrix, which receives both the tag and
					// its data.
					RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					break;
				default:
					break;
			}
		}
		// The matrix is applied once after all lines are read; after that the box is computed and
		// the item is marked created.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	
// ____________________________________
	@Override
	public List<String> getMyInnerDescription()
	{
		// The matrix lines come first and the FOV line last, in the "FOV:: value" form that
		// instantiateInnerFieldsWithThisDescription parses back.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("FOV:: " + m_fieldOfView);
		return lines;
	}
	
	
// ____________________________________
	@Override
	public void resumeGhostMode()
	{
	}
	
	
// ____________________________________
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		// Returns false only while a manipulator is active; with a null manager it returns true.
		if (editContextManager != null && editContextManager.isSomeManipulatorActive()) return false;
		return true;
	}
	
	
// ____________________________________
	@Override
	public void setInsertVertexMode(boolean val)
	{
		m_bInsertVertexModeIsOn = val;
	}
	
	
// ____________________________________
	/**
	 * Distance to the camera origin (placed by the transformation matrix).
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// An item that is not fully created reports 1E10, a far distance. Otherwise the origin is
		// moved by the matrix to the camera position, and the distance from (x, y, z) to that
		// point is returned.
		if (!isFullyCreated()) return 1E10;
		Points.Point3f center = new Points.Point3f();
		Matrices.Mat4f mtx = getTransformationMatrix();
		mtx.transform(center);
		return RvUtilGeom.distance(x, y, z, center.x, center.y, center.z);
	}
	
	
// ____________________________________
	@Override
	public boolean intersects_raw(RvBoundingBox bb)
	{
		// The camera counts as intersecting only when the valid box contains its center point, and
		// never before it is fully created.
		if (isFullyCreated() && RvBoundingBox.isValid(bb))
			return bb.contains_raw(getCenter());
		return false;
	}
	
	
// ____________________________________
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// A point is contained when distanceTo_raw puts it within 0.001 of the camera.
		if (distanceTo_raw(x, y, z) < 0.001) return true;
		return false;
	}
	
	
// ____________________________________
	@Override
	public String type()
	{
		// contextDependentType returns this same string.
		return "Camera";
	}
	
	
// ____________________________________
	@Override
	public String contextDependentType()
	{
		return type();
	}
	
	
// ____________________________________
	@Override
	public int nbPoints3DHR()
	{
		// The camera has no points or triangles, so every count here is 0, and
		// nbTriangles3DInShape repeats nbTriangles3DHR.
		return 0;
	}
	
	
// ____________________________________
	@Override
	public int nbTriangles3DHR()
	{
		return 0;
	}
	
	
// ____________________________________
	@Override
	public int nbPoints3DInShape()
	{
		return 0;
	}
	
	
// ____________________________________
	@Override
	public int nbTriangles3DInShape()
	{
		return nbTriangles3DHR();
	}
	
	
// ____________________________________
	@Override
	public int classId()
	{
		return classId;
	}
	
	
// ____________________________________
	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Adds the translated field-of-view header to the superclass headers under the same key
		// that getValuesAsMapStrings uses.
		vHeaders.put(CameraProperty.FOV, RvTranslation.getString("Items.ttc.FieldOfView"));
		return vHeaders;
	}
	
	
// ____________________________________
	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		// Stored under CameraProperty.FOV so the value lines up with its header.
		RvUtilFormat.addStringMapExport(CameraProperty.FOV, m_fieldOfView, vValues);
		return vValues;
	}
	
	
// ____________________________________
	/**
	 * Builds the pivot axes (colored lines with cone tips) sized by the manipulator size.
	 */
	private BranchGroup createPivotBG()
	{
		BranchGroup bg = new BranchGroup();
		// ALLOW_DETACH lets this axes group be removed from a live scene.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		
		Transform3D translation = new Transform3D();
		translation.setTranslation(new Vectors.Vector3d(0.0, 0.0, 0.0));
		TransformGroup translationGroup = new TransformGroup(translation);
		translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		// axes lines : coordinates + colors
		LineArray la = new LineArray(6, LineArray.COORDINATES | LineArray.COLOR_3);
		la.setCapability(LineArray.ALLOW_COLOR_READ);
		la.setCapability(LineArray.ALLOW_COLOR_WRITE);
		float navigationTriedreLineSize = 1.0f;
		// With m_manipulatorSize 2.2 the axis length is 1.76. The lines end at 0.9 * 1.76 = 1.584,
		// coneSize is 0.088, and each cone is 0.352 tall.
		float navigationTriedreAxisLength = 0.8f * m_manipulatorSize;
		LineAttributes lattr = new LineAttributes(navigationTriedreLineSize, LineAttributes.PATTERN_SOLID, true);
		lattr.setLineWidth(navigationTriedreLineSize);
		Appearance lapp = new Appearance();
		lapp.setLineAttributes(lattr);
		
		la.setCoordinate(0, new Points.Point3f(0.0f, 0.0f, 0.0f));
		la.setColor(0, RvManipulatorManager.colAxisX);
		la.setCoordinate(1, new Points.Point3f(0.9f * navigationTriedreAxisLength, 0.0f, 0.0f));
		la.setColor(1, RvManipulatorManager.colAxisX);
		la.setCoordinate(2, new Points.Point3f(0.0f, 0.0f, 0.0f));
		la.setColor(2, RvManipulatorManager.colAxisY);
		la.setCoordinate(3, new Points.Point3f(0.0f, 0.9f * navigationTriedreAxisLength, 0.0f));
		la.setColor(3, RvManipulatorManager.colAxisY);
		la.setCoordinate(4, new Points.Point3f(0.0f, 0.0f, 0.0f));
		la.setColor(4, RvManipulatorManager.colAxisZ);
		la.setCoordinate(5, new Points.Point3f(0.0f, 0.0f, 0.9f * navigationTriedreAxisLength));
		la.setColor(5, RvManipulatorManager.colAxisZ);
		Shape3D refShape = new Shape3D(la, lapp);
		translationGroup.addChild(refShape);
		
		// Y axis cone
		float coneSize = 0.05f * navigationTriedreAxisLength;
		Appearance ap = new Appearance();
		Material theMaterial = new Material();
		theMaterial.setAmbientColor(RvManipulatorManager.colAxisY);
		theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
		theMaterial.setDiffuseColor(RvManipulatorManager.colAxisY);
		theMaterial.setSpecularColor(RvManipulatorManager.colAxisY);
		ap.setMaterial(theMaterial);
		// A Java 3D Cone is centred on its origin and points along +Y. Its centre at 1.76 - 0.176
		// = 1.584 therefore spans 1.408 to 1.76, so the tip reaches the full axis length.
		Cone cone = new Cone(coneSize, 4.0f * coneSize, Cone.GENERATE_NORMALS, ap);
		Transform3D tf = new Transform3D();
		tf.setTranslation(new Vectors.Vector3d(0.0, navigationTriedreAxisLength - 2.0f * coneSize, 0.0));
		TransformGroup tg = new TransformGroup(tf);
		tg.addChild(cone);
		translationGroup.addChild(tg);
		
		// X axis cone
		ap = new Appearance();
		theMaterial = new Material();
		theMaterial.setAmbientColor(RvManipulatorManager.colAxisX);
		theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
		theMaterial.setDiffuseColor(RvManipulatorManager.colAxisX);
		theMaterial.setSpecularColor(RvManipulatorManager.colAxisX);
		ap.setMaterial(theMaterial);
		cone = new Cone(coneSize, 4.0f * coneSize, Cone.GENERATE_NORMALS, ap);
		tf = new Transform3D();
		// rotZ(-PI/2) turns the cone's +Y direction to +X; setTranslation then sets only the
		// translation and keeps this rotation.
		tf.rotZ(-Math.PI/2);
		tf.setTranslation(new Vectors.Vector3d(navigationTriedreAxisLength - 2.0f * coneSize, 0.0, 0.0));
		tg = new TransformGroup(tf);
		tg.addChild(cone);
		translationGroup.addChild(tg);
		
		// Z axis cone
		ap = new Appearance();
		theMaterial = new Material();
		theMaterial.setAmbientColor(RvManipulatorManager.colAxisZ);
		theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
		theMaterial.setDiffuseColor(RvManipulatorManager.colAxisZ);
		theMaterial.setSpecularColor(RvManipulatorManager.colAxisZ);
		ap.setMaterial(theMaterial);
		cone = new Cone(coneSize, 4.0f * coneSize, Cone.GENERATE_NORMALS, ap);
		tf = new Transform3D();
		// rotX(PI/2) turns the cone's +Y direction to +Z before it is moved out along that axis.
		tf.rotX(Math.PI/2);
		tf.setTranslation(new Vectors.Vector3d(0.0, 0.0, navigationTriedreAxisLength - 2.0f * coneSize));
		tg = new TransformGroup(tf);
		tg.addChild(cone);
		translationGroup.addChild(tg);
		
		bg.addChild(translationGroup);
		return bg;
	}
	
	
// ____________________________________
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		super.drawOverlay(canvas, draw);
	}
	
	
// ____________________________________
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		try
		{
			// The layout is the matrix followed by the FOV float, which is the order
			// readBinarySpecificData reads back. Any exception is only logged at debug level, so
			// the caller is not told that the write failed.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());
			params.getDataOut().writeFloat(m_fieldOfView);
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	
// ____________________________________
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		try
		{
			// On any exception the method returns false and the item is not marked fully created.
			Matrices.Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);
			m_fieldOfView = dis.readFloat();
			setTransformationMatrix_DUM(mtx);
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	
// ____________________________________
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		// A camera provides no mesh, which matches canProvideMesh returning false.
		return null;
	}
	
	
// ____________________________________
	@Override
	public boolean canProvideMesh()
	{
		return false;
	}
	
	
// ____________________________________
	@Override
	public boolean needOptimisationOCL()
	{
		return true;
	}
	
	
// ____________________________________
	@Override
	public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb)
	{
		return null;
	}
	
	
//_______________________________________________________________________________________
// END class RvCameraItem
}
