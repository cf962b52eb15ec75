/*
 * Models a sphere as an inner radius m_radius placed in space by the item's transformation matrix,
 * with the center taken from that matrix. Two clicks create it: the first sets the center and the
 * second sets the radius from a screen point. Afterwards it is edited through its center and eight
 * bounding-cube corner handles, and it exposes area and volume as properties. Containment, signed
 * distance, ray casting and box tests pass the global center and radius to RvAlgoSphere. In
 * "autofit" create mode, each center or radius change queues a job on a lazily built
 * RvBoxSegmentor. Its progress and result callbacks keep a fitted box in metadata under
 * KEY_FITTED_BOX, which is drawn as satellite geometry; acknowledging the edit turns that box into
 * a real item and deletes the sphere. Description lines, PDMS export, meshing and point-cloud
 * simulation round out the type.
 */
package object.obj3d.volumes;

import algo.IRvRegion;
import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.util.Pair;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvBoxSegmentor;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimSphere;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvScenegraphHelper;

import lorranix.RegionContainer;

public class RvSphereItem extends RvCircleItem
{
	/**
	 * Class identifier returned by classId().
	 */
	public static final int classId		=	3408							;

	/**
	 * Legacy parameter keys; setParameters_DUM still matches PROP_CENTER and PROP_RADIUS against
	 * lower-cased tags, so incoming tags are matched regardless of case.
	 */
	@Deprecated
	public static final String PROP_CENTER		="center"					;
	@Deprecated
	public static final String PROP_RADIUS		="radius"					;
	@Deprecated
	public static final String PROP_DIAMETER	="diameter"					;
	@Deprecated
	public static final String PROP_AREASURF	="area"						;
	@Deprecated
	public static final String PROP_AREAUV		="areauv"					;
	@Deprecated
	public static final String PROP_VOLUME		="volume"					;

	/**
	 * Compared with m_nbClicks in updateStructureAtGivenStage_finish: creation is complete when
	 * the click count reaches 2.
	 */
	private static final int nbClicksNeededForCreation	= 2				;
	/**
	 * Template key passed to RvGeometryManager.getGeometryInstance in createGeometryInstance.
	 */
	private static final String sphereTemplate			= "SPHERE_32"	;
	/**
	 * Value of m_createMode that switches on the autofit path: the sphere geometry is hidden,
	 * segmentor jobs run, and a dedicated overlay and teardown are used.
	 */
	private static final String createModeAutofit		= "autofit"		;
	/**
	 * Metadata key under which the fitted RvDEItem lives from the first segmentor result until
	 * acknowledgeStructureModificationDone moves it into the DE.
	 */
	private static final String KEY_FITTED_BOX			= "fittedBox"	;

	/**
	 * Octree nodes loaded for segmentor jobs; the same map is passed to every addJob call and is
	 * released with RvPointCloudOctreeNode.unloadNodes when autofit ends.
	 */
	private Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> m_createModeAutofitTemporarilyLoadedNodes = new HashMap<>();
	/**
	 * Set only by the "createmode" parameter in setParameters_DUM; every check calls equals on the
	 * constant, so a null mode simply means "not autofit".
	 */
	private String m_createMode;
	/**
	 * Creation progress: 0 before any click, 1 once the center is placed, 2 once the radius is
	 * set; only addVertex increments it, and it never goes past 2.
	 */
	private int m_nbVertices = 0;


	@Override
	public int classId () {
		return classId							;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Parent properties first, then AREA and VOLUME from this class.
		return Stream.concat( super.getAllPropertiesStream(), Stream.of (SphereProperty.values()));
	}
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV()				;
		// The circle's own AREA column is relabelled as the UV surface, while the sphere's AREA
		// column gets the true surface label.
		vHeaders.put(RvCircleItem.CircleProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurfaceuv")); 
		vHeaders.put(SphereProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface")); 
		vHeaders.put(SphereProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume")); 
		return vHeaders;
	}
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> mValues = super.getValuesAsMapStrings()		;
		insertValuesAsMapStrings(mValues, RvCircleItem.CircleProperty.AREA, SphereProperty.VOLUME);
		addPropertyToLineCSV(SphereProperty.VOLUME, mValues);
		return mValues;
	}
	
	// ===========================================================================
	// Mise à jour de la fitted box
	// ===========================================================================
	
	private void onFittedBoxOnGoing(double onGoingProgress) {
		// The progress value is not used here; drawOverlay reads it back from the event manager.
		// Marking the shape obsolete and firing APPEARANCE_MODIFIED makes the progress arc
		// repaint.
		makeShapeObsolete();
		fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, true);
	}
	
	private void onFittedBoxUpdated(RvGenericBoxItem box) {
		// A null or invalid segmentor result is dropped, so the previously fitted box, if any,
		// stays as it was.
		if (box==null || !box.isValid()) {return;}
		RvCartesianSystem cartesianUHV = box.getUnitScaledInnerCartesianSystem();

		// The box dimensions along U, V and height become the extents of the fitted box below.
		double lengthU = box.getDimensionU(false);
		double lengthV = box.getDimensionV(false);
		double lengthH = box.getHeight(false);
		if (RvBoxSegmentor.LOG_DEBUG) RvLogger.theBernard.printLn("fittedBox lengths = " + lengthU + ", " + lengthV + ", " + lengthH);
		
		// The new frame keeps the origin and X axis of the box's scaled inner system and uses the
		// opposite of its Z axis as the Y axis.
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(cartesianUHV.origin());
		Vector3f axisX = cartesianUHV.axisX();
		Vector3f axisY = cartesianUHV.axisZ();
		axisY.negate();
		cartesian.setAxis(axisX, axisY, false, false);
		
		RvDEItem fittedBox = null;
		// The first result creates the fitted box with the sphere's transparency and view flags
		// and stores it as metadata; later results reuse the stored item.
		if (getMetadata(KEY_FITTED_BOX) instanceof RvDEItem) {
			fittedBox = (RvDEItem)getMetadata(KEY_FITTED_BOX);
		} else {
			fittedBox = RvGenericBoxItem.createBox(cartesian, 
				getRelatedProject(), 
				lengthU, lengthV, lengthH,
				"", 
				overridenTransparency(), 
				false, false, isDrawnOn3DView(), isDrawnOnPovView(), isDrawnOnTopView());
			fittedBox.doneCreating_DUM();
			addMetadata(KEY_FITTED_BOX, fittedBox, false);
		}
				
		// Extents are reset to a box centered on the frame origin, e.g. lengths 2, 4 and 1 give
		// -1..1, -2..2 and -0.5..0.5.
		if (fittedBox instanceof RvGenericBoxItem) {
			RvGenericBoxItem boxItem = (RvGenericBoxItem)fittedBox;
			boxItem.set_DUM(cartesian, 
				-0.5*lengthU, -0.5*lengthV, -0.5*lengthH, 
				0.5*lengthU, 0.5*lengthV, 0.5*lengthH
			);
		} else {
			// Any other item type is only logged; its inner fields and shape are still refreshed
			// below.
			Rvlog.logger.debug("Case of a fitted object that is not a box : NOT IMPLEMENTED YET, but could be a great idea");
		}

		// The event is fired on the sphere, not on the box, because until acknowledgement the box
		// exists only as this sphere's metadata and is drawn through its satellite branch group.
		fittedBox.calculateInnerFields();
		fittedBox.makeShapeObsolete();
		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
	}
	
	// ===========================================================================
	// 
	// ===========================================================================

	@Override
	public int nbVertices () {	return m_nbVertices;	}
	
	/**
	 * Created on the first autofit update, and killed in terminateCreateModeAutofitWhenRelevant.
	 */
	protected RvBoxSegmentor m_boxSegmentor				;
	/**
	 * Relays segmentor progress and results to this sphere and listens to the edit context; set to
	 * null at teardown.
	 */
	private MyBoxSegmentorEventManager m_boxSegmentorEventManager;
	/**
	 * Application-wide mouse listener installed together with the segmentor and removed at
	 * teardown.
	 */
	protected AWTEventListener m_boxSegmentorEventListener;
		
	// ===========================================================================
	// Constructeurs
	// ===========================================================================

	public RvSphereItem () {
		super();
	}

	public RvSphereItem (RvAppState appState, RvProject project) {
		super(appState, project);
	}
		
	@Override
	public boolean isValid() {
		// A sphere is valid only once its center is set and its radius is nonzero;
		// calculateInnerFields replaces a zero radius with an epsilon, so after it runs validity
		// depends on the center alone.
		if ((!m_isCenterValid)||(m_radius==0))
			{return false;}
		else
			{return true;}
	}
	
    // ===========================================================================
	// Initialisation à partir de la description et des vertices
	// ===========================================================================


	@Override
	public void calculateInnerFields()
	{
		setTransformationMatrix_DUM( getTransformationMatrix() );
		// Both boxes are recreated before the validity check, so an invalid sphere ends up with
		// empty bounding boxes.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		
		if (m_radius==0)
			{m_radius=(float)RvAlgoSettings.geometryEpsilon;}

		
	    // Provisional size, set before the validity check so that even an incomplete sphere has a
	    // manipulator size.
	    m_manipulatorSize = 1.1f * getTransformationScale() * m_radius;
	    if (!isValid()) {return;}


		// Inner box in the local frame: the cube from -r to +r on each axis.
		m_innerBB.add( -m_radius,-m_radius,-m_radius );
		m_innerBB.add( +m_radius,+m_radius,+m_radius );

		// On se place dans le système cartésien pour le calcul du BB global
		Point3f center = getCenter();
		double cx=center.x, cy=center.y, cz=center.z;
		
		// The global box uses the global radius around the center, e.g. center (1,2,3) and radius
		// 0.5 give (0.5,1.5,2.5) to (1.5,2.5,3.5).
		float rGlobal = getRadius(false);		
		m_BB.add( cx-rGlobal,cy-rGlobal,cz-rGlobal );
		m_BB.add( cx+rGlobal,cy+rGlobal,cz+rGlobal );
		
		if (m_BB.isValid()){
			// For the cube all three lengths are 2r, so this is 1.1 × scale × 2r, which is twice
			// the provisional size.
			m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		
		updateModelOctreeLink();
	}

	// ===========================================================================
	// Contrôleur paramètres
	// ===========================================================================
	@Deprecated
	@Override
	public boolean setParameters_DUM(String params)
	{
		// Null or empty parameters count as fully understood.
		if ((params == null) || ("".equals(params))) {			return true;		}
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params)	;
		boolean bEverythingCouldBeAnalyzed = true							;
		if (paramMgr != null)
		{
			Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
			for (Map.Entry<Object, Object> entry : set)
			{
				String tag = (String)entry.getKey();
				String valStr = (String)entry.getValue();
				
				// Tags are lower-cased and then matched against the lower-case constants.
				switch (tag.toLowerCase() )
				{
					case PROP_RADIUS :
						// The raw radius is stored unchecked; calculateInnerFields below replaces
						// only an exact zero.
						m_radius = Float.parseFloat( valStr );
						break;							
					case PROP_CENTER :
						// The center is three tokens separated by single spaces, with axes
						// reordered and the first one negated: "a b c" gives x = -a, y = c, z = b.
						// Fewer than three tokens throws.
						String[] strSplit = valStr.split(" ");
						float x = - Float.parseFloat( strSplit[0].trim() );
						float y =   Float.parseFloat( strSplit[2].trim() );
						float z =   Float.parseFloat( strSplit[1].trim() );
						setCenterTransformation_DUM( x,  y,  z);
						break;							
					case "createmode" :
						// The value is stored verbatim; "autofit" turns on the autofit path.
						m_createMode = valStr;
						break;
					default :
						{
						// An unknown tag does not stop parsing; it only makes the method return
						// false.
						bEverythingCouldBeAnalyzed = false;
						break;
						}
				}
			}
			// The shape and derived fields are rebuilt once, after all entries are applied.
			makeShapeObsolete();
			calculateInnerFields();
			return bEverythingCouldBeAnalyzed;
		}
		else
		{
			// If the parser returns null, nothing is applied and the method still reports success.
			return bEverythingCouldBeAnalyzed		;		
		}
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable( IProperty prop , Object context) {
		// as() yields null for properties that are not SphereProperty values, and those go to the
		// parent.
		SphereProperty propSphere = prop.as(SphereProperty.class) ;
		if ( propSphere == null ) 
			{	
				return super.isPropertyEditable(prop, context);
			}
		// VOLUME follows the lock state; AREA is always read-only because it is derived from the
		// radius.
		IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED ;
		switch ( propSphere )
			{
				case AREA :	return IProperty.EditableState.READ_ONLY;
				case VOLUME : return editable;
				default : Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".isPropertyEditable("+prop+")");
				return IProperty.EditableState.READ_ONLY;
			}
	}

	@Override
	public Object getValue ( IProperty prop ) {
		SphereProperty propSphere = prop.as(SphereProperty.class) ;
		if ( propSphere == null ) {	return super.getValue(prop); }

		// Values are always reported in the global system, so they include the transformation
		// scale.
		boolean bInLocalSystem = false;
		switch ( propSphere )
			{
				case AREA : return new RvMeasurement<UnitOfSurface>(UnitOfSurface.PIVOT, getSurfaceArea(bInLocalSystem));
				case VOLUME :return new RvMeasurement<UnitOfVolume>(UnitOfVolume.PIVOT, volume(bInLocalSystem));
				default : {
					Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
					return null;
				}
			}
	}

	@Override
	public boolean setValueDirect( IProperty prop, Object newValue, boolean bFireEvents ) {
		SphereProperty propSphere = prop.as(SphereProperty.class) ;
		if ( propSphere == null ) {	return super.setValueDirect( prop, newValue, bFireEvents ); }
		
		// The old value is captured before the change so that compileAndInformWorld can report it.
		Object oldValue = getValue(prop)	;
		switch ( propSphere )
			{
				case AREA:
					// Area cannot be set directly.
					return false;

				case VOLUME :
					if (newValue instanceof RvMeasurement<?>) {
						RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
						if ( measurement.is(DimensionUniverse.VOLUME) ) {
							// Converts to cubic metres and solves V = 4/3·π·r³ for r, e.g. V =
							// 4.18879 gives r³ = 1 and r = 1; setRadius then applies its lower
							// bound.
							double newDValue = measurement.convertTo(UnitOfVolume.METRE3).doubleValue();
							double radius3 = newDValue / (4.0/3.0*Math.PI);
							setRadius(Math.pow(radius3,1.0/3.0), bFireEvents);
							compileAndInformWorld( prop, oldValue, true, bFireEvents, bFireEvents);
							return true;
						}
					}
					// Anything that is not a volume measurement is rejected without change.
					return false;
					
				default :
					{
					Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
					return false;
					}
			}			
	}
	
  @Override
  public void setRadius(double val, boolean bFireEvents) {
		// Contrôle borne inf du rayon
		if (val<0)							{ val = -val;								}
		if (val< RvAlgoSettings.geometryEpsilon/2 )	{ val =  RvAlgoSettings.geometryEpsilon/2;	}
		// Area and volume are read before the parent changes the radius, so the change events
		// below carry the previous values.
		RvMeasurement<UnitOfSurface> oldSurface = new RvMeasurement<UnitOfSurface>(UnitOfSurface.METRE2, getSurfaceArea(false));
		RvMeasurement<UnitOfVolume> oldVolume   = new RvMeasurement<UnitOfVolume> (UnitOfVolume.METRE3, volume(false));
		super.setRadius(val, bFireEvents);		
		dispatchPropertyChange(SphereProperty.AREA, oldSurface);
		dispatchPropertyChange(SphereProperty.VOLUME, oldVolume);
  }

	
  /** Surface area of the Sphere (in m²) */
	public double getSurfaceArea( boolean bInLocalSystem )
	{
	    // An invalid sphere reports 0 here, whereas the raw variant returns -1.
	    if (!isValid())									{return 0;}
	    double area = areaSurface_raw();
	    if (bInLocalSystem) {
	    		// The local value divides by the scale squared, e.g. a global area of 4π at scale
	    		// 2 gives π.
	    		area /= getTransformationScale()*getTransformationScale(); 
	    }
	    return area;
	}
	public double areaSurface_raw()
	{
		if (!isValid()) {return -1;}
		
		// Uses the global radius, e.g. r = 2 gives 16π ≈ 50.27.
		double r = getRadius(false);
		return 4.0*Math.PI*r*r;
	}

	/** Volume of the Sphere (in m3) */	
	public double volume( boolean bInLocalSystem )
	{
	    if (!isValid())									{return 0;}
	    double vol = volume_raw();
	    if (bInLocalSystem) {
	    		// The local value divides by the cube of the scale.
	    		vol = vol / (getTransformationScale()*getTransformationScale()*getTransformationScale());
	    }
	    return vol;
	}
	@Override
	public double volume_raw()
	{
		if (!isValid()) {return -1;}
		
		double r = getRadius(false);
		// For example r = 1 gives 4.18879.
		return 4.0*Math.PI*r*r*r / 3;
	}
	
	public boolean setCenter( Point3d pCenter )
	{
		// A null center is refused with false; otherwise the previous center is sent with the
		// change event.
		if (pCenter == null) return false;
		
		Point3f ptCenterOld =  getCenter();
		setCenter_DUM(pCenter);
		dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, ptCenterOld);
		return true;
	}
	
    // ===========================================================================
	// Interaction vertices et création
	// ===========================================================================

	@Override
	public void addVertex(RvEditContextManager editContextManager,
		RvCanvas3D canvas,
		Point3d pt,
		Vector3d clickedDirection,
		RvLocator locator,
		boolean bRecalculateShape)
	{
		// The center is stored in the data system, while the radius click below is projected to
		// the screen from the common-system point.
		Point3d PinDataSys =  IRvProject.common2Data(pt, getRelatedProject() );
		Rvlog.logger.debug("addVertex");
		// The first click sets the center and the second sets the radius; later clicks change
		// nothing.
		if (m_nbVertices == 0)
		{
			setCenter( PinDataSys );
			m_nbVertices++;
		}
		else if (m_nbVertices==1) {
			// Pixel coordinates are truncated to int for adjustRadius.
			Point2d topLeftCorner2D = canvas.get3DTo2DPoint(pt);
			adjustRadius( canvas, (int)topLeftCorner2D.x, (int)topLeftCorner2D.y);
			m_nbVertices++;
			makeShapeObsolete();
		}
	}
	
	@Override
	public void moveVertex(RvEditContextManager editContextManager,
		RvCanvas3D canvas,
		Point3d toThisPosition, 
		int i,
		RvLocator locator,
		boolean bRecalculateShape)
	{
		// With at most two vertices, only index 0 (center) and index 1 (radius point) get past
		// this check.
		if ((i==-1) || (i>=nbVertices()) || (toThisPosition==null))
			{return;}

		Point3d PinDataSys =  IRvProject.common2Data(toThisPosition, getRelatedProject() );
		
		boolean bSomethingWasDone = false;
		if (i==0) {
			this.setCenter(PinDataSys);
			bSomethingWasDone = true;
		}

		else if (i==1)
		{
			Point2d topLeftCorner2D = canvas.get3DTo2DPoint(toThisPosition);
			
			adjustRadius( canvas,
					(int)topLeftCorner2D.x,
					(int)topLeftCorner2D.y);
			bSomethingWasDone = true;
		}
		
		if (bSomethingWasDone) {
			makeShapeObsolete();
			// In autofit mode every valid edit queues a new segmentation without cancelling the
			// running job.
			if ( createModeAutofit.equals(m_createMode) && (isValid()) ) {
				POC_updatePointCloudFittedBox(false);
			}
		}
	}	
	
	/**
	 * Requires the main campaign octree with a default context and a valid sphere. The first call
	 * builds the segmentor, wires the listeners, turns on both axis super constraints and installs
	 * the mouse hook. Every call then queues a job with the center, global radius, adaptive voxel
	 * size, minimum fill ratio, coordinate system, axis constraint and loaded-node map.
	 */
	private void POC_updatePointCloudFittedBox(boolean bCancelCurrentJob) {
		RvProject project = this.getRelatedProject();
		RvPointCloudOctree octree = project.getMainCampaignOctree();
		RvOctreeContext context = (octree!=null) ? octree.defaultContext() : null;
		if ((context==null) || (!isValid())) {
			return;
		}
		
		// The wheel listener created below captures this first csDest and keeps using it, while
		// later jobs queued by this method get a fresh copy.
		IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		if (m_boxSegmentor==null) {			
			// Instanciation
			m_boxSegmentor = new RvBoxSegmentor();

			// Listeners
			Consumer<Double> onGoingConsumer = (Double onGoingProgress) -> {
				onFittedBoxOnGoing(onGoingProgress);
			};
			Consumer<RvGenericBoxItem> resultConsumer = (RvGenericBoxItem box) -> {
				onFittedBoxUpdated(box);
			};
			// The consumers route progress to onFittedBoxOnGoing and results to onFittedBoxUpdated
			// on this sphere.
			m_boxSegmentorEventManager = new MyBoxSegmentorEventManager(this, onGoingConsumer, resultConsumer);
			{
				// Listener du contexte d'édition
				RvEditContextManager.getCurrent().addListener(m_boxSegmentorEventManager);				
				
				// Listeners du job
				m_boxSegmentor.addListener(m_boxSegmentorEventManager);
				
				// Both constraints are switched on once and announced through
				// EDIT_CONSTRAINTS_CHANGED; teardown announces RELEASE_EDIT_CONSTRAINTS.
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisY_Motor(true);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisX_Motor(true);
			}
			if (RvAppState.getCurrent()!=null) {
				RvAppState.getCurrent().processChangeInApplication( RvAppState.OperationType.EDIT_CONSTRAINTS_CHANGED, null);
			}
			
			// Listener permettant d'ajuster le diamètre : [Ctrl]+[MouseScrollWheel]
			// [MouseDown]+[MouseUp] sans glisser permet de terminer l'édition
			m_boxSegmentorEventListener = new AWTEventListener() {
				// Records whether a drag happened between press and release, so a plain click can
				// be told apart from a drag.
				private boolean m_mouseDragged;
				
				@Override
				public void eventDispatched(AWTEvent event) {
					// Only unit scrolling is handled; block scrolling falls through unchanged.
					if ((event instanceof MouseWheelEvent)
					&&  (((MouseWheelEvent)event).getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL)
					) {
						MouseWheelEvent e = (MouseWheelEvent)event;
						if ((e).isControlDown()) {
							int unitsToScroll = e.getUnitsToScroll();						
							// A negative unit count grows the radius by 10% and a positive one
							// shrinks it by 10%, e.g. 2.0 becomes 2.2 or 1.8.
							double newRadius = ((unitsToScroll<0) ? 1.1 : 0.9) * getRadius(false);
							Rvlog.logger.error("MouseWheel intercepted : old radius = " + getRadius(false) + ", new radius = " + newRadius);
							setRadius(newRadius, true);
							calculateInnerFields();
							// Passes true for the flag that POC_updatePointCloudFittedBox
							// otherwise receives as bCancelCurrentJob.
							m_boxSegmentor.addJob( new Point3d(getCenter()), getRadius(false), 
	                  RvBoxSegmentor.getAdaptiveVoxelSize(getRadius(false)), RvAlgoSettings.boxSegmentorMinFillRatio, getRelatedProject(),
	                  csDest, RvEditContextManager.getCurrent().getSuperConstraintOnAxis(),
	                  m_createModeAutofitTemporarilyLoadedNodes, true);
							// The wheel event is consumed so its target does not process it
							// further.
							e.consume();
						}
					} else if ((event instanceof MouseEvent)) {
						MouseEvent mouseEv = (MouseEvent) event;
						switch (mouseEv.getID()) {
		    				// A press clears the drag flag and a drag sets it; a release without a
		    				// drag ends create mode and acknowledges the edit, which turns the
		    				// fitted box into a real item.
		    				case MouseEvent.MOUSE_PRESSED : m_mouseDragged = false;	break;
		    				case MouseEvent.MOUSE_DRAGGED : m_mouseDragged = true;	break;
		    				case MouseEvent.MOUSE_RELEASED : 
		    					if (!m_mouseDragged) {
		    						RvAppState.getCurrent().terminateCreateMode(null);
		    						RvSphereItem.this.acknowledgeStructureModificationDone();
		    					}
		    					m_mouseDragged = false;
		    					break;
		    				default:
		    			}
					}
				}
			};
			// Registered on the default toolkit, so it sees mouse, motion and wheel events from
			// every component of the application.
			Toolkit.getDefaultToolkit().addAWTEventListener( m_boxSegmentorEventListener, AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK|AWTEvent.MOUSE_WHEEL_EVENT_MASK );
		}
		
		{
			// Job
	        System.out.println("POC_updatePointCloudFittedBox : adding job");
	        // Queued on every call, with bCancelCurrentJob passed through unchanged.
	        m_boxSegmentor.addJob( new Point3d(getCenter()), getRadius(false), 
	                RvBoxSegmentor.getAdaptiveVoxelSize(getRadius(false)), RvAlgoSettings.boxSegmentorMinFillRatio, getRelatedProject(),
	                csDest, RvEditContextManager.getCurrent().getSuperConstraintOnAxis(),
	                m_createModeAutofitTemporarilyLoadedNodes, bCancelCurrentJob);
		}
	}
	
	@Override
	public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure)
	{
		// Only the autofit teardown runs here; the parent's finishFullCreation is not called.
		terminateCreateModeAutofitWhenRelevant();
	}

	@Override
	public boolean abortFullCreation()
	{
		// Autofit is torn down before the parent aborts.
		terminateCreateModeAutofitWhenRelevant();
		return super.abortFullCreation();
	}
	
	private void terminateCreateModeAutofitWhenRelevant() {
		// Teardown applies only to autofit mode: constraints are released, loaded nodes unloaded,
		// the edit-context listener detached, the segmentor killed and the AWT hook removed.
		if ( createModeAutofit.equals(m_createMode) ) {
			if (RvAppState.getCurrent()!=null) { 
				RvAppState.getCurrent().processChangeInApplication( RvAppState.OperationType.RELEASE_EDIT_CONSTRAINTS, null);
			}
			RvPointCloudOctreeNode.unloadNodes(m_createModeAutofitTemporarilyLoadedNodes);
			if (m_boxSegmentor!=null) { 
				RvEditContextManager.getCurrent().removeListener(m_boxSegmentorEventManager);				
				m_boxSegmentor.kill();
				Toolkit.getDefaultToolkit().removeAWTEventListener( m_boxSegmentorEventListener );
				m_boxSegmentorEventManager = null;
			}
		}
	}
	
	
	
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// Vertex numbering: 0 is the center (the origin in local space), 1 has no point, and 2 to
		// 9 map to cube corners 0 to 7.
		if (!isValid()) {return null;}
		if (i==0) { return bInLocalSystem ? new Point3f() : getCenter(); }
		if (i==1) { return null; }
		int cornerInd = i-2;
		return getCopyBoxCorner(cornerInd, bInLocalSystem);
	}
	
	private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem) {
		
		// Corners 0 to 3 form the z = -r face in the order (-,-), (+,-), (+,+), (-,+), and corners
		// 4 to 7 repeat that order at z = +r. Any other index leaves the origin, which becomes the
		// center after transformation.
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;
		Point3f Plocal = new Point3f();
		if (cornerInd == 0) Plocal.set(-r, -r, -r);
		else if (cornerInd == 1) Plocal.set(r, -r, -r);
		else if (cornerInd == 2) Plocal.set(r, r, -r);
		else if (cornerInd == 3) Plocal.set(-r, r, -r);
		else if (cornerInd == 4) Plocal.set(-r, -r, r);
		else if (cornerInd == 5) Plocal.set(r, -r, r);
		else if (cornerInd == 6) Plocal.set(r, r, r);
		else if (cornerInd == 7) Plocal.set(-r, r, r);
		// Without a matrix, the local point is returned even when global coordinates were asked
		// for.
		if (!bInLocalSystem && myMtx!=null) {
			myMtx.transform(Plocal);
		}
		return Plocal;
	}
	
	/**
	 * Returns the four corners of the bottom face (0) or top face (any other value) in the same
	 * order as getCopyBoxCorner, so list position k matches corner k or k+4.
	 */
	private List<Point3f> getCopyBoxSurface(int bottomOrTop, boolean bInLocalSystem) {
		
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;
		float sign = (bottomOrTop==0) ? -1 : 1;
		Point3f Plocal = new Point3f();
		List<Point3f> poly = new ArrayList<Point3f>();
		
		Plocal = new Point3f(-r, -r, + sign*r);
		if (!bInLocalSystem && myMtx!=null) myMtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Point3f(r, -r, sign*r);
		if (!bInLocalSystem && myMtx!=null) myMtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Point3f(r, r, sign*r);
		if (!bInLocalSystem && myMtx!=null) myMtx.transform(Plocal);
		poly.add(Plocal);
		
		Plocal = new Point3f(-r, r, sign*r);
		if (!bInLocalSystem && myMtx!=null) myMtx.transform(Plocal);
		poly.add(Plocal);
		
		return poly;
	}
	
	// ===========================================================================
	// Shape
	// ===========================================================================

	@Override
	public float getShapeScaleAdaptor()
	{
	    // The shape scale follows the local radius.
	    return getRadius(true);
	}
	
	@Override
	public Object createGeometryInstance() {
		List<Geometry> geomInstanceLst = new ArrayList<Geometry>();
		// In autofit mode the list stays empty, so only the fitted box is drawn.
		if (!createModeAutofit.equals(m_createMode)) { // on ne veut pas que la sphère soit affichée en mode de création autofit
			geomInstanceLst = RvGeometryManager.appendGeometryList(geomInstanceLst, RvGeometryManager.getGeometryInstance(sphereTemplate));
		}
		return geomInstanceLst;
	}
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup( RvCanvas3D canvas ) {
		// No canvas or no fitted box means no satellite geometry.
		if ((canvas==null)) {
			return null;
		}
		Object metadata = getMetadata(KEY_FITTED_BOX);
		if (!(metadata instanceof RvDEItem)) {
			return null;
		}
		RvDEItem fittedBox = (RvDEItem) metadata;
		
		// Combines the box's shape-to-data matrix with the inverse of the sphere's own, so the box
		// geometry can hang under the sphere's transform and still appear at the box's place.
		Mat4f matFromRefShapeToData = fittedBox.getCopyMatrixFromShapeToData();
		Mat4f matFromDataToShape = RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());
		
		Mat4f res = RvMatrixTransformation.prod( new Mat4f[] { matFromDataToShape, matFromRefShapeToData } );
		
		BranchGroup satelliteBG = new BranchGroup();
		TransformGroup tg = RvScenegraphHelper.createTG(res, false);
		// The transform group and shape are tagged with the sphere rather than the box.
		tg.setUserData(this);
		satelliteBG.addChild(tg);
										
		Object referenceGeomInstance = fittedBox.getGeometryInstance();
		if (referenceGeomInstance!=null) {
			Shape3D shp = new Shape3D();
	        RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance); 
	
	        // The geometry and appearance write capabilities are set on the shape.
	        shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	        shp.setUserData( this );	       
			// Pickability and appearance come from the sphere.
			shp.setPickable( isPickable());

			shp.setAppearance(getAppearance(canvas));
			tg.addChild( shp );
		}
		return satelliteBG;				
	}

	
	// ===========================================================================
	// Dessin
	// ===========================================================================

	@Override
	public void drawOverlay( RvCanvas3D canvas, Graphics2D draw )
	{
		// In autofit mode the overlay draws a dashed orange line from the center along the view
		// ray and a green progress arc at the mouse; otherwise it draws the corner handles, the
		// center dot and, when a corner is selected, a text label.
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		final Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		final Color colLocked = Color.DARK_GRAY;
		final Color colCenter = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		Point3d Pcommun=null;
		IRvProject myProject = this.getRelatedProject();
		
		if (isSelected() && isValid()) {
			if (createModeAutofit.equals(m_createMode)) {
				
				// Without a mouse position or a fitted box, nothing is drawn in the autofit
				// branch.
				final Point2D mousePos = canvas.panel().mousePosition();
				if ((getMetadata(KEY_FITTED_BOX) instanceof RvDEItem) && (mousePos!=null)) {
					Vector3d dirInCommon;
					Point3d eyeInCommon, towardsInCommon, centerInCommon;
					eyeInCommon = canvas.getCameraCoordinates(null);
					dirInCommon = canvas.getClickedDirection((int)mousePos.getX(), (int)mousePos.getY(), null);
					// The end point is the eye moved along the clicked direction, in common
					// coordinates like the center.
					towardsInCommon = RvUtilGeom.additionne(eyeInCommon, dirInCommon);
					centerInCommon = IRvProject.data2Common( getCenter(), getRelatedProject());
					
					{
						// Dessin de la direction de visée (Pcenter,Ptowards)
						float[] dash1 = { 5.0f };
						Paint hedgePaint = Color.ORANGE;
						float strokeWidth = 2f;
						BasicStroke hedgeStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_MITER, 5f, dash1, 0f);
						Composite hedgeComposite = null;
						RvUtilJava2D.drawSegment(	centerInCommon.x, centerInCommon.y, centerInCommon.z,
								towardsInCommon.x, towardsInCommon.y, towardsInCommon.z,
								false, false, 0, false, true ,
								hedgePaint, hedgePaint, null,
								hedgeStroke, null,
								hedgeComposite, canvas, draw );
					}
					
					if ((m_boxSegmentor!=null) && (m_boxSegmentor.isBusy()) && (m_boxSegmentorEventManager!=null)) {
						// Progress from 0 to 1 becomes an angle, e.g. 0.25 draws a quarter arc of
						// radius 20 px.
						double globalProgress = m_boxSegmentor.getGlobalProgress(m_boxSegmentorEventManager.getOnGoingProgress()); // 0...1
						double angleProgress = globalProgress*2*Math.PI;
						RvUtilJava2D.drawArcCircle(mousePos, 20, angleProgress, Color.GREEN, canvas, draw);
					}
					
				}
			} else {
				
				// Non-editable handles get a dark gray fill and white outline; editable ones use
				// the selected-vertex colour and the basis colour.
				Color poigneeFillColor = colLocked;
				Color poigneeContourColor = Color.WHITE;
				if (bIsEditable) {	
					poigneeContourColor = getBasisColor();
					poigneeFillColor = colSelected;
				}
	
				
				// Sommets supérieur et inférieur
				if (!editContextManager.mouseIsDragged) {
					for (int k = 0; k < 2; k++) {
						// i0 is 0 for the bottom face and 4 for the top, so 2+i0+i is the same
						// vertex index used by getCopyVertex and getHoveredVertexIndex; the
						// selected handle is drawn at 12 px instead of 6.
						final int i0 = 4 * k	;
						for (int i = 0; i < 4; i++)
						{
								Pcommun=IRvProject.data2Common( getCopyBoxCorner(i0+i,false), myProject);								
								if ((2+i+i0)!=selectedVertexIndex())
								{
									RvUtilJava2D.drawCircleVertex( Pcommun, 6, // Lumiere sur les noeuds
											canvas, draw, poigneeContourColor, poigneeFillColor, true, true, RvDisplay3DManager.fillComposite);
								}
								else
								{
									RvUtilJava2D.drawCircleVertex( Pcommun, 12, // Lumiere sur les noeuds
											canvas, draw, poigneeContourColor, poigneeFillColor, true, true, RvDisplay3DManager.fillCompositeSelected);
								}
						}
					}
				}		
	
				////   Graphique centre
				Point3f center = getCenter();
				Point3d centerCommun = IRvProject.data2Common( center, myProject );

				RvUtilJava2D.drawCircleVertex( centerCommun, 3,
					canvas, draw, colLocked, colCenter, true, true, RvDisplay3DManager.fillComposite);
				////   Infos sur le centre et le diamètre
				if (selectedVertexIndex()>1) {
					int nbDecimals = 3 ; //Parametrage du nb de decimales a afficher
					int metricSystem = 0 ; //SI
					
					// Calcul des coordonnées du centre
					String coordsStr = RvUtilJava2D.getStringCoordinatesInfo (centerCommun, null, selectionManager.getCopyCurrentCoordinateSystem());
					String info = "[ "+coordsStr+" ]";
					
					//Diametre
					info += "\n\u00d8: " + RvUtil.getStringDistance( 2.0f*getRadius(false), nbDecimals, metricSystem);
					
					RvUtilJava2D.drawTextInfo ( centerCommun, info ,
						true ,	true , null , null ,
						0 , 0 ,
						5 , null ,
						canvas , draw , true );
				}

			}
		}
		
		// Pivots and the base overlay are drawn in every mode.
		if (RvDEItem.displayPivots)
		{
			drawPivotsOverlay(canvas, draw);
		}
		drawBaseOverlay(canvas, draw);
	}

	// ===========================================================================
	// Instance management
	// ===========================================================================

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// The matrix is reset to identity before parsing, so no earlier transformation survives
		// into the new description.
		setTransformationMatrix_DUM( RvMatrixTransformation.getIdentity4fByRef() );
		
		boolean bInProjectNativeSystem = false;
		// Each line is "TAG:: value"; a line without exactly one separator gets empty data, and
		// unknown tags are ignored.
		for (String line : lines) {
			//// Tokenization
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length==2) {
				dataStr = tmpSplit[1];
			}
			
			//// Analyse
			switch (tag) {
				case "COORD NATIVE" :
					// COORD NATIVE must come before CENTER, because the flag is read as the loop
					// advances; "1" means the coordinates are already native and no locator is
					// used.
					bInProjectNativeSystem = "1".equals(dataStr.trim());
					break;
				case "RADIUS" : // "RADIUS:: 1.0"
					// For example "RADIUS:: 1.0" stores 1.0 as the inner radius.
					m_radius = Float.parseFloat(dataStr.trim());
					break;
				case "CENTER" :
					// Non-native coordinates are converted through the locator named by
					// m_srcLocatorName.
					RvLocator locator = (bInProjectNativeSystem) ? null : siteStructure.getLocator(m_srcLocatorName);
					Point3d pt = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
					setCenter_DUM(pt);
					break;
			}
		}
		// Derived fields are computed only after every line is applied, and then the item is
		// marked fully created.
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	@Override
	public List<String> getMyInnerDescription() {		
		List<String> lines = new ArrayList<String>();
		
		// Always written as native coordinates, in the order COORD NATIVE, RADIUS, CENTER, which
		// is the order the reader needs.
		lines.add("COORD NATIVE:: 1");
		lines.add("RADIUS:: " + getRadius(false));

		Point3f center = getCenter();
		// A missing center is written as the origin.
		Point3f P = (center!=null) ? center : new Point3f();
		lines.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));		
		
		return lines;
	}
	
	@Override
	public void acknowledgeStructureModificationDone()
	{
			// When a fitted box exists, it is stamped with dates, name, creator and transparency,
			// introduced into the DE, given the sphere's comments, hyperlink and site path,
			// announced, selected and reported as created. The sphere is then force-deleted, so
			// the box replaces it.
			super.acknowledgeStructureModificationDone();

			final Object metadata;
			if ((metadata = getMetadata(KEY_FITTED_BOX)) instanceof RvDEItem) {
				RvDEItem fittedBox = (RvDEItem)metadata;

				// Remove metadata
				removeMetadata("cartesianBB", false);
				// The metadata is removed first, so a later call finds no box and cannot insert it
				// twice.
				removeMetadata(KEY_FITTED_BOX, false);

				
				// User data
				fittedBox.setDateCreation(new Date());
				// The modified date is set equal to the creation date.
				fittedBox.setDateModified(fittedBox.dateCreation(), false);
				fittedBox.name("fittedBox", false);
				RvAppState appState = appState();
				if (appState!=null) {
					fittedBox.setCreatorName(appState.userName());
				}
				fittedBox.setTransparency( overridenTransparency(), false );
				
				// Entrée de structure
				if ((getRelatedProject()!=null) && (getRelatedDE()!=null)) {
					fittedBox.introduceToDE( getRelatedDE().getActiveGroup(true), null, isDrawnOn3DView(), isDrawnOnPovView(), isDrawnOnTopView(), false);
				}
				
				fittedBox.setComments(comments());
				fittedBox.setHyperlink(getHyperlink(), false);
				if (siteStructureNodePath()!=null) {
					fittedBox.setSiteStructureNodePath(siteStructureNodePath(), true, false);
				}

				// Ajoût dans le DE
				RvDEItemGroup grp = this.getGroup();
				// Falls back to the DE default group when the sphere has no group.
				if (grp==null) {
					grp = getRelatedDE().getDefaultGroup();
				}				
				fittedBox.doneCreating_DUM();
				fittedBox.makeShapeObsolete();

				
				// Trigger adding
				grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, fittedBox);

				// Trigger selection
				RvSelectionManager.getCurrent().selectElement(fittedBox);
				if (appState!=null) {
					appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, fittedBox);			
				}
				// Suppression de l'objet courant + mise à jour du site structure
				if (appState!=null) {
					// The sphere itself is deleted last, after the box is in place.
					appState.deleteItemForced(this);
				}
				
			}
	}

	// ===========================================================================
	// (pick-related)
	// ===========================================================================

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered () {
		// While autofitting a valid sphere, the fitted box takes the place of the bounding-box
		// display.
		if (createModeAutofit.equals(m_createMode) && (isValid()) ) {return false;}
		return true;
	}
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Only the center click needs a cloud point; the radius click does not.
		return !m_isCenterValid;
	}
	
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey,
			RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
			RvLocator locator)
	{
		boolean bIsNowFullyCreatedByThisAction = false;
		// Creation ends on the second click, and in autofit mode a segmentation job is queued at
		// that moment.
		if (m_nbClicks == nbClicksNeededForCreation)
		{
			bIsNowFullyCreatedByThisAction = true;
            if (createModeAutofit.equals(m_createMode) && (isValid())) {
                POC_updatePointCloudFittedBox(false);
            }
		}
		return bIsNowFullyCreatedByThisAction;
	}
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		boolean bSomethingWasDone = false;
		final Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		final Vector3d clickedDirectionFromPivot = srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);
		// Fields are recalculated after every click, and the method always reports that work was
		// done.
		this.addVertex( editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}
	
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		boolean bSomethingWasDone = false;
		// The radius does not follow the mouse until both vertices exist.
		if (nbVertices()<=1) { return false; }
		
		// Ajustement du rayon par souris en mode moving		
		adjustRadius( srcCanvas, me.mouseX, me.mouseY);
		bSomethingWasDone = true;
		
        calculateInnerFields();
        makeShapeObsolete();
        if (createModeAutofit.equals(m_createMode) && (isValid())) {
            POC_updatePointCloudFittedBox(false);
        }
        
        
		return bSomethingWasDone;
	}
	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;		
		// Index -1 (nothing selected) and index 1 (radius point) are not editable here.
		if (selectedVertexIndex() == -1) return false;
		if (selectedVertexIndex() == 1) return false;

		// With no clicked point, a selected center falls through to the corner path below using
		// corner 0.
		if ( (selectedVertexIndex() == 0) && (clickedPoint!=null))
		{
			setCenter_DUM( IRvProject.common2Data(clickedPoint, getRelatedProject()) );
			bSomethingWasDone = true;
			calculateInnerFields();
			return bSomethingWasDone;
		}
		
		// Maps handle indices 2 to 9 onto corners 0 to 7.
		int cornerIndexToConsider = (selectedVertexIndex() >= 2) ? selectedVertexIndex()-2 : 0;
		bSomethingWasDone = adjustRadiusMovingCorner( editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY,
				cornerIndexToConsider);
		
		return bSomethingWasDone;
	}	
	
	private boolean adjustRadiusMovingCorner( RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas,
			RvPanelMouseEvent me,
			int mousePosPivotX,
			int mousePosPivotY,
			int cornerIndexToConsider)
	{
		// Drag state is kept in the structure modification manager: the first call stores the
		// starting corner and local radius, and later calls reuse them. The scale is therefore
		// measured from the start of the drag instead of compounding at each step.
		RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if (m_structureModificationManager == null) return false;
		
		IRvProject myProject = this.getRelatedProject(); 

		// Paramètres de départ
		// ====================
		Point3d pivotBoxCorner = (Point3d)m_structureModificationManager.getConfigurationItem("PIVOT BOX CORNER");
		// Defaults to 0 when absent, but in that case the block below overwrites it.
		float radiusOld = m_structureModificationManager.getFloat("PIVOT RADIUS", 0);
		
		// Paramètres pivots
		// =================
		// Si les paramètres pivots ne sont pas déjà stockés, on les enregistre
		if (pivotBoxCorner==null) {
			pivotBoxCorner = new Point3d( getCopyBoxCorner(cornerIndexToConsider,false) );
			m_structureModificationManager.setConfigurationItem("PIVOT BOX CORNER", pivotBoxCorner);
			radiusOld = getRadius(true);
			m_structureModificationManager.setConfigurationItem("PIVOT RADIUS", radiusOld);	        
		}
		
       // Calcul du ratio (scale)
       double ratio = RvDEItemHelper.getScaleToApply(
          me.mouseX, me.mouseY, 
          mousePosPivotX, mousePosPivotY,
          srcCanvas, 
          pivotBoxCorner, new Point3d(getCenter()),
          myProject
       );

       // Ajustement éventuel du diamètre
       boolean bSomethingWasDone = false;
       // The new radius is the stored radius times the ratio, e.g. 1.0 × 1.5 = 1.5; a ratio of 0
       // or less leaves the sphere unchanged.
       if (ratio>0.){
           double newRadius = ratio * radiusOld;
           setRadius(newRadius, false);
           bSomethingWasDone = true;
           compileAndInformWorld( CircleProperty.RADIUS, radiusOld, /*bModificationOfStructure*/true, false, false);
       }
       return bSomethingWasDone;
	}

	/**
	 * Passes the center with the camera direction, and the mouse point with the mouse direction,
	 * to the line-plane intersection. The distance from the center to the hit point becomes the
	 * new radius, e.g. a hit 3 units away gives radius 3.
	 */
	private boolean adjustRadius( RvCanvas3D srcCanvas, int mouseX, int mouseY) {
		RvProject myProject = this.getRelatedProject(); 
		
		//// Informations souris (via canvas3dSupportFields)
		Point3d mousePointAtInDataSys = new Point3d(); 
		Point3d mousePivotPointAtInDataSys = new Point3d();
		Vector3d mouseDirectionInDataSys = new Vector3d();
		Vector3d mouseDirectionPivotInDataSys = new Vector3d();
		RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
		// Pivot offsets are passed as 0 because only the mouse ray is used.
		supportFields.getMouseInfoInDataSystem( mouseX,  mouseY,  0,  0,  myProject, mousePointAtInDataSys,  mousePivotPointAtInDataSys,  mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
				
		//// Position de la caméra dans le système de départ
		Vector3d directionInDataSys     = new Vector3d(); 
		Vector3d upInDataSys			= new Vector3d(); 
		Point3d eyeInDataSys            = new Point3d();
		srcCanvas.getLookAtParameters(directionInDataSys, eyeInDataSys, upInDataSys, myProject);
		
		//// Centre du cercle
		Point3d center = new Point3d(getCenter());
		
		// D'abord on intersecte une droite avec un plan, puis on ajuste le rayon.
		Point3d I= RvUtilGeom.intersectionDroitePlan( center, directionInDataSys, mousePointAtInDataSys,  mouseDirectionInDataSys);
		
		boolean bSomethingWasDone = false;
		// With no intersection the radius is left alone and false is returned.
		if (I!=null){
			double radiusOld = getRadius(true);
			double newRadius = RvUtilGeom.distance(center, I);
			setRadius(newRadius,false);
			bSomethingWasDone = true;
			compileAndInformWorld( CircleProperty.RADIUS, radiusOld, /*bModificationOfStructure*/true, false, false);			
		}
		return bSomethingWasDone;
	}
	
	@Override
	public boolean contains_raw(double x, double y, double z) {
		if (!isValid()) {return false;}
		Point3f c = getCenter();
		// Tested in the global system with the global radius.
		return RvAlgoSphere.contains_raw( c.x, c.y, c.z, getRadius(false), x, y, z );
	}

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        // An invalid sphere reports the largest double, so it never counts as near.
        if (!isValid()) {return Double.MAX_VALUE;}
        
        // The point is mapped into the local frame, measured to the origin, reduced by the local
        // radius, and scaled back to global units, e.g. local distance 3, r 1 and scale 2 give 4;
        // points inside come out negative.
        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);
        double dist = RvUtilGeom.distance( xLocal, yLocal, zLocal,
                                           0,0,0);
        
        return getTransformationScale() * (dist-m_radius);
    }
           
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
	{
		if (!isValid()) {return null;}
		
		IRvMutableSpatialIndexingRecord rec = RvAlgoSphere.getRayCastedSurfaceElement_raw(eye, dir, 
				getCenter_double(), getRadius(false));
		if (rec==null) {return null;}
		// The hit takes the basis colour, or 0 when there is none.
		rec.setColor( (getBasisColor()!=null) ? getBasisColor().getRGB() : 0 );
		return rec;
	}
	
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		if (!isValid()) {return false;}
		Point3f center = getCenter();
		return RvAlgoSphere.intersects_raw(BB, center.xd(), center.yd(), center.zd(), getRadius(false));
	}
	
	@Override
	public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb) {
		// An invalid sphere excludes every box.
		if (!isValid()) {return IRvRegion.IntersectState.EXCLUDED;}
		Point3f center = getCenter();
		return RvAlgoSphere.contains3_raw(center.xd(), center.yd(), center.zd(), getRadius(false), bb);
	}

	@Override
	public boolean providesFastPreciseIntersection() {
		return true; 
	}
	
	// ===========================================================================
	// Misc
	// ===========================================================================

	@Override
	public String type() {return "Sphere";}
	
	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path)
	{
		List<String> linesSpecific = new ArrayList<String>();
		// The sphere is written as two DISH primitives with diameter 2r and height r, e.g. r = 0.5
		// gives DIAM 1 and HEIG 0.5 before formatting with mtxDelta.
		String diamStr = RvUtilFormat.toStringDimensionPDMS( 2.0f*getRadius(false), mtxDelta);
		String heightStr = RvUtilFormat.toStringDimensionPDMS( getRadius(false), mtxDelta);
		
		// The name is the item name, else the path, else empty; accents are removed and a "/" is
		// prefixed.
		String sphereName = "/"+RvUtil.withoutAccent(RvUtil.isNullOrEmpty(getName()) ? (RvUtil.isNullOrEmpty(path)) ? "" : path : getName());
		linesSpecific.add("  NEW " + levelType + " " + sphereName ); 
		
		if (!RvUtil.isNullOrEmpty(this.comments())) {
			linesSpecific.add("    DESC |" + RvUtilFormat.toStringPDMS(this.comments()) + "|");
		}
		
		// La sphère est exportée comme deux demi-sphères (DISH) opposées
		linesSpecific.add("    NEW DISH");
		linesSpecific.add("      POS " +toStringPDMS(getCenter(), mtxDelta,null)); 
		linesSpecific.add("      DIAM " + diamStr); // Diametre 
		linesSpecific.add("      HEIG " + heightStr); // Hauteur
		
		linesSpecific.add("    NEW DISH");
		// The second dish has the same position and size plus an orientation line, so it faces
		// opposite to the first.
		linesSpecific.add("      POS " +toStringPDMS(getCenter(), mtxDelta,null)); 
		linesSpecific.add("      ORI Y is N and Z is D");
		linesSpecific.add("      DIAM " + diamStr); // Diametre 
		linesSpecific.add("      HEIG " + heightStr); // Hauteur
		
		linesSpecific.add("  END");				
		
		return linesSpecific;
	}

	@Override
	public int getPrimitiveTypeRVM() {
		return 9 ;
	}

	
	@Override
	public int getHoveredVertexIndex( int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix )
	{
		if (!isValid()) {return -1;}
		// Bottom-face corners are tested first and top-face corners second; the strict comparison
		// keeps the bottom corner on a tie. The result is 2+k for the bottom, 6+k for the top, or
		// -1 when nothing is within the threshold.
		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		Pair<Integer, Double> info;
		
		info = RvCanvas3DHelper.getHoveredVertexInfo ( mouseX , mouseY, getCopyBoxSurface(0, false), null, canvas, distanceThresholdPix);
		if ((info!=null) && (info.getValue()<dmin2pix))	{
			dmin2pix = info.getValue();
			imin = 2+ info.getKey();
		}

		info = RvCanvas3DHelper.getHoveredVertexInfo ( mouseX , mouseY, getCopyBoxSurface(1, false), null, canvas, distanceThresholdPix);
		if ((info!=null) && (info.getValue()<dmin2pix))	{
			dmin2pix = info.getValue();
			imin =2+ info.getKey() + 4;
		}
			
		return imin;	
	}
		
	
	// ===========================================================================
	// Mesh management
	// ===========================================================================
	
	
    @Override
    public RvPrimIndexedMesh getMesh() { return getMesh(3); }
    
	public RvPrimIndexedMesh getMesh(int recursionLevel)
	{
		// The mesh is built at the local radius and carries the transformation matrix, with
		// recursion level 3 by default.
		RvPrimIndexedMesh prim = RvPrimSphere.getSphereMesh(recursionLevel, m_radius);
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return prim;
	}
	
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,
			double precisionTexture, int maxTextureSizeAllowed,
			double searchHalfThickness, boolean withTransparency, boolean colored )
	{
		// All texture, colour and thickness options are ignored; the plain sphere mesh is
		// returned.
		return getMesh();
	}
	
	// ===========================================================================
	// Meshified management
	// ===========================================================================
	
	@Override
	public boolean isCapableOCL() { return true; }
	
	@Override
	public boolean needOptimisationOCL() { return false; }
	
	// ===========================================================================
	// Demolition
	// ===========================================================================
	
	@Override
	public boolean canDemolish() { return true; }
	
	// ===========================================================================
	// Clipping
	// ===========================================================================	
	
	@Override
	public boolean canClip() { return true; }
	
	// ===========================================================================
	// Fit au nuage de points
	// ===========================================================================
	
	@Override
	public RvMeanSquareFitParameters computeFitResults(
			RvSpatialIndexingHelper spatialIndexingHelper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask, int mask)
	{
		//  On limite le fit à la coquille comprise entre une sphère gonflée et une sphère dégonflée

		// Volume englobant
		RvSphereItem embeddingSphere = new RvSphereItem(null, getRelatedProject());
		// The fit uses only points in the shell between radius ± inflateOffset, with an inner
		// radius of at least the geometry epsilon, e.g. r = 1 and offset 0.05 give 0.95 to 1.05.
		// The inflated sphere is an inclusion region and the deflated one an exclusion region.
		Point3f C = getCenter();
		double radius = getRadius(false);
		double radiusInflated = radius + RvAlgoSettings.inflateOffset;
		// The helper spheres have no app state and are finished with doneCreating_DUM, so they
		// serve only as clipping regions.
		embeddingSphere.setCenter_DUM(C);
		embeddingSphere.setRadius(radiusInflated, false);
		embeddingSphere.doneCreating_DUM();
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(embeddingSphere));
		
		// Soustracteur
		List<RegionContainer> outsideTheseVolumesToConsider = new ArrayList<RegionContainer>();
		if (outsideTheseVolumes!=null) {
			// The caller's exclusion list is copied, so adding the inner sphere leaves that list
			// unchanged.
			outsideTheseVolumesToConsider.addAll(outsideTheseVolumes);
		}
		RvSphereItem insideSphere = new RvSphereItem(null, getRelatedProject());
		double radiusDeflated = Math.max(RvAlgoSettings.geometryEpsilon, radius - RvAlgoSettings.inflateOffset);
		insideSphere.setCenter_DUM(C);
		insideSphere.setRadius(radiusDeflated, false);
		insideSphere.doneCreating_DUM();
		outsideTheseVolumesToConsider.add(new ClippingContainer(insideSphere, RvClippingManager.ClippingState.EXCLUDE));
		
		
		// On calcule l'intersection de la forme avec ce volume
		double[] parametresInitiaux = RvAlgoSphere.toStandardParameters(C.x, C.y, C.z, radius);
		RvMeanSquareFitParameters fitResults = new RvAlgoSphere();
		fitResults.setParameters(parametresInitiaux);
		// The starting parameters come from the current center and radius, and the voxel size
		// adapts to the radius.
		fitResults.compute(spatialIndexingHelper, insideTheseVolumes, outsideTheseVolumesToConsider, bFilteredWithMask, mask, RvAlgoSphere.getAdaptiveVoxelSize(radius));
		
		return fitResults;
	}

	public RvDEItem createEnhanced(double offset) {
		// The offset is given in global units and divided by the scale, e.g. offset 0.1 at scale 2
		// adds 0.05 to the inner radius; the new sphere shares this matrix and is not added to any
		// DE here.
		double offsetInner = offset / getTransformationScale();
		RvSphereItem embeddingItem = new RvSphereItem(null, this.getRelatedProject());
		embeddingItem.setRadius_DUM(m_radius+offsetInner, true);
		embeddingItem.setTransformationMatrix_DUM( this.getTransformationMatrixByRef() );
		embeddingItem.doneCreating_DUM();
		return embeddingItem;
	}
	
	@Override
	public boolean canBeExtruded() { return false; }
	
	// ===========================================================================
	// Simulation nuage de points
	// ===========================================================================	
	
	@Override
	public void simulateToPointCloud(@NotNull final RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {
		
		// Tests préliminaires
		if (!isValid()) {return;}
		
		// Paramètres
		double voxelSize = simulator.getVoxelSize();
		Random rand = simulator.getRandomGenerator();
		
		// Nb points total
		double voxelSurface = voxelSize*voxelSize;
		// Point count is the area divided by the square of the voxel size, truncated, e.g. 4π ≈
		// 12.57 with voxel 0.1 gives 1256 points; a sphere small enough to give 0 adds nothing.
		int nbPointsTotal = (int)(areaSurface_raw() / voxelSurface);
		if (nbPointsTotal==0) {return;}
		
		// Qq Allocations
		double progressRangeUnit = progressRange / nbPointsTotal;
		double progressAtStart = (progressBar!=null) ? progressBar.getProgress() : 0f;
		double progressSoFar = progressAtStart;
		int progressPercentSoFar = (int)(100*progressSoFar);
		
		// Construction
		double r = getRadius(false);
		Point3d C = getCenter_double();
		Point3d Punit = new Point3d();
		for (int i=0; i<nbPointsTotal; i++) {
				
				// theta is drawn over [0, 2π) and phi over [-π/2, π/2) before conversion to a
				// point on the unit sphere.
				double theta = rand.nextDouble() * 2*Math.PI;
				double phi = (rand.nextDouble()-0.5) * Math.PI;
				double radius = r;
				RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(
					new Point2d(theta,phi), Punit
				);				
				// The unit point doubles as the outward normal; the stored point is the center
				// plus r times that normal.
				Vector3f surfN = new Vector3f(Punit);
				surfN.normalize();
				double x = C.x + radius*surfN.x;
				double y = C.y + radius*surfN.y;
				double z = C.z + radius*surfN.z;
				// Point
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
				rec.set((float)x, (float)y, (float)z, (getBasisColor()!=null) ? getBasisColor().getRGB() : 0);
				rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(surfN.x, surfN.y, surfN.z, 10 ));
				simulator.register(rec, true);
				
				// Barre de progrès
				if (progressBar!=null) {
					// The bar is updated only when the whole percentage rises, which limits the
					// calls to one per percent.
					progressSoFar += progressRangeUnit;
					if ((int)(100*progressSoFar) > progressPercentSoFar) {
						progressPercentSoFar = (int)(100*progressSoFar);
						RvProgressBar.setProgress(progressBar, progressSoFar);
					}
				}
		}
	}
	
	// ===========================================================================
	// Données relatives à la géométrie HD
	// ===========================================================================
	
	@Override
	public int nbPoints3DHR() { return 2112; }
	
	@Override
	public int nbTriangles3DHR() { return 2048; }
	
	@Override
	public int nbPoints3DInShape() { return 2112; }
	
	@Override
	public int nbTriangles3DInShape() { return 2048; }
	
	  /**
	   * Sphere-specific properties, both scriptable under their own names: AREA is a surface field
	   * and VOLUME a volume field.
	   */
	  public enum SphereProperty implements IProperty {
	      
	      @IProperty.Scriptable(aliases="AREA", providerClass=RvSphereItem.class)  AREA(TypeField.SURFACE),
	      @IProperty.Scriptable(aliases="VOLUME", providerClass=RvSphereItem.class) VOLUME(TypeField.VOLUME),
	      ;
	      
	      private TypeField m_typeField;
	      SphereProperty(TypeField typeField){
	          m_typeField = typeField;
	      }
	      @Override
	      public TypeField getTypeField() {
	          return m_typeField;
	      }
	  }

	  // ===========================================================================
		// Mise à jour de la fitted box
		// ===========================================================================
	  
	  private static class MyBoxSegmentorEventManager extends RvBoxSegmentor.RvBoxSegmentorEventManager implements RvEditContextListener {
	      
	      /**
	       * Sphere whose autofit segmentation is re-run when the edit context changes.
	       */
	      private final RvSphereItem m_srcItem;
	      
		  public MyBoxSegmentorEventManager(@NotNull RvSphereItem srcItem, @NotNull Consumer<Double> onGoingConsumer, @NotNull Consumer<RvGenericBoxItem> resultConsumer) {
			super(onGoingConsumer, resultConsumer);
			m_srcItem = srcItem;
		}
		  
		  @Override
          public void onEvent(RvEditContextManager.RvEditContextEvent event) {
              switch (event.type()) {
                  case SUPER_CONSTRAINT_ON_AXIS_MODIFIED :
                      m_srcItem.POC_updatePointCloudFittedBox(true);
                      break;
                  default :
                      break;
              }
          }
	  }

}
