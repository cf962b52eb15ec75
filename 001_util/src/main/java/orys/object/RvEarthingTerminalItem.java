/*
 * An element placed with one click and shown as a sphere of fixed radius, compared in two forms: a
 * theoric frame taken from project data and a calculated frame taken from measurement, fitting or
 * editing. Any change to the calculated frame has to be followed by calculateInnerFields, which
 * rebuilds the outline circles, the single vertex and the calculated sphere used by drawing,
 * picking, distance and bounding box queries. Mouse drags and manipulator moves change only the
 * origin of the calculated frame. Point cloud fitting can also reorient it along a local surface
 * normal. The text description path and the binary path both finish with the same sequence:
 * processTheoricData_DUM, then calculateInnerFields, then processFitAlgoData_DUM.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import demolition.RvClippingManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.volumes.RvSphereItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;

import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

public class RvEarthingTerminalItem extends RvElementGCItem {

	/**
	 * Nine CSV properties, one for each component of the three axes of the calculated frame.
	 * getValuesAsMapStrings fills them; getValue and setValueDirect do not serve them.
	 */
	public enum EarthingTerminalProperty implements IProperty{
		
		DIR_X_X(TypeField.LENGTH),	
		DIR_X_Y(TypeField.LENGTH),
		DIR_X_Z(TypeField.LENGTH),
		
		DIR_Y_X(TypeField.LENGTH),
		DIR_Y_Y(TypeField.LENGTH),
		DIR_Y_Z(TypeField.LENGTH),
		
		DIR_Z_X(TypeField.LENGTH),
		DIR_Z_Y(TypeField.LENGTH),
		DIR_Z_Z(TypeField.LENGTH);
		
		private TypeField m_typeField;
		
		private EarthingTerminalProperty(TypeField typeField) {
			this.m_typeField= typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return this.m_typeField;
		}
	};
	
	public static final int classId = 3503;

	@Override
	public int classId() {
		return classId;
	}
	
	@Override 
	public @Reflect String type()
	{
		return "Earthing Terminal";
	}	
	
	@Override
	public @Reflect String getTranslatedName() {
		return RvTranslation.getString("ItemNames.ttc.EarthingTerminal");
	}
	
	/**
	 * Number of points in each circle outline that calculateInnerFields builds around the theoric
	 * and calculated frames.
	 */
	public static final int nbSubdivSection = 32;

	/**
	 * Radius shared by the theoric sphere, the calculated sphere and both circle outlines.
	 */
	public static final double rSphere = 0.050;

	public RvEarthingTerminalItem() {
		super();
		// A single click completes creation; initializeRealStructureFromTheoric_DUM copies this
		// count into m_nbClicks.
		nbClicksNeededForCreation = 1;
	}

	public RvEarthingTerminalItem(RvAppState appState, RvProject project) {
		super(appState, project);
		nbClicksNeededForCreation = 1;
	}

	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {
		// Reuses the parent's detection settings and tunes only its "HELPER" entry. The cast
		// requires that entry to be a RvAlgoDetectionHelperRectangle2D, otherwise a
		// ClassCastException is thrown.
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
		
		final Object helperItem = detectionEntryParamManager.getConfigurationItem("HELPER");
		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)helperItem;
		helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_platine);
		helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_platine);
		helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_platine);
		helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_platine);
		
		helper.boundingRectangleMinSize = 0.0;
		helper.trustTheoricOrientation = false;
		
		helper.refineAltimetryWithPrecision = true;
		helper.planeSearchInHistogramStrategy = 3;
		helper.pointQuality = DepthBufferPointQuality.STANDARD;
		
		// Smudging is enabled only when detection uses images, yet its range and hole parameters
		// are assigned in every case.
		helper.smudge = isDetectionUsingImage()?RvDUS.smudge_rails:false;
		helper.smudgeRange=RvDUS.smudgeRange_rails;
		helper.smudgeHoleRatio=RvDUS.smudgeHoleRatio_rails;
		helper.smudgeHoleRangeInflator=RvDUS.smudgeHoleRangeInflator_rails;
		
		return detectionEntryParamManager;
	}
	
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr) {
		super.processTheoricData_DUM(messageMgr);
		// Returns early when there is no theoric data or no theoric frame, so any earlier
		// m_theoricSphereItem is kept as it was.
		if (m_theoricDataManager==null) return;
		final String theoricSourceLocatorName = (String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		// Fills the source locator name from theoric data only when none is set, so a name chosen
		// earlier is never overwritten.
		if (sourceLocatorName()==null || sourceLocatorName().isEmpty())
			setSourceLocatorName(theoricSourceLocatorName,false);
		if (getTheoricCartesian() == null) return;
		// A new theoric sphere is created on each call, centered on the theoric center and half
		// transparent.
		m_theoricSphereItem = new RvSphereItem(null, getRelatedProject());
		m_theoricSphereItem.setRadius_DUM(rSphere,false);
		m_theoricSphereItem.setCenter_raw(getTheoricCenter(),false);
		m_theoricSphereItem.setTransparency(0.5f,false);
		m_theoricSphereItem.doneCreating_DUM();
	}	
	@Override
	public RvConfigurationManager getPositionComplianceManager() {
		RvConfigurationManager  mgr = new RvConfigurationManager();
		// Fills a fresh manager from the theoric and calculated frames and the theoric U and V
		// lengths, passing -1 as the second argument.
		calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_calculatedCartesian, getRelatedProject());
		return mgr;
	}
	
	@Override
	public List<Point3f> getTheoricRepresentation() {
		return m_theoricCircle;
	}

	@Override
	public List<Point3f> getCalculatedRepresentation() {
		// Becomes null after clearRealData until calculateInnerFields runs again with a calculated
		// frame.
		return m_calculatedCircle;
	}
	
	/**
	 * Update the structure
	 * @return true if some modification were made to the structure (it may have evolve...)
	 */
	@Override	
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		// Drag edit that moves the origin within the plane through the pivot frame's origin,
		// normal to that frame's Z axis. The rays at the drag start and at the current mouse
		// position are both intersected with that plane. Orientation is left unchanged.
		boolean bSomethingWasDone = false;
		if (m_calculatedCartesian == null) 
			return bSomethingWasDone;
		
		// Without an edit context holding a structure modification manager nothing is moved.
		RvConfigurationManager m_structureModificationManager = editContextManager!=null?editContextManager.getStructureModificationManager():null;
		if (m_structureModificationManager== null)
			return bSomethingWasDone;
		
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		
		// In an element panel the view frame is used. Elsewhere the frame cached as "PIVOT
		// CARTESIAN" is reused, so every event of the same drag projects onto the same plane, even
		// though the origin moves between events.
		RvCartesianSystem cartesian = displayContext.isElementGCPanel()?displayContext.getViewCartesianSystem(this)
																		:(RvCartesianSystem)m_structureModificationManager.getConfigurationItem("PIVOT CARTESIAN");
		if (cartesian==null) {
			// A copy, not the live frame, is cached, so later origin changes do not shift the
			// projection plane.
			cartesian = new RvCartesianSystem(m_calculatedCartesian);
			m_structureModificationManager.setConfigurationItem("PIVOT CARTESIAN",cartesian);	
		}

		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		final Point3d pivot = pickRayParam.getPointAtPivot(); 		// pivot
		final Point3d current = pickRayParam.getPointAt(); 			// current

		final Point3d inter = RvUtilGeom.intersectionDroitePlan(cartesian.getOrigin(), cartesian.axisZ_double(), current, pickRayParam.clickedDirection);
		// When a ray has no intersection with the plane, the call ends with false and nothing
		// changes.
		if (inter == null) return bSomethingWasDone;
		
		final Point3d interAtStart = RvUtilGeom.intersectionDroitePlan(cartesian.getOrigin(), cartesian.axisZ_double(), pivot, pickRayParam.clickedDirectionPivot);
		if (interAtStart == null) return bSomethingWasDone;
		
		// interAtStart plus the vector from interAtStart to inter equals inter. For example, start
		// (0,0,0) and current (0.2,0.1,0) give origin (0.2,0.1,0).
		m_calculatedCartesian.setOrigin(
		RvUtilGeom.additionne(
				interAtStart,
				RvUtilGeom.vecteur(interAtStart,inter)));

		bSomethingWasDone = true;	
					
		if (bSomethingWasDone) {
			// Drops fit results, marks the shape stale and rebuilds the derived geometry from the
			// new origin.
			removeFitAlgoData_DUM();
			makeShapeObsolete();
			calculateInnerFields();	
		}
		return bSomethingWasDone;	
	}

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		if(m_theoricCartesian == null)
			return;

		// calculate theoric circle :
		m_theoricCircle = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesian, rSphere,nbSubdivSection));

		// calculate vertices :
		if (m_calculatedCartesian == null )
			return;

		m_calculatedVertices = new ArrayList<Point3f>();
		// The origin is the only vertex, which matches the index 0 used by getHoveredVertexIndex
		// and drawOverlay.
		m_calculatedVertices.add(m_calculatedCartesian.origin());
		m_realDataAvailable = true;
		
		// calculate calculated circle :
		m_calculatedCircle = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesian, rSphere,nbSubdivSection));
		// The calculated sphere is reused across recalculations and only its radius, center and
		// transparency are refreshed.
		if(m_calculatedSphereItem == null)
			m_calculatedSphereItem = new RvSphereItem(null, getRelatedProject());

		m_calculatedSphereItem.setRadius_DUM(rSphere,false);
		m_calculatedSphereItem.setCenter_raw(m_calculatedCartesian.origin(),false);
		m_calculatedSphereItem.setTransparency(0.5f,false);

		m_calculatedSphereItem.doneCreating_DUM();

		// Manipulator size is 110% of the larger theoric length. For example, U=0.2 and V=0.3 give
		// 0.33.
		m_manipulatorSize = 1.1f*(float)Math.max(m_theoricLengthU, m_theoricLengthV);
		
		updateModelOctreeLink();
	}
	
	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
		// Draws the theoric part according to RvDUS.displayTheoric, with the arrow and
		// semi-transparency enabled and with selection and behavior taken into account.
		addShapeToBranchGroup(bg, canvas, RvDUS.displayTheoric, true, true, true, false, false, true);
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}
	
	/**
	 * @return true only if something was effectively added to the branch group
	 */
	private boolean addShapeToBranchGroup(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean bForceAsNotSelectedOrHovered, boolean bForceAsStandardBehavior, boolean bAllowSemiTransparency) {
		// The force flags turn off the selection and hover highlighting. An empty behavior type is
		// used when standard behavior is forced or there is no canvas.
		final boolean isSelected = (!bForceAsNotSelectedOrHovered)?belongsToCurrentSelection():false;
		final boolean isHovered = (!bForceAsNotSelectedOrHovered)?isHoveredOrBelongsToHoveredAssembly():false;
		String behaviorType =  ((!bForceAsStandardBehavior) && (canvas!=null))? getBehaviorType(canvas.panel()):"";
		// Without a theoric frame nothing is drawn, even when a calculated frame exists.
		if(m_theoricCartesian == null)
			return false;
		boolean bSomethingWasDone = false;

		ElementStatus status = ElementStatus.UNSELECTED;
		if (isSelected)
			status = ElementStatus.SELECTED;
		else if (isHovered)
			status = ElementStatus.HOVERED;

		// Only a CRITERIA_COMPLIANT result selects the compliant style. The color is looked up for
		// the unselected status and is used for the selected outline.
		String paramDrawStyle = "CALCULATED NOT COMPLIANT";
		if(isAllCompliant(true) == CRITERIA_COMPLIANT)
			paramDrawStyle = "CALCULATED COMPLIANT";
		
		Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas));

		if (m_calculatedCartesian != null) {
			// Calculated Vertex
			if (isSelected) {
				Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, getBasisColor(), canvas, false);
				
				// dedicated selection color
				LineAttributes lineAttributes = app1.getLineAttributes();
				float lineWidth = (lineAttributes!=null)?lineAttributes.getLineWidth():3.0f;
				int linePattern = LineAttributes.PATTERN_SOLID;
				
				Shape3D shp = RvDEItemHelper.getShapeLinesAsLineArray(m_calculatedCircle, true, isPickable(), 0.0f, RvDisplay3DManager.Color2DToCol3f(col), lineWidth,linePattern);
				
				if(shp!=null) {
					// This capability is set on the selected outline shape. It is
					// only valid before the shape becomes live.
					shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
					bg.addChild(shp);
					bSomethingWasDone = true;
				}
				
			} else {
				// When not selected, the calculated part is a solid sphere. calculateInnerFields
				// guarantees the calculated sphere exists whenever a calculated frame exists.
				Appearance app1 = RvCanvas3D.getAppearanceInstance(status,paramDrawStyle, behaviorType, false, null, getBasisColor(), canvas,bAllowSemiTransparency);

				bg.addChild(RvGeometryManager.createSphereShapeComponent(m_calculatedSphereItem.getCenter(), m_calculatedSphereItem.getRadius(false), app1, isPickable(), null));
				bSomethingWasDone = true;
			}
		}

		// Theoric Contour
		if (bDrawTheoric) {
			if (bDrawArrow) {
				// Scale factor of the arrow drawn along the theoric frame.
				final double scal = 0.03;
				RvElementGCItemHelper.addArrowShapeBG(bg, canvas, m_theoricCartesian, scal, 1, "THEORIC CONTOUR", getBasisColor(), isSelected, isHovered, behaviorType);
			}
			
			// The theoric sphere is drawn only while there is no calculated frame. It relies on
			// processTheoricData_DUM having built m_theoricSphereItem.
			if (m_calculatedCartesian == null) {
				Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, false, null, getBasisColor(), canvas, bAllowSemiTransparency);	
				bg.addChild(RvGeometryManager.createSphereShapeComponent(m_theoricSphereItem.getCenter(), m_theoricSphereItem.getRadius(false), app1, isPickable(), null));
			}
			
			String drawStyle = "THEORIC CONTOUR";
			boolean bOnlyIfSelectedOrHovered = false;
			// When selected or hovered, the contour switches to its selected style and is drawn
			// only in those states.
			if (isSelected||isHovered) {
				drawStyle = "THEORIC CONTOUR SELECTED";
				bOnlyIfSelectedOrHovered = true;
			}
			
			RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircle, getBasisColor(), drawStyle, true, true, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);
			bSomethingWasDone = true;
		}

		return bSomethingWasDone;
	}
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw){

		// Draws the seed point first and the base overlay last, so the handle sits between them.
		drawOverlaySeedPointIfRelevant(canvas, draw);

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		Color colSelected= RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		final Color colLocked = Color.DARK_GRAY;
		Color colNotSelected = RvCanvas3D.getPointColor2D(ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);

		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		displayContext.isElementGCPanel();
		
		// A locked item gets a dark gray handle with a white contour. An editable one uses the
		// basis color for the contour and the selected vertex color for the fill.
		Color poigneeFillColor = colLocked;
		Color poigneeContourColor = Color.WHITE;
		if (bIsEditable) {
			poigneeContourColor = getBasisColor();
			poigneeFillColor = colSelected;
		}
		
		// The handle is hidden during a drag. Its size is 12 when vertex 0 is selected and 6
		// otherwise.
		if(!editContextManager.mouseIsDragged) {
			RvUtilJava2D.drawCircleVertex(getActualCenter(),
					(selectedVertexIndex()==0)?12:6,
					canvas, draw, poigneeContourColor, poigneeFillColor,true, true, RvDisplay3DManager.fillCompositeSelected);
		}

		drawBaseOverlay(canvas, draw);
	}	
	
	/**
	 * Features specific to this type of element
	 */
	@Override
	public List<String> getMyInnerDescription() {
		// Appends a "CALCULATED CARTESIAN:: " line, which
		// instantiateInnerFieldsWithThisDescription parses back.
		List<String> lines = super.getMyInnerDescription();
		if (m_calculatedCartesian != null) {
			lines.add("CALCULATED CARTESIAN:: " + m_calculatedCartesian.getAsString());
		}
		return lines;
	}

	/**
	 * Get features from a string
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,RvSiteStructure siteStructure) {
		// Each line is split on "::". Exactly two parts give the data; any other count gives empty
		// data, which also happens when the data itself contains "::". Only the calculated frame
		// tag is read, and a later line with that tag replaces an earlier one.
		super.instantiateInnerFieldsWithThisDescription(lines,siteStructure);
		String dataStr="";
		for (String line : lines) {	
			final String tmpSplit[] = line.split("::");
			final String tag = tmpSplit[0];
			if (tmpSplit.length==2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";
			
			switch(tag){
			case "CALCULATED CARTESIAN"		:m_calculatedCartesian = new RvCartesianSystem();m_calculatedCartesian.setFromString(dataStr.trim())	;break;
			}
		}

		// Rebuilds state in the same order as readBinarySpecificData: theoric sphere first, then
		// derived geometry, then fit data.
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();	
	}
	
	@Override
	public double distanceToSigned_raw(double x, double y, double z){
		// Returns the signed distance of whichever sphere is nearer by absolute value, or positive
		// infinity when neither exists. For example, theoric -0.02 and calculated 0.01 give 0.01.
		double d = Double.POSITIVE_INFINITY;
		if(m_theoricSphereItem!=null) {
			final double dTheo = m_theoricSphereItem.distanceToSigned_raw(x,y,z);
			if (Math.abs(dTheo) < Math.abs(d) ) d = dTheo;
		}
		if(m_calculatedSphereItem!=null) {
			final double dCalcSphere = m_calculatedSphereItem.distanceToSigned_raw(x,y,z);
			if (Math.abs(dCalcSphere) < Math.abs(d) ) d = dCalcSphere;
		}
		return d;
	}
	
	@Override
	public RvBoundingBox getBoundingBox(){
		// Union of the valid sphere boxes; the result stays empty when neither sphere has a valid
		// box.
		RvBoundingBox bb = new RvBoundingBox();
		if(m_theoricSphereItem!=null) {
			RvBoundingBox theoBB = m_theoricSphereItem.getBoundingBox();
			if (RvBoundingBox.isValid(theoBB)) bb.add(theoBB);
		}
		if(m_calculatedSphereItem!=null) {
			RvBoundingBox calcSphereBB = m_calculatedSphereItem.getBoundingBox();
			if (RvBoundingBox.isValid(calcSphereBB)) bb.add(calcSphereBB);
		}
		return bb;		
	}
	
	@Override
	public List<Point3d> getUtilSurface(Point3d eye){
		// Prefers the calculated sphere, falls back to the theoric one, and returns null when
		// neither exists.
		if(m_calculatedSphereItem!=null) {
			return m_calculatedSphereItem.getUtilSurface(eye);
		}
		else if(m_theoricSphereItem!=null) {
			return m_theoricSphereItem.getUtilSurface(eye);
		}
		return null;
	}
	
	@Override
	public int isAllCompliantOnlyMe_Default() {
		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U")); 		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));		if (val!=1) return val; }

		{ int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));		if (val!=1) return val; }
		
		return 1;
	}
	
	@Override
	public boolean initializeRealStructureFromTheoric_DUM(){

		// With theoric data present the theoric bounding frame is used; otherwise the theoric
		// frame itself.
		RvCartesianSystem theoCartesianToConsider = (m_theoricDataManager != null)?theoricBoundingCartesian():m_theoricCartesian;
		if (theoCartesianToConsider == null)
			return false;
		

		// The calculated frame starts as a copy, so later edits do not alter the theoric source.
		m_calculatedCartesian = new RvCartesianSystem(theoCartesianToConsider);

		m_realDataAvailable = true; 
		
		calculateInnerFields();
		
		// Marks creation as complete by setting the click count to the required number.
		m_nbClicks = nbClicksNeededForCreation;

		setFullyCreated(true);
		
		return true;
	}
	
	
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		if (m_calculatedCartesian == null) return -1;
		if (getRelatedProject()==null) return -1;
		// The origin is converted from data to common coordinates before the pixel test. The
		// result is 0 within the threshold and -1 otherwise, because the origin is the only
		// vertex.
		Point3d P = new Point3d(m_calculatedCartesian.getOrigin());
		getRelatedProject().dataToCommon(P,false);
		final double d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, P.x, P.y, P.z,  canvas, distanceThresholdPix);
		return (d2pix!=Double.POSITIVE_INFINITY)?0:-1;
	}
	
	@Override
	public RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager myReference = super.getCurrentProperties();
		// Stores a copy of the calculated frame. moveLive reads it back as the reference, so each
		// live move applies the whole delta to the starting origin instead of adding up deltas.
		myReference.setConfigurationItem("PIVOT CARTESIAN",new RvCartesianSystem(m_calculatedCartesian));
		return myReference;
	}
		
	@Override
	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta) {	
		// Moves only the origin: the reference origin transformed by the delta matrix. Axes are
		// unchanged.
		if (mtxDelta == null  || params == null) return;
		
		if (m_calculatedCartesian == null 	) return;

		final RvCartesianSystem refCartesian = (RvCartesianSystem)(params.getReferencePropertyField("PIVOT CARTESIAN"));
		if (refCartesian == null) return;
		
		boolean bSomethingWasDone = false;
				
		final ActionType actionType = params.getActionType();
		// A null action type cancels the move, although the type is not otherwise used here.
		if(actionType==null)
			return;
		
		m_calculatedCartesian.setOrigin(RvTransformations.getTransformedPoint(refCartesian.getOrigin(), mtxDelta));
		bSomethingWasDone = true;

		
		if (bSomethingWasDone) {
			makeShapeObsolete();
			calculateInnerFields();		
			removeFitAlgoData_DUM();

		}
		
		return ;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		// Writes the parent data, then a flag, then the calculated frame's matrix only when the
		// flag is true. readBinarySpecificData reads in the same order. Errors are logged and not
		// rethrown.
		super.writeBinarySpecificData(params);
		try {	
			final DataOutputStream dos = params.getDataOut(); 
			boolean hasCalculatedCart = (m_calculatedCartesian != null);
			dos.writeBoolean(hasCalculatedCart);
			if (hasCalculatedCart)
				RvMatrixTransformation.writeBinary(m_calculatedCartesian.getTransformInnerToParent(), dos);	
		} catch (Exception e) {Rvlog.logger.error(Rvlog.toString(e));}		
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format){
		super.readBinarySpecificData(dis, versionId, format);
	
		final String version = ((versionId!=null)?versionId:"V1.0").trim().toLowerCase();
		
		try {
			// When the flag is false, m_calculatedCartesian keeps whatever value it already had.
			boolean hasCalculatedCart = dis.readBoolean();
			if (hasCalculatedCart) {
				Mat4f mat = RvMatrixTransformation.readBinary(dis, false);
				m_calculatedCartesian = new RvCartesianSystem(mat);
			}
			
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();
			
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return true;
	}
	
	@Override
	public Point3f getCenter() {
	  // Null until a calculated frame exists.
	  if (m_calculatedCartesian == null) return null;
	  return m_calculatedCartesian.origin();
	}
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds center columns and nine axis component columns; getValuesAsMapStrings fills the
		// same keys.
		final Map<IProperty,String>  vHeaders= super.getHeadersCSV();
		vHeaders.put(ItemProperty.CENTER_X, "center.x") ;
		vHeaders.put(ItemProperty.CENTER_Y, "center.y") ;
		vHeaders.put(ItemProperty.CENTER_Z, "center.z") ;	
		vHeaders.put(EarthingTerminalProperty.DIR_X_X, "DirX.x") ;
		vHeaders.put(EarthingTerminalProperty.DIR_X_Y, "DirX.y") ;
		vHeaders.put(EarthingTerminalProperty.DIR_X_Z, "DirX.z") ;
		
		vHeaders.put(EarthingTerminalProperty.DIR_Y_X, "DirY.x") ;
		vHeaders.put(EarthingTerminalProperty.DIR_Y_Y, "DirY.y") ;
		vHeaders.put(EarthingTerminalProperty.DIR_Y_Z, "DirY.z") ;

		vHeaders.put(EarthingTerminalProperty.DIR_Z_X, "DirZ.x") ;
		vHeaders.put(EarthingTerminalProperty.DIR_Z_Y, "DirZ.y") ;
		vHeaders.put(EarthingTerminalProperty.DIR_Z_Z, "DirZ.z") ;
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		final Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		
		// no need to calculate anything without a calculated cartesian
		if(m_calculatedCartesian != null) {
			Point3f center = m_calculatedCartesian.origin();
			
			// project reference
			final RvProject project = getRelatedProject();

			// coordinate system
			final RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
			// Values are expressed in a copy of the current coordinate system. The center goes
			// through the point conversion and the axes through the vector conversion.
			final RvCoordinateSystem CurrentCS = selectionManager.getCopyCurrentCoordinateSystem();

			// real center and directions
			final Point3d centerReal = IRvProject.fromProjectDataToDestReal(center.toPoint3d(), project, CurrentCS);
			
			final Vector3f dirX = m_calculatedCartesian.axisX();
			final Vector3f dirY = m_calculatedCartesian.axisY();
			final Vector3f dirZ = m_calculatedCartesian.axisZ();
			final Vector3d dirRealX = IRvProject.fromProjectDataToDestReal(dirX.toVector3d(), project, CurrentCS);
			final Vector3d dirRealY = IRvProject.fromProjectDataToDestReal(dirY.toVector3d(), project, CurrentCS);
			final Vector3d dirRealZ = IRvProject.fromProjectDataToDestReal(dirZ.toVector3d(), project, CurrentCS);
	 
			RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, centerReal.z, vValues);
			
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_Z, dirRealX.z, vValues);
			
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_Z, dirRealY.z, vValues);
			
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_Z, dirRealZ.z, vValues);
		}
		
		return vValues;
	}
	
	
	@Override
	public boolean fitToPointCloud() {
		// Requires real data, a calculated frame, a project, a main campaign and its spatial
		// index; if any is missing it returns false and nothing changes.
		if(!realDataAvailable())
			return false;
		if (m_calculatedCartesian == null) return false;
		if (getRelatedProject()==null) return false;
		RvAcquisitionCampaign mainCampaign = getRelatedProject().getMainAcquisitionCampaign();
		if (mainCampaign==null) return false;
		RvSpatialIndexingHelper sih = mainCampaign.spatialIndexingHelper();
		if (sih==null) return false;
		
		boolean bSomethingWasDone = false;
		RvPointCloudNormalCalculator normalCalc = RvPointCloudNormalCalculator.getLocalNormal(
				m_calculatedCartesian.getOrigin(), 
				getRelatedProject(), 
				0.1, 
				sih, 
				2,
				null, 
				RvClippingManager.getMaskPredicate(false,0), 
				true, 
				true);
		// Accepts the local normal only when its score is below 0.010. Otherwise nothing changes
		// and the method returns false.
		if (normalCalc!=null && normalCalc.normal!=null && normalCalc.score<0.010) {
			// Realigns the frame to the normal at the same origin, then moves the origin along the
			// new Z axis to the barycenter's height. For example, a barycenter at local Z 0.004
			// shifts the origin 0.004 along Z.
			m_calculatedCartesian = m_calculatedCartesian.getAdjustedCartesian(m_calculatedCartesian.getOrigin(), normalCalc.normal);
			double baryZ = m_calculatedCartesian.getLocalZ(normalCalc.barycenter);
			m_calculatedCartesian.setOrigin(m_calculatedCartesian.localToGlobal(0.0, 0.0, baryZ));
			bSomethingWasDone = true;
		}

		if (!bSomethingWasDone) return false;		

		// Unlike the drag and move paths, fit data is not removed here.
		makeShapeObsolete();
		calculateInnerFields();
		return true;
	}	
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Adds RvPlatineAncrageItem's plate properties to the parent's stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(RvPlatineAncrageItem.PlateProperty.values()));
	}
	
	@Override
	public Object getValue(IProperty prop){
		// Other properties go to the parent. Earthing terminal properties are logged as unhandled
		// and return null.
		final EarthingTerminalProperty propEATR=prop.as(EarthingTerminalProperty.class);
		if (propEATR==null) return super.getValue(prop);
		
		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
		return null;
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents){
		final EarthingTerminalProperty propEATR=prop.as(EarthingTerminalProperty.class);
		// Other properties go to the parent. Earthing terminal properties are logged as unhandled,
		// left unchanged, and the call returns false.
		if (propEATR==null) return super.setValueDirect(prop, newValue,bFireEvents);
		
		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
		return false;
	}
	
	@Override
	public List<Pair<String, String>> getExportProperties(String stype) {
		// Rows come in a fixed order: code, two metadata entries (empty string when missing),
		// status, comments, conformance, then seven deviations. The "D: IR" row reads the UV
		// deviation key.
		List<Pair<String, String>> properties = new ArrayList<Pair<String, String>>();
		
		properties.add(new Pair<String, String>("ECS code", this.getUniqueReference()));

		List<String> metadataKeys = new ArrayList<String>();			
		metadataKeys.add("GType");
		metadataKeys.add("Information Source");

		for ( String key : metadataKeys ) {
			String val = this.getStringMetadata( key );
			properties.add(new Pair<String, String>( key, val != null ? val : "" ));
		}
				
		properties.add(new Pair<String, String>( "Status", this.getUniqueRefWorkflowStatus() ));
		properties.add(new Pair<String, String>( "Comments", this.getUniqueRefComments() ));
		
		properties.add(new Pair<String, String>( "Conformance", this.getStringUniqueRefDACNoUnit( "ASK_IF_ALL_COMPLIANT_SHORTSTRING" ) ));			
		properties.add(new Pair<String, String>( "D: X (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_X_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: Y (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_Y_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: Z (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_Z_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: U (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_U_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: V (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_V_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: N (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_N_MILLI" ) ));
		properties.add(new Pair<String, String>( "D: IR (mm)", this.getStringUniqueRefDACNoUnit( "ASK_D_UV_MILLI" ) ));		
		
		return properties;
	}
	
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		// Invalid items return no hit.
		if(!isValid())
			return null;
	
		IRvMutableSpatialIndexingRecord rec=null;
		// Among the hits on the two spheres, the one nearest the eye is kept. Because rec starts
		// as null, a theoric hit is always taken first.
		if(m_theoricSphereItem!=null) {
			final IRvMutableSpatialIndexingRecord rec2 = m_theoricSphereItem.getRayCastedSurfaceElement_raw(eye, dir);
			if (rec2!=null) {
				// keep closer record to the front
				if (rec==null ||
						  RvUtilGeom.distance(eye, rec2.getCoordsD()) < RvUtilGeom.distance(eye, rec.getCoordsD()) ) rec = rec2;
			}
		}
		if(m_calculatedSphereItem!=null) {
			final IRvMutableSpatialIndexingRecord rec2 =  m_calculatedSphereItem.getRayCastedSurfaceElement_raw(eye, dir);
			if (rec2!=null) {
				// keep closer record
				if (rec==null ||
						 RvUtilGeom.distance(eye, rec2.getCoordsD()) < RvUtilGeom.distance(eye, rec.getCoordsD()) ) rec = rec2;
			}
		}
		
		return rec;
	}
	
	@Override
	public void clearRealData(boolean clearRealData) {
		// Drops the calculated sphere, circle and frame before the parent call; the theoric data
		// is kept.
		m_calculatedSphereItem = null;
		m_calculatedCircle = null;
		m_calculatedCartesian = null;
		super.clearRealData(clearRealData);
	}

	/**
	 * The theoric sphere is rebuilt by processTheoricData_DUM. The calculated sphere is created
	 * once by calculateInnerFields and reused after that.
	 */
	private RvSphereItem m_theoricSphereItem;
	private RvSphereItem m_calculatedSphereItem;

	/**
	 * These start as empty lists and are later replaced by fixed-size lists from
	 * calculateInnerFields.
	 */
	private List<Point3f> m_calculatedCircle = new ArrayList<Point3f>();
	private List<Point3f> m_theoricCircle = new ArrayList<Point3f>();

}
