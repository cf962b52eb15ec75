/*
 * Models an editable truncated cone, or a snout when its section centers are offset sideways. Its
 * shape parameters sit in a local frame with the axis on local z, while the inherited
 * transformation matrix gives placement and a single scale. Factory methods and setCenters_DUM
 * place the item from two end centers. calculateInnerFields must then run, with a matrix set, to
 * derive the half angle, section normals, edge seeds and bounding boxes that meshes, distances and
 * GPU serialization read. Mouse creation keeps an RvLineEigenVertexManager as the edit context's
 * user data and turns its calculated vertices into centers and a diameter. Properties pass through
 * ConeProperty with user unit conversion, and state is saved as "TAG:: value" lines or a
 * fixed-order binary record.
 */
package object.obj3d.volumes;

import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygonParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import util.RvBox;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

/**
 * Class for a cone defined by:<br>
 * - the diameter at its base and its apex<br>
 * - transformation matrix<br>
 * - possibly a 2D offset: by default it is a straight cone<br>
 *
 * - e<sub>3</sub> (local z) is the central AXIS<br>
 *
 */
public class RvGenericConeItem extends RvDEItem implements IRvExtremeCircleItem
{
	public static final int classId = 3413;
	/**
	 * Subdivisions around each section circle, shared by every instance. It feeds
	 * RvAlgoConeParameters, the geometry builder and the point and triangle counts: 24 gives
	 * nbPoints3DHR = 48 and nbTriangles3DHR = 48 + 2*22 = 92.
	 */
	private static int nbSubdiv = 24;
	private static final int NB_LOCAL_FIELDS = 9;
	/**
	 * Set in calculateInnerFields only when the data-system bounding box is valid, so otherwise it
	 * keeps its previous value (0 on a new item). Returned by getManipulatorSize.
	 */
	protected float m_manipulatorSize;

	// Parameters defining the shape
	private boolean m_bWithSections = true;
	/**
	 * Section diameters in the local frame; getDiameterBottom(false) and getDiameterTop(false)
	 * multiply them by the transformation scale. calculateInnerFields raises them to at least
	 * RvAlgoSettings.geometryEpsilon, so a zero top diameter becomes a tiny section rather than a
	 * true apex.
	 */
	private float m_diameterTop = 0;
	private float m_diameterBottom = 0;
	private float m_xOffset = 0, m_yOffset = 0; // a non-zero offset makes it a snout rather than a cone
	/**
	 * Local distance between the two section centers along local z; getCenter places them at
	 * -m_height/2 and +m_height/2 around the local origin.
	 */
	private float m_height = 0;
	/**
	 * Derived value in radians, overwritten from RvAlgoConeParameters each time
	 * calculateInnerFields runs; setHalfAngle also stores it directly before it rebuilds a
	 * diameter.
	 */
	private float m_halfAngle = 0;
	/**
	 * Shear angles in radians: getValue converts them with radiansToUser, and setValueDirect
	 * converts incoming angle measurements to UnitOfAngle.RADIAN before storing them.
	 */
	private float m_xTopShear = 0, m_yTopShear = 0; // upper shear angles
	private float m_xBottomShear = 0, m_yBottomShear = 0; // lower shear angles

	/**
	 * Shape managed by clicks: knowing that you point initially 3 times
	 * 1st and 2nd: the 2 ends
	 * 3rd: the orthogonal point for the section defining the radius
	 */
	private static final int nbClicksNeededForCreation_createModeManual = 3;
	/**
	 * Counted by incrementNbClicks. updateStructureAtGivenStage_prepare installs the vertex
	 * manager when it equals 1, and updateStructureAtGivenStage_finish ends creation when it
	 * reaches nbClicksNeededForCreation_createModeManual.
	 */
	protected int m_nbClicks = 0;
	/**
	 * Set true by updateMeWithVertices once a third vertex arrives and by setFullyCreated(true);
	 * currentStateRequiresAPointOfTheCloud returns its negation.
	 */
	protected boolean m_orthoDefined = false; // if false (our state before 3rd click), then the only possible pointings of
											// the model are points of the cloud that actually exist

	// Validity of the center means that we have all parameters
	private boolean m_isCenterValid = false; // initialized to false for an item created empty.
	/**
	 * Only setValid writes this flag, and only to true. Once setCenters_DUM, set_DUM, the text
	 * parser or the binary reader has run, the item stays valid. While it is false, getCenter and
	 * getCopyVertex return null and the hover test returns -1.
	 */
	@Override public boolean isValid()  { return m_isCenterValid; }
	private void setValid()  { m_isCenterValid = true; }

	//Local quantities = derived from the fields above
	private Vectors.Vector3d m_nBottomLocal = null, m_nTopLocal = null;
	/**
	 * Edge seed points copied from RvAlgoConeParameters in calculateInnerFields and null before
	 * that. distanceToSigned_raw uses them as the two ends of a side line when it locates the apex
	 * of an offset or sheared cone.
	 */
	private Points.Point3f m_cercleProjTopSeed,
					m_cercleProjBotSeed; // for distance calculations

	/*************** Structure pivots *********************/
	private static final int nbStructuralPivots = 2;
	/**
	 * Two structure pivots, one per section. getStructurePivot overwrites the position of the
	 * pivot the base class returns with the matching section center in the local frame.
	 */
	private static final RvPivot[] STRUCTURE_PIVOTS = {
		new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section Bottom", 10,0,0,0,false, "", true), new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section Top", 11,0,0,0,false, "", true)
	};

	/**
	 * Builds a cone whose bottom section has the circle's diameter and whose top diameter keeps
	 * its initial 0. It is placed with the bottom center on the circle center and the axis along
	 * the circle normal. Derived fields are not computed here, so calculateInnerFields (for
	 * instance through doneCreating_DUM) has to run before meshes, distances or GPU data are used.
	 */
	public static RvGenericConeItem createFromCircle(RvCircleItem circle)
	{
		final RvGenericConeItem item = new RvGenericConeItem(RvAppState.getCurrent(), circle.getRelatedProject());
		item.name(circle.getName()+" Cone", false);
		// The flag already starts true on a new item, so this call returns at once and fires
		// nothing.
		item.setWithSections(true, false, false);
		item.setDiamBottom_DUM(circle.getRadius(false)*2);
		// setCenters_DUM below sets the height again, to the distance between the two centers,
		// which is the length of the circle normal.
		item.setHeigth_DUM(1.0);
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);
		// Set placement by position and orientation
		RvCartesianSystem cart = circle.getUnitScaledInnerCartesianSystem();
		// setCenters_DUM below computes a matrix from the two centers and sets it again.
		item.setTransformationMatrix_DUM(cart.getTransformationMatrix());

		// Manage the pivot of the circle
		final Points.Point3d p2 = new Points.Point3d(circle.getCenter_double());
		p2.add(circle.getNormal().toPoint3d());
		item.setCenters_DUM(circle.getCenter_double(), p2);

		return item;
	}

	/**
	 * Builds a cone on the cylinder's axis whose bottom diameter is the cylinder's diameter and
	 * whose top diameter keeps its initial 0. The height is not set directly; setCenters_DUM
	 * derives it from the distance between the two cylinder centers. As with createFromCircle,
	 * calculateInnerFields still has to run afterwards.
	 */
	public static RvGenericConeItem createFromCylinder(RvGenericCylinderItem cylinder)
	{
		final RvGenericConeItem item = new RvGenericConeItem(RvAppState.getCurrent(), cylinder.getRelatedProject());
		item.name(cylinder.getName()+" Cone", false);
		item.setWithSections(true, false, false);
		item.setDiamBottom_DUM(cylinder.getRadius(false)*2);
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);
		// Set placement by position and orientation
		RvCartesianSystem cart = cylinder.getUnitScaledInnerCartesianSystem();
		item.setTransformationMatrix_DUM(cart.getTransformationMatrix());
		// Manage the pivot of the cylinder
		Points.Point3d p1, p2;
		// Pivot 1 keeps the cylinder's center order and pivot 2 swaps it, so the cone's bottom
		// section, the one given a diameter, lands on the selected end. Any other pivot index,
		// including 0, keeps center 0 as the bottom.
		if(cylinder.selectedPivotIndex() > 0 && cylinder.selectedPivotIndex() <= 2)
		{
			if(cylinder.selectedPivotIndex() == 1)
			{
				p1 = new Points.Point3d(cylinder.getCenter(0, false));
				p2 = new Points.Point3d(cylinder.getCenter(1, false));
			}
			else
			{
				p1 = new Points.Point3d(cylinder.getCenter(1, false));
				p2 = new Points.Point3d(cylinder.getCenter(0, false));
			}
		}
		else
		{
			p1 = new Points.Point3d(cylinder.getCenter(0, false));
			p2 = new Points.Point3d(cylinder.getCenter(1, false));
		}
		item.setCenters_DUM(p1, p2);

		return item;
	}

	/**
	 * halfAngle is in radians, since it goes through Math.tan. With halfAngle 0, tan gives 0, ph
	 * becomes infinite and the bottom diameter NaN. The item comes from the no-argument
	 * constructor, so no project is attached and initializeCustomFields is not run. m_halfAngle
	 * itself is left for calculateInnerFields to derive.
	 */
	public static RvGenericConeItem createFromSmallBaseCircle(Points.Point3d smallBaseCirclePivot, Vectors.Vector3f smallBaseCircleNormal, float smallBaseCircleRadius, float halfAngle, float height, String name)
	{
		final RvGenericConeItem item = new RvGenericConeItem();
		item.name(name, false);
		item.setWithSections(true, false, false);

		// Calculate the diameter of the bottom of the cone by measuring the ph between top of cone and small base circle
		// This alpha angle is the half apex angle of the cone.
		double ph = smallBaseCircleRadius/Math.tan(halfAngle);
		// Then the radius of bottom of the cone is:
		double bigRadius = Math.tan(halfAngle)*(height+ph);
		// tan(a)*(height + r/tan(a)) reduces to r + height*tan(a). For example r = 1, halfAngle =
		// π/4 and height = 2 give ph = 1 and bigRadius = 3, so the bottom diameter is 6 and the
		// top diameter 2.
		item.setDiamBottom_DUM(bigRadius*2);
		item.setDiamTop_DUM(smallBaseCircleRadius*2);
		item.setHeigth_DUM(height);
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);

		final Points.Point3d p1 = smallBaseCirclePivot;
		// p2 starts on the pivot and is then moved by the normalized normal scaled to the height.
		final Points.Point3d p2 = new Points.Point3d(p1); // Create a pivot at the position of small base circle pivot
		Vectors.Vector3f normalHeight = new Vectors.Vector3f(smallBaseCircleNormal);
		normalHeight.normalize();
		normalHeight.scale(height); // set size of the normal to the length of the height of the cone
		p2.add(normalHeight.toPoint3d());
		// The wide bottom center sits at p2, one height along the normal, and the small top center
		// sits on the given pivot. The axis, from bottom to top, therefore points against the
		// given normal.
		item.setCenters_DUM(p2, p1); // put a pivot on top of the small base circle pivot

		return item;
	}

	/**********************************************************************
	 ****************  Geometry management *********************************
	 **********************************************************************
	 */

	public void setDiamBottom(double val, boolean bInLocalSystem)
	{
		// The old value is read in the same system as val. When val is given in the data system,
		// it is divided by the transformation scale to reach the local frame: val 4 with scale 2
		// stores 2. The DIA_BOTTOM change is dispatched, but no inner fields are recalculated
		// here.
		RvMeasurement<UnitOfLength>oldDia = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, getDiameterBottom(bInLocalSystem));
		setDiamBottom_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
		dispatchPropertyChange(ConeProperty.DIA_BOTTOM, oldDia);
	}

	public void setDiamTop(double val, boolean bInLocalSystem)
	{
		// Same conversion and old-value capture as setDiamBottom, dispatched as DIA_TOP.
		RvMeasurement<UnitOfLength>oldDia = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, getDiameterTop(bInLocalSystem));
		setDiamTop_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
		dispatchPropertyChange(ConeProperty.DIA_TOP, oldDia);
	}

	public void setHeight(double val, boolean bInLocalSystem)
	{
		// Same conversion as the diameter setters, but no property change is dispatched for the
		// height.
		setHeigth_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	/**
	 *
	 * @param val in radians
	 */
	public void setHalfAngle(double val)
	{
		// Only for straight cones, nothing was done for skew
		if (hasOffset())
		{
			return;
		}
		// Angles outside the open range from 0 to π/2 minus RvAlgoSettings.angleRadianEpsilon are
		// ignored without notice, which also keeps tan(val) finite and positive below.
		if (val <= 0.0 || val >= Math.PI / 2.0 - RvAlgoSettings.angleRadianEpsilon)
		{
			return;
		}
		m_halfAngle = (float)val;
		// True when the bottom is wider, i.e. the top is the small section. Equal diameters make
		// it false, so the bottom is kept and the top is the one rebuilt.
		boolean isTopSmallBase = m_diameterBottom > m_diameterTop;
		float smallDiameter = isTopSmallBase ? m_diameterTop : m_diameterBottom;
		// The small section is kept and the other one is rebuilt from the local height. For
		// example small diameter 2, height 2 and val = atan(0.5) give 2 + 2*2*0.5 = 4.
		double newBigDiameter = smallDiameter + 2f * m_height * Math.tan(val);
		// Called with bInLocalSystem true, so the value is stored unscaled and the diameter change
		// is dispatched.
		if (isTopSmallBase)
		{
			setDiamBottom(newBigDiameter, true);
		}
		else
		{
			setDiamTop(newBigDiameter, true);
		}

	}

	public void setXOffset(double val, boolean bInLocalSystem)
	{
		// Converted to the local frame like the diameters; no property change is dispatched for
		// offsets.
		setXOffset_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	public void setYOffset(double val, boolean bInLocalSystem)
	{
		setYOffset_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	//"DUM" methods: = without calling dispatchPropertyChange(...))
	//=================================================================================================

	public void setDiamBottom_DUM (double val) { m_diameterBottom = (float)val; }
	/**
	 * Each DUM setter narrows to float and stores the value as given, with no scale conversion,
	 * event or recalculation. Callers run makeShapeObsolete and calculateInnerFields themselves.
	 */
	public void setDiamTop_DUM    (double val) { m_diameterTop    = (float)val; }
	public void setHeigth_DUM     (double val) { m_height         = (float)val; }
	public void setXOffset_DUM    (double val) { m_xOffset        = (float)val; }
	public void setYOffset_DUM    (double val) { m_yOffset        = (float)val; }
	public void setXTopShear_DUM    (double val) { m_xTopShear    = (float)val; }
	public void setXBottomShear_DUM (double val) { m_xBottomShear = (float)val; }
	public void setYTopShear_DUM    (double val) { m_yTopShear    = (float)val; }
	public void setYBottomShear_DUM (double val) { m_yBottomShear = (float)val; }

	/**
	 * Places the cone from its two end centers: sets the height and the transformation
	 * TODO: Manage 2D offset
	 * @param C1Abs bottom center
	 * @param C2Abs top center
	 */
	public void setCenters_DUM(Points.Point3d C1Abs, Points.Point3d C2Abs)
	{
		// The item is marked valid before any diameter is known, so getCenter works right after
		// this call.
		setValid();
		// The height is the straight distance between the two given centers.
		m_height = (float)RvUtilGeom.distance(C1Abs, C2Abs);

		// Calculation of the transformation
		final RvCartesianSystem calculatedCart = RvGenericCylinderItem.getCalculatedCartesian(C1Abs, C2Abs, 2);
		// The frame comes from RvGenericCylinderItem.getCalculatedCartesian built on the same two
		// centers.
		setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
	}

	/**
	 * Data-system values are the local ones times the single transformation scale: a local
	 * diameter of 2 with scale 0.5 reads as 1.
	 */
	public float getDiameterBottom(boolean bInLocalSystem) { return (bInLocalSystem ? m_diameterBottom : m_diameterBottom * getTransformationScale()); }
	public float getDiameterTop(boolean bInLocalSystem)    { return (bInLocalSystem ? m_diameterTop    : m_diameterTop    * getTransformationScale()); }
	public float getHeight(boolean bInLocalSystem)         { return (bInLocalSystem ? m_height         : m_height         * getTransformationScale()); }

	/**
	 *
	 * @return the half apex angle of the cone, in radians
	 */
	public float getHalfAngle()							   { return m_halfAngle; }

	public float getXOffset(boolean bInLocalSystem)        { return (bInLocalSystem ? m_xOffset        : m_xOffset * getTransformationScale()); }
	public float getYOffset(boolean bInLocalSystem)        { return (bInLocalSystem ? m_yOffset        : m_yOffset * getTransformationScale()); }

	public float getXTopShear()       { return m_xTopShear;    }
	public float getXBottomShear()    { return m_xBottomShear; }
	public float getYTopShear()       { return m_yTopShear;    }
	public float getYBottomShear()    { return m_yBottomShear; }

	/**
	 * Exact comparison with zero, so any tiny non-zero offset counts and makes setHalfAngle return
	 * without change.
	 */
	public boolean hasOffset() { return !(m_xOffset == 0 && m_yOffset == 0); }


	/*****************************************************************************************
	 ************************ Pivots management *********************************************
	 *****************************************************************************************
	 */
	/**
	 * Kind of pivots:<br>
	 * - 0:  Center<br>
	 * - bottom section: 1<br>
	 * - top    section: 2<br>
	 */
	@Override public int   nbStructurePivots()      { return nbStructuralPivots; }
	@Override public void initializeStructurePivots()
	{
		// Registers the two pivots defined in STRUCTURE_PIVOTS.
		initializeStructurePivotsWith(STRUCTURE_PIVOTS);
	}
	/**
	 * The index goes straight to getCenter, which maps 0 to the bottom center and every other
	 * value to the top center. The position is in the local frame and is rewritten on each call.
	 */
	@Override public RvPivot getStructurePivot(int i) {
		RvPivot p = super.getStructurePivot(i);
		if(p == null) return null;
		final Points.Point3f c = getCenter(i, true); // bottom or top section center
		p.setPosition(c);
		return p;
	}


	/**
	 * Return either
	 * - 0 for the bottom section,
	 * - 1 for the top section,
	 * -1 otherwise (such as the central AXIS selected)
	 * @return
	 */
	@Override public int      getSideSelected()     { if(selectedPivotIndex() == 1) { return 0; } else if(selectedPivotIndex() == 2) { return 1; } return -1; }

	/**
	 * Writes into the caller's output objects. The pivot is the center of the chosen section in
	 * the data system, the normal is the unit axis, and the radius is half the data-system
	 * diameter. The normal points outward: along the axis for the top, reversed for the bottom.
	 */
	@Override public void getExtremeCircle(int iSide, Points.Point3d oCirclePivot, Vectors.Vector3f oCircleNormal, RvBox<Float> oCircleRadius)
	{
		// Any side other than 1 is treated as the bottom, for the pivot as well as the radius and
		// normal below.
		final int side = (iSide == 1) ? 1 : 0;
		oCirclePivot.set(new Points.Point3d( this.getCenter(side, false)));
		oCircleNormal.set(new Vectors.Vector3f(this.getAxis(false)));
		oCircleNormal.normalize();

		// TODO: consider offset on pivot position
		if(side == 1) {
			oCircleRadius.swap(getDiameterTop(false)/2);
		} else {
			oCircleNormal.scale(-1);
			oCircleRadius.swap(getDiameterBottom(false)/2);
		}
	}


	/*****************************************************************************************
	 ************************ Vertices from interface IRvVertexIndexedObject *********************************************
	 *****************************************************************************************
	 */
	@Override public int nbVertices() { return 2+8+1; } // two side centers, the axis (cone direction) and eight bounding box corners


	/**
	 * Indices 0 and 1 are the section centers, 2 is the axis slot and yields null, and 3 to 10 are
	 * the eight corners of the local bounding box. Any other index, negative ones included,
	 * reaches getCopyBoxCorner out of range and throws IllegalArgumentException.
	 */
	@Override public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		if(!isValid()) { return null; }
		switch(i)
		{
			case 0: case 1 : return getCenter(i, bInLocalSystem);
			case 2 :    return null;
			default :
				final int cornerInd = i-3; //TODO: how to manage the axis vertices for the user?
				return getCopyBoxCorner(cornerInd, bInLocalSystem);
		}
	}

	/**
	 *
	 * @param cornerInd
	 * @param bInLocalSystem
	 * @return the bounding box corner, in the local system if requested
	 */
	private Points.Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem)
	{
		// Corners of a local box centered on the origin. Its half width is the larger section
		// radius and its half height is half of m_height; offsets are not taken into account.
		final Matrices.Mat4f myMtx = this.getTransformationMatrixByRef();
		// Calculation is in the local system then we transform
		final float r = 0.5f*Math.max(getDiameterTop(true), getDiameterBottom(true));
		final float halfH = 0.5f*getHeight(true);
		final Points.Point3f Plocal = new Points.Point3f();

		switch(cornerInd)
		{
			// Corners 0 to 3 trace the bottom face (-r,-r), (+r,-r), (+r,+r), (-r,+r), and corners
			// 4 to 7 repeat that order on the top face. getHoveredVertexIndex relies on this order
			// when it turns a face corner into a vertex index.
			case 0: Plocal.set(-r,-r, -halfH); break;
			case 1: Plocal.set(+r,-r, -halfH); break;
			case 2: Plocal.set(+r,+r, -halfH); break;
			case 3: Plocal.set(-r,+r, -halfH); break;
			case 4: Plocal.set(-r,-r, +halfH); break;
			case 5: Plocal.set(+r,-r, +halfH); break;
			case 6: Plocal.set(+r,+r, +halfH); break;
			case 7: Plocal.set(-r,+r, +halfH); break;
			default:
				throw new IllegalArgumentException("Invalid corner index: " + cornerInd);
		}

		// Without a matrix the local point is returned even when the data system was requested.
		if(!bInLocalSystem && myMtx != null) { myMtx.transform(Plocal); }

		return Plocal;
	}


	/**
	 * The bottom and top centers split the offset and height symmetrically around the local
	 * origin: offset (2, 0) and height 4 put the bottom at (-1, 0, -2) and the top at (1, 0, 2).
	 * Any non-zero index selects the top, and a new point is returned on each call.
	 */
	public Points.Point3f getCenter(int topOrBottom, boolean bInLocalSystem)
	{
		if(!isValid()) { return null; }
		Points.Point3f P;
		if (topOrBottom == 0)
		{
			P = new Points.Point3f(-m_xOffset / 2, -m_yOffset / 2, -m_height / 2);
		}
		else
		{
			P = new Points.Point3f( m_xOffset / 2,  m_yOffset / 2, m_height / 2);
		}
		if(!bInLocalSystem)
		{
			Matrices.Mat4f myMtx= getTransformationMatrixByRef();
			myMtx.transform(P);
		}
		return P;
	}

	/**
	 *
	 * @param bInLocalSystem
	 * @return the unit vector going from the "bottom" center of the cone to its "top" center
	 */
	public Vectors.Vector3f getAxis(boolean bInLocalSystem)
	{
		// Normalized vector from the bottom center to the top center, which tilts away from local
		// z when there is an offset. It needs a valid item, since getCenter returns null
		// otherwise.
		final Points.Point3f c0 =   getCenter(0, bInLocalSystem);
		final Points.Point3f c1 =   getCenter(1, bInLocalSystem);
		final Vectors.Vector3f axis = RvUtilGeom.vecteur(c0, c1);
		axis.normalize();
		return axis;
	}

	/*****************************************************************************************
	 ************************ Mouse Interaction *********************************************
	 *****************************************************************************************
	 */

	/**
	 * Index of the hovered vertex, -1 if none
	 */
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
	{
		// Delegates to the static helper, passing this item's own face provider.
		return getHoveredVertexIndex(this, mouseX, mouseY, canvas, eye, distanceThresholdPix, this::getCopyBoundingBoxSurfaceInCommonSystem);
	}

	/**
	 * Shared hit test for cone-like items, which supply their own vertices and face provider.
	 * Candidates are the two centers, then the four bottom face corners (indices 3 to 6) and the
	 * four top face corners (7 to 10), all tested in the common system. The smallest pixel
	 * distance wins, and a tie keeps the earlier candidate because the comparisons are strict.
	 * Index 2, the axis slot, is never returned.
	 */
	public static int getHoveredVertexIndex(RvDEItem item, int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix, IGetCopyBoundingBoxSurfaceInCommonSystem func)
	{
		if(!item.isValid()) { return -1; }

		final IRvProject myProject = item.getRelatedProject();
		// 1. Test ends
		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		double d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(item.getCopyVertex(0, false), myProject), canvas, distanceThresholdPix);
		if(d2pix < dmin2pix) { dmin2pix = d2pix; imin = 0; }

		d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(item.getCopyVertex(1, false), myProject), canvas, distanceThresholdPix);
		if(d2pix < dmin2pix) { dmin2pix = d2pix; imin = 1; }

		// Test bounding box corners
		Pair<Integer, Double> info = RvCanvas3DHelper.getHoveredVertexInfo(mouseX, mouseY, func.getCopyBoundingBoxSurfaceInCommonSystem(0), null, canvas, distanceThresholdPix);
		// A bottom face corner key maps to vertex 3 + key, matching getCopyVertex's corner order.
		if(info != null && info.getValue() < dmin2pix) { dmin2pix = info.getValue(); imin = 3+info.getKey(); }

		info = RvCanvas3DHelper.getHoveredVertexInfo(mouseX, mouseY, func.getCopyBoundingBoxSurfaceInCommonSystem(1), null, canvas, distanceThresholdPix);
		// Top face corners are shifted by 4 more: key 2 gives 3 + 2 + 4 = 9, which getCopyVertex
		// maps to corner 6, (+r, +r, +halfH).
		if(info != null && info.getValue() < dmin2pix) { dmin2pix = info.getValue(); imin = 3+info.getKey()+4; }

		return imin;
	}


	/**
	 * Bottom or top face of the local bounding box, in the common system
	 *
	 * @param bottomOrTop 0 for bottom, otherwise top
	 * @return the 4 corners of the face
	 */
	private List<Points.Point3d> getCopyBoundingBoxSurfaceInCommonSystem(int bottomOrTop)
	{
		// Same box as getCopyBoxCorner, but built in double precision and mapped straight to the
		// common system with getInnerToCommonMatrix. List index k matches corner k on the bottom
		// face and corner k + 4 on the top face.
		final float r = 0.5f*Math.max(getDiameterTop(true), getDiameterBottom(true));
		final float halfH = 0.5f*getHeight(true);

		final float sign = bottomOrTop == 0 ? -1 : 1;

		final Matrices.Mat4d mtx = getInnerToCommonMatrix();
		final List<Points.Point3d> poly = new ArrayList<Points.Point3d>();
		Points.Point3d Plocal = new Points.Point3d(-r, -r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Points.Point3d(+r, -r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Points.Point3d(+r, +r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Points.Point3d(-r, +r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		return poly;
	}

	/**
	 * Builds the information text only for a valid, selected item and anchors it at a section
	 * center. The cone overlay is then drawn before the inherited overlay.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		Points.Point3f pMotor = null;
		String info = null;
		if(isValid() && isSelected())
		{
			int bottomOrTop = -1;
			// Corners 3 to 6 belong to the bottom face and 7 to 10 to the top face.
			if(selectedVertexIndex() >= 3)
			{
				bottomOrTop = selectedVertexIndex()-3 < 4 ? 0 : 1;
			}
			else
			{
				// Among the lower indices only 0 anchors at the bottom. Index 1, the axis slot 2
				// and -1 (no vertex selected) all anchor at the top.
				bottomOrTop = selectedVertexIndex() == 0 ? 0 : 1;
			}
			pMotor = getCenter(bottomOrTop, false);
			// The center is converted with RvTransformations.providerToGUI and formatted with the
			// units measurable of the CENTER property.
			final Tuple3 pReal = RvTransformations.providerToGUI(ItemProperty.CENTER, pMotor, getRelatedProject(), null);
			final String coordsStr = RvUtilFrom.toStringTupleUnits(pReal, ItemProperty.CENTER.getTypeField().getMeasurable(),"; ",true);
			info = "[ " + coordsStr + " ]";
			info += "\n\u00d8B: "+ RvUtilUnits.prettyPrintFromMeters(getDiameterBottom(false), ConeProperty.DIA_BOTTOM, true) +
					" \u00d8T: "+ RvUtilUnits.prettyPrintFromMeters(getDiameterTop(false), ConeProperty.DIA_TOP, true);

			info += "\nH: "+ RvUtilUnits.prettyPrintFromMeters(getHeight(false), ConeProperty.HEIGHT, true);
			info += "\n\u2221: "+ RvUtilUnits.prettyPrintFromMeters(getHalfAngle(), ConeProperty.HALF_ANGLE, true);
		}

		// The local diameters passed here are only compared with RvAlgoSettings.geometryEpsilon by
		// the static drawer.
		drawOverlay(this, canvas, draw, m_diameterBottom, m_diameterTop, info, pMotor);
		super.drawOverlay(canvas, draw);
	}

	/**
	 * Draws the axis, the handles and the information text of a cone-like item
	 */
	public static void drawOverlay(RvDEItem item, RvCanvas3D canvas, Graphics2D draw, float m_diameterBottom, float m_diameterTop, String info, Points.Point3f pMotor)
	{
		// Draws nothing unless the item is valid. The axis appears when the item is hovered or
		// selected and at least one diameter exceeds the epsilon. Handles, text and creation
		// vertices appear only when the item is selected.
		final boolean bIsEditable = item.isCurrentlyEditable(canvas.panel(), false, true);
		final Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", item.getBasisColor(), null, canvas);
		final Color colLocked   = Color.DARK_GRAY;
		final IRvProject myProject = item.getRelatedProject();
		// Read by index: 0 and 1 are the centers, and 2 to 10 are the axis slot and the box
		// corners. The list must therefore hold nbVertices() = 11 entries.
		final List<Points.Point3d> copyVerticesInCommonSystem = item.getCopyVerticesInCommonSystem();
		final boolean isSelected = item.isSelected();
		final boolean isHovered = item.isHovered();
		if(item.isValid())
		{
			//------------------- draw the axis if hovered/selected
			if((isSelected || isHovered) && (m_diameterBottom > RvAlgoSettings.geometryEpsilon || m_diameterTop > RvAlgoSettings.geometryEpsilon))
			{
				// Selected items get a white dashed axis, thinner when not editable; hovered ones
				// get a solid line in the basis color.
				final Paint hedgePaint = isSelected ? Color.WHITE : item.getBasisColor();
				final float dash1[] = {5};
				final Stroke hedgeStroke = isSelected ? new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f) : new BasicStroke(1.5f); // line thickness
				final Composite hedgeComposite = null;

				final Points.Point3d C1 = copyVerticesInCommonSystem.get(0);
				final Points.Point3d C2 = copyVerticesInCommonSystem.get(1);
				RvUtilJava2D.drawSegment(
													C1.x,C1.y,C1.z,C2.x,C2.y,C2.z,
													false, false, 0, true, true,
													hedgePaint, hedgePaint,
													null, hedgeStroke,
													null, hedgeComposite,
													canvas, draw);
			}
			//-------------------
			final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
			if(isSelected)
			{
				//-------------------- Draw the handles
				Color poigneeFillColor  = colLocked;
				Color poigneeContourColor = Color.WHITE;
				if(bIsEditable)
				{
					poigneeContourColor = item.getBasisColor();
					poigneeFillColor = colSelected;
				}
				// Handles are hidden while the mouse is dragged.
				if(!editContextManager.mouseIsDragged)
				{
					for(int i = 0; i < 2; i++)
					{
						final Points.Point3d P = copyVerticesInCommonSystem.get(i);
						// The selected vertex is drawn at size 12, the others at 6.
						final int vertexSize = item.selectedVertexIndex() == i ? 12 : 6;
						final Composite composite = item.selectedVertexIndex() == i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
						RvUtilJava2D.drawSquareVertex(P, vertexSize, canvas, draw, poigneeContourColor, poigneeFillColor, true, true, composite, true);
					}

					// Circle handles for the axis slot and the corners appear only when the item
					// is editable and both diameters exceed the epsilon.
					if(bIsEditable && m_diameterBottom > RvAlgoSettings.geometryEpsilon && m_diameterTop > RvAlgoSettings.geometryEpsilon)
					{

						for(int i = 2; i < 11; i++)
						{
							final Points.Point3d P = copyVerticesInCommonSystem.get(i);
							final int vertexSize = item.selectedVertexIndex() == i ? 12 : 6;
							final Composite composite = item.selectedVertexIndex() == i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
							RvUtilJava2D.drawCircleVertex(P, vertexSize, canvas, draw, poigneeContourColor,poigneeFillColor,  true, true, composite);
						}
					}
				}
				//-------------------

				final Points.Point3d pMotorCommon = IRvProject.data2Common( pMotor, myProject);
				RvUtilJava2D.drawTextInfo(pMotorCommon.xd(), pMotorCommon.yd(), pMotorCommon.zd(), info, true, true,
								RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D, 30, -20, 5,
								item.paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw, false);

				//----------- Draw the editable vertices in Creation Mode or structure modification mode
				final RvLineEigenVertexManager vertexManagers = editContextManager != null ?
						(RvLineEigenVertexManager)editContextManager.getUserData() : null;
				// The user data is cast to RvLineEigenVertexManager without a type check; a null
				// manager just skips this drawing.
				if(vertexManagers != null)
				{
					vertexManagers.drawOverlay(canvas, draw, null, -1, item.getBasisColor(), bIsEditable);
				}

			}
		}
	}


	/*****************************************************************************************
	 *************************************** Graphics management *********************************************
	 *****************************************************************************************
	 */

	@Override
	public void doneCreating_DUM() { doneCreating_DUM(true); }

	/**
	 * Finishes the creation of the item
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud)
	{
		// Derived fields are computed before setFullyCreated, which also marks the orthogonal
		// point as defined.
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Leaves the project unset and does not call initializeCustomFields; createFromSmallBaseCircle
	 * builds its item through it.
	 */
	public RvGenericConeItem() { super(); }
	/** To generate an empty shape */
	public RvGenericConeItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false);
		// Custom fields are synchronized with the application state once the project has been set
		// by the base constructor.
		initializeCustomFields();
	}

	@Override
	public void setProject(RvAppState appState, RvProject projectBefore)
	{
		super.setProject(appState, projectBefore);
		// Custom fields are synchronized again after the base class has switched project.
		initializeCustomFields();
	}

	@Override
	public void initializeCustomFields()
	{
		synchronizeParametersWithAppState(false);
	}


	/**
	 * @return the local distance between the bottom and top centers
	 */
	public double getAxisLength() { return RvUtilGeom.distance(
			-m_xOffset/2, -m_yOffset/2, -m_height/2,
			 m_xOffset/2,  m_yOffset/2,  m_height/2); }

	/**
	 * Recomputes the derived fields and the bounding boxes
	 */
	@Override
	public void calculateInnerFields()
	{
		// Without a matrix nothing is derived, so the section normals stay null and canProvideMesh
		// and getMesh keep refusing.
		final Matrices.Mat4f myMtx = getTransformationMatrix();
		if(myMtx == null) { return; }

		// Clamping here also guarantees a non-empty bounding box below and a non-zero axis for the
		// oblique distance code.
		m_diameterBottom = (float)Math.max(m_diameterBottom, RvAlgoSettings.geometryEpsilon);
		m_diameterTop    = (float)Math.max(m_diameterTop,    RvAlgoSettings.geometryEpsilon);
		m_height         = (float)Math.max(m_height,         RvAlgoSettings.geometryEpsilon);

		// Top diameter comes first here, unlike RvGeometryManager.getConeGeometry, which takes the
		// bottom diameter first.
		RvAlgoConeParameters params =
				RvAlgoConeParameters.getConeParameters(
				m_diameterTop,
				m_diameterBottom,
				m_xOffset,
				m_yOffset,
				m_height,
				m_xTopShear,
				m_yTopShear,
				m_xBottomShear,
				m_yBottomShear,
				nbSubdiv
				);

		m_halfAngle   = params.m_halfAngle;
		m_nBottomLocal = params.m_nBottomLocal;
		m_nTopLocal    = params.m_nTopLocal;
		m_cercleProjTopSeed = params.cercleProjTopSeed;
		m_cercleProjBotSeed = params.cercleProjBotSeed;

		// Both boxes are rebuilt from scratch. The data-system box encloses the eight transformed
		// corners of the local box, so it is axis-aligned in the data system and may be looser
		// than the rotated cone.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		final float halfHlocal  = m_height / 2;
		final float Rlocal      = Math.max(m_diameterBottom, m_diameterTop) / 2;
		m_innerBB.add(-Rlocal, -Rlocal, -halfHlocal); // Cannot be empty because the values of Rlocal and halfHlocal are >= epsilon
		m_innerBB.add( Rlocal,  Rlocal,  halfHlocal);

		final Points.Point3f P = new Points.Point3f();
		for(int i = 0; i < 8; i++)
		{
			P.set(m_innerBB.corner(i));
			myMtx.transform(P);
			m_BB.add(P);
		}

		if(m_BB.isValid())
		{
			// For example radius 1 and height 4 give lengths 2, 2 and 4, so min(2, max(2, 4)) = 2
			// and the size is 2.2 times the scale.
			m_manipulatorSize = 1.1f* this.getTransformationScale() * (float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		// Called only after both boxes hold their new values.
		updateModelOctreeLink();
	}


	/**
	 * Builds the shape from the raw local parameters; both caps are on or both off, following
	 * m_bWithSections.
	 */
	@Override
	public Object createGeometryInstance()
	{
		final boolean[] bWithSections = new boolean[2];
		if(m_bWithSections) { bWithSections[0] = true; bWithSections[1] = true;  }
		return
			RvGeometryManager.getConeGeometry(
				m_diameterBottom,
				m_diameterTop,
				m_xOffset,
				m_yOffset,
				m_height,
				m_xTopShear,
				m_yTopShear,
				m_xBottomShear,
				m_yBottomShear,
				nbSubdiv,
				bWithSections
			);
	}

	/**
	 * Parses lines written by getMyInnerDescription. Every field is reset first, so a missing tag
	 * leaves 0 (or sections on) and missing matrix tags leave the identity.
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		m_diameterBottom = 0;
		m_diameterTop    = 0;
		m_height         = 0;
		m_xOffset        = 0;
		m_yOffset        = 0;
		m_xTopShear    = 0;
		m_yTopShear    = 0;
		m_xBottomShear = 0;
		m_yBottomShear = 0;
		m_bWithSections = true;

		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();

		for(String line : lines)
		{
			// Each line splits on "::". A line without exactly one separator gets an empty value,
			// which Float.parseFloat and Integer.parseInt reject with NumberFormatException for
			// the numeric tags. Unknown tags are skipped.
			String[] tmpSplit = line.split("::");
			final String tag = tmpSplit[0];
			final String dataStr = tmpSplit.length == 2 ?  tmpSplit[1] : "";
			switch(tag)
			{
				case "DIAMETER BOTTOM" : m_diameterBottom = Float.parseFloat(dataStr.trim()); break;
				case "DIAMETER TOP"    : m_diameterTop    = Float.parseFloat(dataStr.trim()); break;
				case "HEIGHT"          : m_height         = Float.parseFloat(dataStr.trim()); break;
				case "X OFFSET"        : m_xOffset        = Float.parseFloat(dataStr.trim()); break;
				case "Y OFFSET"        : m_yOffset        = Float.parseFloat(dataStr.trim()); break;
				case "Y TOP SHEAR"    : m_yTopShear    = Float.parseFloat(dataStr.trim()); break;
				case "X TOP SHEAR"    : m_xTopShear    = Float.parseFloat(dataStr.trim()); break;
				case "Y BOTTOM SHEAR" : m_yBottomShear = Float.parseFloat(dataStr.trim()); break;
				case "X BOTTOM SHEAR" : m_xBottomShear = Float.parseFloat(dataStr.trim()); break;
				// Only the value 0 turns sections off; any other integer leaves them on.
				case "WITH SECTIONS"   : if( Integer.parseInt(dataStr.trim()) == 0) { setWithSections(false, false, false); }  break;
				case "TRANSLATION"     :
				case "AXIS X"          :
				case "AXIS Y"          :
				// All four matrix tags pass their whole split line to feedMatrix, which fills the
				// matching part of mtx.
				case "AXIS Z"          :  RvMatrixTransformation.feedMatrix(tmpSplit, mtx); break;
				default    :   break;
			}
		}
		// CAREFUL: MAKE IT PERMANENT AFTER POSITIONING IT WITH THE ABOVE LINES
		setValid();
		// The matrix must be in place before calculateInnerFields, which returns early without
		// one.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true); // We will be able to calculate the bounding box, etc.
	}


	/**
	 * Matrix lines come first, then one tag per field in the form the parser expects. Values use
	 * Java's float-to-string form, which Float.parseFloat reads back to the same float.
	 */
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("DIAMETER TOP:: "    + m_diameterTop);
		lines.add("DIAMETER BOTTOM:: " + m_diameterBottom);
		lines.add("HEIGHT::"           + m_height);
		lines.add("X OFFSET::"         + m_xOffset);
		lines.add("Y OFFSET::"         + m_yOffset);
		lines.add("X TOP SHEAR::"    + m_xTopShear);
		lines.add("Y TOP SHEAR::"    + m_yTopShear);
		lines.add("X BOTTOM SHEAR::" + m_xBottomShear);
		lines.add("Y BOTTOM SHEAR::" + m_yBottomShear);
		// Written only when sections are off, since the parser treats a missing tag as on.
		if(!m_bWithSections) { lines.add("WITH SECTIONS:: 0"); }
		return lines;
	}

	/**********************************************************************
	 ********************************* Properties *************************************
	 **********************************************************************
	 */

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Appends all twelve ConeProperty constants to the inherited properties.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ConeProperty.values()));
	}


	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		ConeProperty propCone = prop.as(ConeProperty.class);
		if(propCone != null)
		{
			// Only the two diameters, the height and the half angle are editable, and they become
			// read-only when locked or static. Radii, offsets and tilts are always read-only here,
			// even though setValueDirect accepts them.
			final IProperty.EditableState editable = (isLocked() || isStaticGeometry()) ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
			switch(propCone)
			{
				case DIA_BOTTOM:
				case DIA_TOP:
				case HEIGHT    :
				case HALF_ANGLE: return editable;
				default: ;
			}
			return IProperty.EditableState.READ_ONLY;
		}
		return super.isPropertyEditable(prop, context);
	}

	@Override
	public Object getValue(IProperty prop)
	{
		final ConeProperty propCone = prop.as(ConeProperty.class);
		if(propCone == null) { return super.getValue(prop); }

		// Values are always reported in the data system, i.e. scaled.
		boolean bInLocalSystem = false;

		switch(propCone)
		{
			case DIA_BOTTOM:
			case RAD_BOTTOM:
			{
				// Radii are half the diameters: a local bottom diameter of 2 with scale 1.5 gives
				// 3 m for DIA_BOTTOM and 1.5 m for RAD_BOTTOM before metersToUser.
				final double ratio = (propCone == ConeProperty.DIA_BOTTOM) ? 1.0 : 0.5;
				return (RvUtilUnits.metersToUser(ratio * getDiameterBottom(bInLocalSystem)));
			}
			case DIA_TOP    :
			case RAD_TOP    :
			{
				final double ratio = (propCone == ConeProperty.DIA_TOP) ? 1.0 : 0.5;
				return (RvUtilUnits.metersToUser(ratio * getDiameterTop(bInLocalSystem)));
			}
			case X_OFFSET         : return(RvUtilUnits.metersToUser(getXOffset(bInLocalSystem)));
			case Y_OFFSET         : return(RvUtilUnits.metersToUser(getYOffset(bInLocalSystem)));
			case X_TILT_BOTTOM    : return(RvUtilUnits.radiansToUser(getXBottomShear()));
			case Y_TILT_BOTTOM   : return(RvUtilUnits.radiansToUser(getYBottomShear()));
			case X_TILT_TOP       : return(RvUtilUnits.radiansToUser(getXTopShear()));
			case Y_TILT_TOP      : return(RvUtilUnits.radiansToUser(getYTopShear()));
			case HEIGHT           : return(RvUtilUnits.metersToUser(getHeight(bInLocalSystem)));
			case HALF_ANGLE       : return RvUtilUnits.radiansToUser(getHalfAngle());
			// All twelve constants have a case; this branch only logs for a constant without one,
			// and null is then returned.
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
		}
		return null;
	}



	/**
	 * Accepts only RvMeasurement values. Lengths are converted to metres and go through the
	 * data-system setters, and angles are converted to radians. Other value types are logged and
	 * rejected with false.
	 */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		final ConeProperty propCone = prop.as(ConeProperty.class);
		if(propCone == null) { return super.setValueDirect(prop, newValue, bFireEvents); }

		boolean dispatchPropertyChangeHalfAngle = false;
		boolean bInLocalSystem = false;
		// Captured before any setter runs, so compileAndInformWorld receives the pre-change value.
		Object oldValue = getValue(prop);
		Object oldHalfAngle = null;

		if(newValue instanceof RvMeasurement)
		{
			if(((RvMeasurement)newValue).is(DimensionUniverse.LENGTH))
			{
				final RvMeasurement<?> measurement = (RvMeasurement)newValue;

				// Any length change can alter the half angle, so its old value is kept for a
				// follow-up event.
				dispatchPropertyChangeHalfAngle = true;
				oldHalfAngle = getValue(ConeProperty.HALF_ANGLE);

				switch(propCone)
				{
					case DIA_BOTTOM : setDiamBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case DIA_TOP    : setDiamTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					// A radius is doubled into a diameter: 0.05 m for RAD_TOP stores a 0.1 m top
					// diameter before the scale division.
					case RAD_BOTTOM : setDiamBottom(2 * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case RAD_TOP    : setDiamTop(2 * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);    break;
					case X_OFFSET   : setXOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case Y_OFFSET   : setYOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case HEIGHT    : setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);    break;
					default:
						Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
						return false;
				}
			}
			else if(((RvMeasurement)newValue).is(DimensionUniverse.ANGLE))
			{
				final RvMeasurement<?> measurement = (RvMeasurement)newValue;
				switch(propCone)
				{
					// Tilts go through the DUM setters and fire nothing until
					// compileAndInformWorld below.
					case X_TILT_BOTTOM    : this.setXBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case Y_TILT_BOTTOM    : this.setYBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case X_TILT_TOP       : this.setXTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case Y_TILT_TOP       : this.setYTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					// setHalfAngle silently ignores out-of-range angles and snouts, yet true is
					// still returned.
					case HALF_ANGLE : setHalfAngle(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					default:
						Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
						return false;
				}
			}
			// Also reached when the measurement is neither a length nor an angle, in which case no
			// field was changed.
			compileAndInformWorld(prop, oldValue, true, bFireEvents, false);
			// Sent only after compileAndInformWorld has run for the edited property.
			if(dispatchPropertyChangeHalfAngle) { dispatchPropertyChange(ConeProperty.HALF_ANGLE, oldHalfAngle); }
			return true;
		}
		else Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}

	@Override public void resumeGhostMode() {  }



	/**********************************************************************
	 ****************  Creation methods (from interface IRvCreatableFromMouse) *********************************
	 **********************************************************************
	 */

	@Override public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		// Until the third point defines the radius, every click must land on an existing cloud
		// point.
		if(!m_orthoDefined) { return true; }
		return false;
	}

	@Override public void setInsertVertexMode(boolean val) { m_bInsertVertexModeIsOn = val; }

	@Override
	public void setFullyCreated(boolean val)
	{
		// a fully created item counts as having its orthogonal point defined
		if(val) { m_orthoDefined = true; }
		super.setFullyCreated(val);
	}

	@Override public void incrementNbClicks()  { m_nbClicks++; }



	/**
	 * On the first click, installs a vertex manager in the edit context
	 */
	@Override
	public void updateStructureAtGivenStage_prepare(String stageKey, RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		// Nothing happens without an edit context.
		if(editContextManager == null) { return; }
		if(m_nbClicks == 1)
		{
			// User data of another type is replaced by a fresh vertex manager; on later clicks the
			// existing manager keeps collecting points.
			final RvLineEigenVertexManager vertexManagers = (editContextManager.getUserData() instanceof RvLineEigenVertexManager) ?
					   (RvLineEigenVertexManager)editContextManager.getUserData() : null;
			if(vertexManagers == null)
			{
				final RvLineEigenVertexManager newStroke = new RvLineEigenVertexManager();
				editContextManager.setUserData(newStroke);
			}
		}
		// Else we continue on the same stroke with new points
	}



	/**
	 * This method works for all creation modes
	 * - Create mode: add a calculated vertice
	 */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
				RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
				Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		// The user data is cast without a check, so it must be the manager installed on the first
		// click.
		final RvLineEigenVertexManager vertexManagers = editContextManager != null ? (RvLineEigenVertexManager)editContextManager.getUserData() : null;
		if(vertexManagers == null) { return false; }

		boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeCreateVertex(editContextManager,
				srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator, this, null, null, false, true, true);

		if(!bSomethingWasDone) { return false; }

		// Rebuilds the whole cone from all calculated vertices after each change.
		return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
	}

	/**
	 * This method works for all creation modes
	 * - Create mode: move the calculated vertex
	 */
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager,
				RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
				Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		final RvLineEigenVertexManager vertexManagers = editContextManager != null ? (RvLineEigenVertexManager)editContextManager.getUserData() : null;
		if(vertexManagers == null) { return false; }

		// While the manager holds at most two calculated vertices, the moved point must be a real
		// cloud point; once a third exists it may be placed freely.
		final boolean bNeedsRealPoint = vertexManagers.nbCalculatedVertices() <= 2;
		boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeMoveVertex(editContextManager,
				srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bNeedsRealPoint, locator, getRelatedProject(), null, null, false, true, true);

		if(!bSomethingWasDone) { return false; }

		return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
	}

	/**
	 * Creation is finished once the required number of clicks is reached
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager,
				RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
				Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		// Creation ends exactly when the third click has been counted.
		if(m_nbClicks == nbClicksNeededForCreation_createModeManual)
		{
			return true;
		}
		return false;
	}



	/*=================================================================================================
	 *
											UTILS
	 *=======================================================================================================
	 */

	/**
	 * Update with vertices
	 * @param calculatedVerticesSameProject: the 2 ends of the axis, then possibly a 3rd point orthogonal to it giving the diameter
	 * @return True if can calculate something valid
	 */
	private boolean updateMeWithVertices(List<Points.Point3f> calculatedVerticesSameProject)
	{
		// Returns false on a null or empty list. One vertex gives a zero-length axis at that
		// point, two give the axis with zero diameter, and three also give the radius.
		if(RvUtil.isNullOrEmpty(calculatedVerticesSameProject)) { return false; }
		final Points.Point3d p1 = new Points.Point3d(calculatedVerticesSameProject.get(0));
		final Points.Point3d p2 = new Points.Point3d(calculatedVerticesSameProject.size() > 1 ? calculatedVerticesSameProject.get(1) : calculatedVerticesSameProject.get(0));
		final Points.Point3d pOrtho = calculatedVerticesSameProject.size() > 2 ? new Points.Point3d(calculatedVerticesSameProject.get(2)) : null;
		final Points.Point3d c1, c2;
		double fRadius = 0;
		// For example p1 = (0,0,0), p2 = (0,0,5) and pOrtho = (2,0,5) give radius 1 and V =
		// (1,0,0). The centers become (1,0,0) and (1,0,5), so the axis shifts one radius toward
		// the third point. The bottom diameter is 2 and the top 0.
		if(pOrtho != null)
		{
			// Radius from the orthogonal point, axis shifted by this radius towards it
			fRadius = Math.max(0.5*RvUtilGeom.distance(p2, pOrtho), RvAlgoSettings.geometryEpsilon);
			final Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(p2, pOrtho);
			c1 = RvUtilGeom.additionne(p1, V, fRadius);
			c2 = RvUtilGeom.additionne(p2, V, fRadius);
			// The third point lifts the cloud-point requirement for the rest of creation.
			m_orthoDefined = true;
		}
		else //only the axis is defined
		{
			c1 = p1; c2 = p2; fRadius = 0;
		}
		set(c1, c2, fRadius*2, 0, true);
		return true;
	}

	/**
	 * External triggering
	 */
	private void set(Points.Point3d c1, Points.Point3d c2, double diameter1, double diameter2, boolean bInLocalSystem)
	{
		// Old values are captured before set_DUM, so the events below carry the previous
		// diameters, height and half angle, plus a null previous center.
		final float fDiamBottomOld = getDiameterBottom(bInLocalSystem);
		final float fDiamTopOld = getDiameterTop(bInLocalSystem);
		final float fHeightOld = getHeight(bInLocalSystem);
		final float fHalfAngleOld = getHalfAngle();
		set_DUM(c1,c2,diameter1,diameter2);
		dispatchPropertyChange(ConeProperty.DIA_BOTTOM,  fDiamBottomOld); //previous diameter
		dispatchPropertyChange(ConeProperty.DIA_TOP, fDiamTopOld); //previous diameter
		dispatchPropertyChange(ConeProperty.HEIGHT, fHeightOld); //previous height
		dispatchPropertyChange(ConeProperty.HALF_ANGLE, fHalfAngleOld);
		dispatchPropertyChange(ItemProperty.CENTER, null); //previous center
		// The shape is marked obsolete and the derived fields are recomputed only after the events
		// have been dispatched.
		makeShapeObsolete();
		calculateInnerFields();
	}



	/**
	 * Internal triggering
	 */
	public void set_DUM(Points.Point3d C1Abs, Points.Point3d C2Abs, double diameter1Abs, double diameter2Abs)
	{
		// Centers go first, because setCenters_DUM sets the height, the matrix and the valid flag;
		// the diameters are then stored as given, without scale conversion.
		setCenters_DUM(C1Abs, C2Abs);
		setDiamBottom_DUM(diameter1Abs);
		setDiamTop_DUM(diameter2Abs);
		setValid();
	}


	/** Moving the vertex
	 * For the type:
	 * - 0: pivot bottom
	 * - 1: pivot top
	 * - 2: axis of the cone
	 * - other: bounding box corners (resize the diameter)
	 * */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
				RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
				Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		// Drag handler that returns false without a selected vertex or a structure modification
		// manager. The manager keeps the drag-start vertex position and section diameter under
		// "PIVOT VERTEX" and "DIAMETER_AT_BEGINNING", so every move is measured from where the
		// drag began.
		boolean bSomethingWasDone = false;
		if(selectedVertexIndex() == -1) { return false; }
		final RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
		if(structureModificationManager == null) { return false; }

		final IRvProject myProject = this.getRelatedProject();

		// Mouse position in the data system
		final Points.Point3d mousePointAtInDataSys = new Points.Point3d();
		final Points.Point3d mousePivotPointAtInDataSys = new Points.Point3d();
		final Vectors.Vector3d mouseDirectionInDataSys = new Vectors.Vector3d();
		final Vectors.Vector3d mouseDirectionPivotInDataSys = new Vectors.Vector3d();
		final RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);// gets information directly linked to the canvas
		// Fills the current mouse ray and the drag-start ray, both in the data system.
		supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, myProject,
				mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
		final Points.Point2d mousePosition = new Points.Point2d(me.mouseX, me.mouseY);
		final Points.Point2d mousePositionPivot = new Points.Point2d(mousePosPivotX, mousePosPivotY);

		// Corners 3 to 6 edit the bottom diameter and 7 to 10 the top one. Center indices also
		// give 0 here, which only chooses the stored starting diameter.
		final int bottomOrTopCorner = selectedVertexIndex()-3 < 4 ? 0 : 1;
		Points.Point3d pivotVertex = (Points.Point3d)structureModificationManager.getConfigurationItem("PIVOT VERTEX");
		Float diameterAtBeginning = (Float)structureModificationManager.getConfigurationItem("DIAMETER_AT_BEGINNING");

		// On the first call of a drag, the selected vertex position and the matching local
		// diameter are stored.
		if(pivotVertex == null)
		{
			pivotVertex = new Points.Point3d(getCopyVertex(selectedVertexIndex(), false));
			structureModificationManager.setConfigurationItem("PIVOT VERTEX", pivotVertex);
			diameterAtBeginning = bottomOrTopCorner == 0 ? getDiameterBottom(true) : getDiameterTop(true);
			structureModificationManager.setConfigurationItem("DIAMETER_AT_BEGINNING", diameterAtBeginning);
		}

		// Vertex 0 moves the bottom center; vertex 1 and the axis slot 2 move the top center.
		if(selectedVertexIndex() <= 2)
		{
			final int bottomOrTopCenter = (selectedVertexIndex() == 0) ? 0 : 1;
			bSomethingWasDone = setCenterEnds( bottomOrTopCenter, mousePosition, mousePositionPivot, srcCanvas);
		}
		else
		{
			final Points.Point3f pivotVertexLocal = new Points.Point3f(pivotVertex);
			final Matrices.Mat4f myMtxInverse = this.getTransformationMatrixInverse();
			myMtxInverse.transform(pivotVertexLocal);

			final Points.Point3f center = getCenter(bottomOrTopCorner, false);
			// The corner moves along the line from its section center through the drag-start
			// corner. Both mouse rays are intersected with that line, and the signed displacement
			// along it moves the corner.
			final Vectors.Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire(center, pivotVertex);
			final Points.Point3d pivotInter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys, center, pivotCornerDirection, false);
			if(pivotInter == null) { return false; }
			final Points.Point3d currentInter =RvUtilGeom.intersectionDroiteDroite(mousePointAtInDataSys, mouseDirectionInDataSys, center, pivotCornerDirection, false);
			final Vectors.Vector3d translationProposition = RvUtilGeom.vecteur(pivotInter, currentInter);
			final double scal = RvUtilGeom.produitScalaire(translationProposition, pivotCornerDirection);
			Points.Point3f newCorner = new Points.Point3f(RvUtilGeom.additionne(pivotVertex, pivotCornerDirection, scal));
			// Back in the local frame, the radius changes by the corner's change in |x|. For
			// example bottom diameter 4 and top 2 put the top corner at x = 2, giving a base of 2
			// - 1 = 1, so a corner dragged to x = 2.5 sets the top radius to 1.5.
			myMtxInverse.transform(newCorner);
			//Here we get a new radius for bottom or top of cone
			final double newRadiusLocal = Math.abs(newCorner.x) - (Math.abs(pivotVertexLocal.x) - diameterAtBeginning/2);

			// Scaled back to the data system because setValueDirect works there. Going through it
			// fires the diameter and half-angle events.
			RvMeasurement<UnitOfLength> diameter = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, 2*newRadiusLocal*getTransformationScale());
			this.setValueDirect(bottomOrTopCorner == 0 ? ConeProperty.DIA_BOTTOM : ConeProperty.DIA_TOP, diameter, true);

			bSomethingWasDone = true;
		}
		return bSomethingWasDone;
	}


	/**
	 * Alignment with the axis!
	 * TODO: consider offset
	 * @param bottomOrTop 0 to move the bottom center, 1 for the top one
	 * @param mousePosition
	 * @param mousePositionPivot
	 * @param srcCanvas
	 * @return true if the center was moved
	 */
	protected boolean setCenterEnds(int bottomOrTop, Points.Point2d mousePosition, Points.Point2d mousePositionPivot, RvCanvas3D srcCanvas)
	{
		// Only 0 (bottom) or 1 (top) are accepted, and only for a valid item.
		if(!isValid()) { return false; }
		if(bottomOrTop != 0 && bottomOrTop != 1) { return false; }
		final boolean bInLocalSystem = false;

		// The new point is computed by moveAlongAxis from the bottom center and the unit axis in
		// the data system, whichever end is being moved.
		final Points.Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(getCenter(0, false), getAxis(false), mousePosition,
				mousePositionPivot, srcCanvas, getRelatedProject());

		// A result rejected by RvUtil.isSomethingWrongWith leaves the cone unchanged and reports
		// false.
		if(RvUtil.isSomethingWrongWith(nouvellesCoordonnees)) { return false; }
		final Points.Point3f ptBottom = getCenter(0,bInLocalSystem);
		final Points.Point3f ptTop	   = getCenter(1, bInLocalSystem);
		// Only the chosen end is replaced; the other keeps its current data-system position.
		if(bottomOrTop == 0) { ptBottom.set(nouvellesCoordonnees); }
		else                 { ptTop.set(nouvellesCoordonnees);    }
		setCenterEnds(ptBottom, ptTop, bInLocalSystem);
		return true;
	}

	/**
	 * Internal triggering
	 * Set the ends of the cone during a movement in InteractionPanel
	 * TODO: offset management?
	 * @param ptBottom
	 * @param ptTop
	 * @param bInLocalSystem
	 */
	private void setCenterEnds(Points.Point3f ptBottom, Points.Point3f ptTop, boolean bInLocalSystem)
	{
		// Diameters are kept; only the height and half angle change. Both events are dispatched
		// after calculateInnerFields, so listeners read the new derived angle.
		final RvMeasurement<UnitOfLength> oldHeight = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, getHeight(bInLocalSystem));
		final RvMeasurement<UnitOfAngle> oldHalfAngle = new RvMeasurement<UnitOfAngle>(UnitOfAngle.RADIAN, getHalfAngle());
		setCenters_DUM(new Points.Point3d(ptBottom), new Points.Point3d(ptTop));
		makeShapeObsolete();
		calculateInnerFields();
		dispatchPropertyChange(ConeProperty.HEIGHT, oldHeight); //previous height
		dispatchPropertyChange(ConeProperty.HALF_ANGLE, oldHalfAngle);
	}



	/**************************************************************************/
	/**************************************************************************/
	/**************************************************************************/

	/**
	 * Signed distance from (x,y,z), in the data system, to the cone.
	 * The distance is calculated in the local system of the item then scaled back.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// Items not fully created report a distance of 1e10.
		if(!isFullyCreated()) { return 1e10; }
		// The point is taken to the local frame, distances are computed there, and the result is
		// multiplied by the transformation scale at the end.
		final Points.Point3f PLocal = new Points.Point3f((float)x, (float)y, (float)z);
		final Matrices.Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		myMtxInverse.transform(PLocal);

		// Without offset or shear, the closed-form distanceSignedToConeAlongZ applies with half
		// the height and the two radii.
		if(m_xOffset == 0 && m_yOffset == 0 && m_xTopShear == 0 && m_yTopShear == 0 && m_xBottomShear == 0 && m_yBottomShear == 0)
		{
			final double distLocal = distanceSignedToConeAlongZ(new Points.Point3d(PLocal), m_height / 2, m_diameterBottom / 2, m_diameterTop / 2);
			return getTransformationScale() * distLocal;
		}

		// Cone with offset or shear: work along its oblique axis
		final float bottomPointLocalx = -m_xOffset / 2;
		final float bottomPointLocaly = -m_yOffset / 2;
		final float bottomPointLocalz = -m_height / 2;
		final float topPointLocalx = m_xOffset / 2;
		final float topPointLocaly = m_yOffset / 2;
		final float topPointLocalz = m_height / 2;
		// Unit axis from the bottom center to the top center in the local frame.
		float nAxisLocalx = topPointLocalx - bottomPointLocalx;
		float nAxisLocaly = topPointLocaly - bottomPointLocaly;
		float nAxisLocalz = topPointLocalz - bottomPointLocalz;
		final float norm = (float)Math.sqrt(nAxisLocalx*nAxisLocalx + nAxisLocaly*nAxisLocaly + nAxisLocalz*nAxisLocalz);
		nAxisLocalx /= norm;
		nAxisLocaly /= norm;
		nAxisLocalz /= norm;
		if(RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz, topPointLocalx, topPointLocaly, topPointLocalz) == 0.0)
		{
			// Degenerated axis: distance to its single point
			final double dLocal = RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz, PLocal.x, PLocal.y, PLocal.z);
			final double dAbsolute = getTransformationScale() * dLocal;
			return dAbsolute;
		}
		final Vectors.Vector3f BPLocal = new Vectors.Vector3f(PLocal.x - bottomPointLocalx, PLocal.y - bottomPointLocaly, PLocal.z - bottomPointLocalz);
		// scalU is the projection of the point onto the axis, measured from the bottom center.
		// Values from 0 to the axis length fall beside the side surface.
		final double scalU = RvUtilGeom.produitScalaire(BPLocal.x, BPLocal.y, BPLocal.z, nAxisLocalx, nAxisLocaly, nAxisLocalz);
		double dist;
		if(!(scalU < 0.0) && !(scalU > getAxisLength()))
		{
			// Projection on the axis is between both ends: distance to the side surface
			final Points.Point3d Pproj = RvUtilGeom.additionne(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz, nAxisLocalx, nAxisLocaly, nAxisLocalz, (float)scalU);
			final double distPProj = RvUtilGeom.distance(PLocal, Pproj);
			double rayon = 0;
			// Equal diameters give a constant radius.
			if(m_diameterBottom == m_diameterTop)
			{
				rayon = m_diameterBottom * 0.5;
			}
			else
			{
				final Points.Point3f pointNearMiddle;
				final Points.Point3f pointFarMiddle;
				final Points.Point3f pointNearEdge;
				final Points.Point3f pointFarEdge;
				// Near refers to the smaller section and far to the larger one.
				if(m_diameterBottom > m_diameterTop)
				{
					pointNearMiddle = new Points.Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointFarMiddle = new Points.Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointNearEdge = m_cercleProjTopSeed;
					pointFarEdge = m_cercleProjBotSeed;
				}
				else
				{
					pointNearMiddle = new Points.Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointFarMiddle = new Points.Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointNearEdge = m_cercleProjBotSeed;
					pointFarEdge = m_cercleProjTopSeed;
				}
				// The side line passes through the two edge seeds, and its crossing with the axis
				// through the far center is the apex O.
				final Vectors.Vector3f directionDroiteBordCone = new Vectors.Vector3f(pointFarEdge.x - pointNearEdge.x,
						pointFarEdge.y - pointNearEdge.y, pointFarEdge.z - pointNearEdge.z);
				// Apex: intersection of the axis with a side line of the cone
				final Points.Point3d O = RvUtilGeom.intersectionDroiteDroite(pointFarMiddle.x, pointFarMiddle.y,
						pointFarMiddle.z, nAxisLocalx, nAxisLocaly, nAxisLocalz, pointFarEdge.x, pointFarEdge.y,
						pointFarEdge.z, directionDroiteBordCone.x, directionDroiteBordCone.y, directionDroiteBordCone.z,
						true);
				final Points.Point3d PprojPanNear = RvUtilGeom.projectionSurPlan(pointNearEdge.x, pointNearEdge.y,
						pointNearEdge.z, pointNearMiddle.x, pointNearEdge.y, pointNearEdge.z, nAxisLocalx, nAxisLocaly,
						nAxisLocalz, O.x, O.y, O.z);
				// The radius at the projection grows linearly with its distance from O: a near
				// radius of 1 at distance 2 from O gives 1.5 at distance 3.
				final double rayNear = RvUtilGeom.distance(PprojPanNear, pointNearMiddle);
				// The radius grows linearly with the distance to the apex
				rayon = rayNear * RvUtilGeom.distance(Pproj, O) / RvUtilGeom.distance(O, pointNearMiddle);
			}
			// Distance to the axis minus the local radius, so negative inside.
			dist = distPProj - rayon;
		}
		else
		{
			// Beyond an end: distance to the section polygon
			final int nbSubdivFast = 12;
			// Before the bottom center the bottom section is used, and past the top center the top
			// one, each as a 12-sided polygon.
			final int index = scalU < 0.0 ? 0 : 1;
			final List<Points.Point3f> border = RvAlgoConeParameters.getSectionLocal(index, m_nTopLocal, m_nBottomLocal, m_diameterTop,
					m_diameterBottom, m_xOffset, m_yOffset, m_height, nbSubdivFast);
			final IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(border, false);
			// The distance to that section polygon is measured by RvAlgoPolygonParameters.
			dist = polyParam.distanceTo(PLocal.x, PLocal.y, PLocal.z);
		}
		return getTransformationScale() * dist;
	}


	/**
	 * @param x0
	 * @param y0
	 * @param z0
	 * @param ux
	 * @param uy
	 * @param uz
	 * @param diameterBottom
	 * @param diameterTop
	 * @param zBottom
	 * @param zTop
	 * @return the values bounding the interval of the lambda parameters for the line P0+lambda*direction for which
	 *         the point is inside the cone along the Z axis, null if there is none
	 */
	public static double[] lineIntersectionWithConeAlongZ(double x0, double y0, double z0, double ux, double uy, double uz, double diameterBottom, double diameterTop, double zBottom, double zTop)
	{
		// A line starting below the bottom plane and not rising, or above the top plane and not
		// falling, never enters the slab.
		if(z0 < zBottom && uz <= 0) { return null; }
		if(z0 > zTop    && uz >= 0) { return null; }
		// Line: P = P0+lambda*U with U unit
		// Formula of the surface expressing the cone: r = r1 + (r2 - r1)*(z - z1)/(z2 - z1)
		//Or: r1 = rb radius of the circle of bottom => z1 = zBottom
		//    r2 = rt radius of the circle of top => z2 = zTop
		// (x(lambda)²+y(lambda)²) = (rb + (rt - rb)(z(lambda)-zBottom)/d)²
		// with x(lambda) = xP0 + lambda*Ux
		//(xP0²+ yP0²+2*lambda*(xP0*Ux+yP0*Uy)+lambda²*(Ux²+Uy²)) = ((rb + (rt - rb)(zP0 + lambda*uz - zBottom)/d)²)
		//    with: z(lambda) = z0 + lambda*uz
		// A*lambda² + B*lambda + C = 0
		final double r1 = diameterBottom/2;
		final double r2 = diameterTop/2;
		final double z1 = zBottom;
		final double z2 = zTop;
		// m is the radius slope dr/dz. Inside the infinite cone means x² + y² - r(z)² <= 0, which
		// along the line becomes a·λ² + b·λ + c <= 0 with the coefficients below.
		final double m = (r2 - r1)/(z2 - z1);
		final double m2 = m*m;
		final double z10 = z0-z1;
		double lambdaRange[] = null;

		final double a = ((ux*ux)+(uy*uy) - (uz*uz)*m2);
		final double b = 2*(x0*ux + y0*uy - m2*uz*z10 - m*uz*r1);
		final double c = (x0*x0  + y0*y0  - r1*r1-2*m*(z10)*(r1)- (m2*z10*z10));
		final boolean uzNotNull = Math.abs(uz) > RvAlgoSettings.EPSILON;
		// Limiting values of lambda where z(lambda) is between zBottom and zTop
		final double l1 = uzNotNull ? (z1-z0)/uz : Double.POSITIVE_INFINITY;
		// λ values where the line crosses the bottom and top planes; a line with near-zero uz gets
		// an unbounded allowed range.
		final double l2 = uzNotNull ? (z2-z0)/uz : Double.POSITIVE_INFINITY;
		final double lMinAllowed = uzNotNull ? Math.min(l1, l2) : Double.NEGATIVE_INFINITY;
		final double lMaxAllowed = uzNotNull ? Math.max(l1, l2) : Double.POSITIVE_INFINITY;

		// With a near zero the condition is linear. For b > 0 the point is inside when λ <= -c/b,
		// and for b < 0 when λ >= -c/b; the range is then cut by the slab. If b is also near zero,
		// null is returned.
		if (Math.abs(a) < RvAlgoSettings.EPSILON)
		{
			if (Math.abs(b) < RvAlgoSettings.EPSILON) { return null; }
			lambdaRange = new double[2];
			final double lambdaThreshold = -c / b;
			if (b > 0)
			{
				if (lambdaThreshold < lMinAllowed) { return null; }
				lambdaRange[0] = lMinAllowed; lambdaRange[1] = lambdaThreshold;
			}
			else
			{
				if (uzNotNull && lambdaThreshold > lMaxAllowed) { return null; }
				lambdaRange[0] = lambdaThreshold;lambdaRange[1] = lMaxAllowed;
			}
			return lambdaRange;
		}
		double DELTA = (b*b-4*a*c);
		// No real root means the sign never changes: a > 0 is always outside, and a < 0 is always
		// inside, cut to the slab.
		if(DELTA < 0)
		{
			// No real root: if a > 0 the line stays outside the cone, otherwise it stays inside
			if( a > 0) { return null; } // Completely outside the domain
			if(z0 < zBottom && uz <= 0) { return null; }
			if(z0 > zTop    && uz >= 0) { return null; }
			lambdaRange = new double[2];
			lambdaRange[0] = lMinAllowed;
			lambdaRange[1] = lMaxAllowed;
			return lambdaRange;
		}
		// DELTA >= 0
		final double D1 = Math.sqrt(DELTA);
		final double lambda1 = (-b - D1)/(2*a); // roots of the trinomial a*lambda^2 + b*lambda + c = 0
		final double lambda2 = (-b + D1)/(2*a);
		final double lmin = Math.min(lambda1, lambda2);
		final double lmax = Math.max(lambda1, lambda2);
		// For example a cylinder of radius 1 (m = 0) and a line from (-3,0,0) along x give a = 1,
		// b = -6, c = 8 and roots 2 and 4. With uz = 0 the range is [2, 4], i.e. x from -1 to 1.
		if(a > 0) // inside between the roots
		{
			if(lmin > lMaxAllowed || lmax < lMinAllowed) { return null; }
			lambdaRange = new double[2];
			lambdaRange[0] = Math.max(lmin, lMinAllowed);
			lambdaRange[1] = Math.min(lmax, lMaxAllowed);
		}
		else // a < 0: inside outside the roots (double cone)
		{
			// With a < 0 the inside lies beyond the roots, on the two nappes of the double cone. A
			// rising line keeps the part after the larger root and a falling one the part before
			// the smaller root, each cut to the slab.
			if(uz >= 0)
			{
				if(lmax > lMaxAllowed) { return null; }
				lambdaRange = new double[2];
				lambdaRange[0] = Math.max(lmax, lMinAllowed);
				lambdaRange[1] = (lMaxAllowed);
			}
			else
			{
				if( lmin < lMinAllowed) { return null; }
				lambdaRange = new double[2];
				lambdaRange[0] = lMinAllowed;
				lambdaRange[1] = Math.min(lmin, lMaxAllowed);
			}
		}
		return lambdaRange;
	}



	/**
	 * @param mtxToConeInner matrix mapping the segment system to the inner cone system, may be null
	 * @param diameterBottom
	 * @param diameterTop
	 * @param zBottom
	 * @param zTop
	 * @return true if the segment [P1, P2] crosses the cone along the Z axis
	 */
	public static boolean segmentIntersectsCone(
			double p1x, double p1y, double p1z, double p2x, double p2y, double p2z, Matrices.Mat4d mtxToConeInner,
			double diameterBottom, double diameterTop, double zBottom, double zTop, double distanceThresholdPix)
	{
		// Ends are mapped to the cone's inner frame when a matrix is given. λ then measures length
		// along the segment from P1, so the segment hits the cone when the returned range overlaps
		// [0, length].
		final Points.Point3d P1 = new Points.Point3d(p1x, p1y, p1z);
		final Points.Point3d P2 = new Points.Point3d(p2x, p2y, p2z);
		if(mtxToConeInner != null)
		{
			mtxToConeInner.transform(P1);
			mtxToConeInner.transform(P2);
		}
		double ux = P2.x - P1.x;
		double uy = P2.y - P1.y;
		double uz = P2.z - P1.z;
		final double length = Math.sqrt(ux*ux+uy*uy+uz*uz);
		// A zero-length segment is reported as not intersecting, even inside the cone.
		if(length < RvAlgoSettings.EPSILON) { return false; } // zero length segment
		ux /= length;
		uy /= length;
		uz /= length;

		final double x0 = P1.x; final double y0 = P1.y; final double z0 = P1.z;
		double[] interRange = lineIntersectionWithConeAlongZ(x0,y0,z0,ux,uy,uz,diameterBottom,diameterTop,zBottom,zTop);
		if(interRange == null) { return false; }
		final double lmin = interRange[0];
		final double lmax = interRange[1];
		if(lmin > length)    { return false; }// Entering point is beyond the segment end
		if(lmax < 0)  { return false; }// Outlet point is before the segment start

		return true;
	}


	/**
	 *
	 * @param p
	 * @param halfH
	 * @param rb bottom radius
	 * @param rt top radius
	 * @return signed distance to the cone along Z, negative inside
	 */
	public static double distanceSignedToConeAlongZ(Points.Point3d p, double halfH, double rb, double rt)
	{
		// Reduces the problem to 2D, with q = (distance from the axis, z). ca measures to the
		// nearer cap disk and cb to the side segment from the top rim (rt, halfH) to the bottom
		// rim (rb, -halfH); the smaller of the two gives the magnitude.
		final Vectors.Vector2d q = new Vectors.Vector2d(
			RvUtilGeom.distance(p.x, p.y),
			p.z
		);
		final Vectors.Vector2d k1 = new Vectors.Vector2d(rt, halfH);
		final Vectors.Vector2d k2 = new Vectors.Vector2d(rt-rb, 2*halfH);
		// ca must be built here, before cb, because cb aliases q and sub changes q in place.
		final Vectors.Vector2d ca = new Vectors.Vector2d(q.x - Math.min(q.x,(q.y < 0) ? rb : rt), Math.abs(q.y)-halfH);
		final Vectors.Vector2d k1sq = new Vectors.Vector2d(k1);
		k1sq.sub(q);
		final Vectors.Vector2d cb = q;
		cb.sub(k1);
		// The clamped projection of k1 - q onto k2 picks the nearest point of the side segment,
		// from the top rim at 0 to the bottom rim at 1.
		k2.scale(RvUtil.clamp(k1sq.dot(k2)/k2.dot2(), 0.0, 1.0));
		cb.add(k2);
		// Negative only when the point is inside the side line (cb.x < 0) and between the caps
		// (ca.y < 0). For example rb = rt = 1, halfH = 1 and p at the origin give ca = (0,-1) and
		// cb = (-1,0), so the result is -1.
		final double s = (cb.x < 0.0 && ca.y < 0.0) ? -1.0 : 1.0;
		return s*Math.sqrt(Math.min(ca.dot2(), cb.dot2()));
	}



	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// An item not fully created contains no point.
		if(!isFullyCreated()) { return false; }
		if(m_xOffset == 0 && m_yOffset == 0 && m_xTopShear == 0 && m_yTopShear == 0 && m_xBottomShear == 0 && m_yBottomShear == 0)
		{// Straight cone => local coordinates
			final Points.Point3f PLocal = new Points.Point3f((float)x, (float)y, (float)z);
			final Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
			myMtxInverse.transform(PLocal);

			final double xloc = PLocal.x, yloc = PLocal.y, zloc = PLocal.z;
			float Hlocal = m_height;
			float halfHlocal = Hlocal/2;
			// Points beyond either section plane are outside.
			if(zloc < -halfHlocal || zloc > halfHlocal) { return false; } // outside the box delimited by the axis and the height
			final float R1 = m_diameterBottom/2;
			final float R2 = m_diameterTop/2;
			final float dR = R2 - R1;
			// Radius interpolated linearly from bottom to top: R1 = 2, R2 = 1, height 4 and zloc =
			// 0 give ratio 0.5 and radius 1.5.
			final float ratioZ = (float)(zloc+halfHlocal)/Hlocal;
			final float Rlocal = R1 + dR * Math.min(Math.max(ratioZ,0) , 1.0f);
			final double distanceToCircleCenter = Math.sqrt(xloc*xloc+yloc*yloc);
			if(distanceToCircleCenter <= Rlocal) { return true; }
			return false;
		}
		else
		{
			// Offset or sheared cones use the inherited containment test.
			return super.contains_raw(x, y, z);
		}
	}


	@Override
	public String type() { return "Cone"; }
	@Override public String contextDependentType() { return type(); }

	@Override public int nbPoints3DHR()            { return 2* nbSubdiv; }
	/**
	 * Side band of 2·nbSubdiv triangles plus a fan of nbSubdiv - 2 triangles on each cap.
	 */
	@Override public int nbTriangles3DHR()         { return 2* nbSubdiv + 2*(nbSubdiv-2); }
	@Override public int nbPoints3DInShape()       { return 2* nbSubdiv; }
	@Override public int nbTriangles3DInShape()    { return nbTriangles3DHR(); }
	@Override public int classId()        { return classId; }

	//-----------------
	public boolean withSections()   { return m_bWithSections; }
	/**
	 * No-op when unchanged. Otherwise the shape is marked obsolete, and the two flags choose
	 * whether to request a shape recalculation and whether to fire a data-modified event.
	 */
	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent)
	{
		if(m_bWithSections == val) { return; }
		m_bWithSections = val;
		makeShapeObsolete();

		if(bRecalculateShape)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		if(bFireEvent)
			fireEventSpecificDataModified(false);
	}

	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		// Adds radii rather than diameters; the keys match those filled by getValuesAsMapStrings.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(ConeProperty.RAD_BOTTOM, RvTranslation.getString("Items.ttc.RayonBas"));
		vHeaders.put(ConeProperty.RAD_TOP, RvTranslation.getString("Items.ttc.RayonHaut"));
		vHeaders.put(ConeProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(ConeProperty.HALF_ANGLE, RvTranslation.getString("Items.ttc.DemiAngle"));
		vHeaders.put(ConeProperty.X_OFFSET, RvTranslation.getString("Items.ttc.Xoffset"));
		vHeaders.put(ConeProperty.Y_OFFSET, RvTranslation.getString("Items.ttc.Yoffset"));

		vHeaders.put(ConeProperty.X_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleXBas"));
		vHeaders.put(ConeProperty.Y_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleYBas"));

		vHeaders.put(ConeProperty.X_TILT_TOP, RvTranslation.getString("Items.ttc.AngleXHaut"));
		vHeaders.put(ConeProperty.Y_TILT_TOP, RvTranslation.getString("Items.ttc.AngleYHaut"));

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		// Center first, then the same properties as the headers, read through getValue and so
		// given in user units.
		addCenterToLineCSV(vValues);

		addPropertyToLineCSV(ConeProperty.RAD_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.RAD_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.HEIGHT, vValues);
		addPropertyToLineCSV(ConeProperty.HALF_ANGLE, vValues);
		addPropertyToLineCSV(ConeProperty.X_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.Y_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_TOP, vValues);
		return vValues;
	}

	//-----------------
	/**
	 * See doc in superclass
	 */
	@Override
	public int getPrimitiveTypeRVM() { return 7; }

	@Override
	public List<String> stringForExportRVM_Specific()
	{
		// Describe the specific information of this line!
		final double diameterBottomMilli = getDiameterBottom(false) * 1000;
		// Lengths are data-system values converted from metres to millimetres; the shears stay in
		// radians.
		final double diameterTopMilli = getDiameterTop(false) * 1000;
		final double heightMilli = getHeight(false) * 1000;
		final double XoffsetMilli = getXOffset(false) * 1000;
		final double YoffsetMilli = getYOffset(false) * 1000;
		final double XBottomShear = getXBottomShear();
		final double YBottomShear = getYBottomShear();
		final double XTopShear = getXTopShear();
		final double YTopShear = getYTopShear();

		List<String> linesSpecific = new ArrayList<String>();
		// The first line holds bottom radius, top radius, height and the two offsets; the second
		// holds the four shears. Locale.US keeps a dot as decimal separator with seven decimals,
		// so a 0.5 m bottom diameter prints 250.0000000.
		linesSpecific.add("\t "+ String.format(Locale.US, "%.7f", diameterBottomMilli/2) + "    "
				                + String.format(Locale.US, "%.7f", diameterTopMilli/2)+ "    "
				                + String.format(Locale.US, "%.7f", heightMilli)+ "    "
				                + String.format(Locale.US, "%.7f", XoffsetMilli)+ "    "
				                + String.format(Locale.US, "%.7f", YoffsetMilli));
		linesSpecific.add("\t "+ String.format(Locale.US, "%.7f", XBottomShear) +"    "
				                + String.format(Locale.US, "%.7f", YBottomShear)+ "    "
				                + String.format(Locale.US,"%.7f", XTopShear) + "    "
				                + String.format(Locale.US, "%.7f", YTopShear));
		return linesSpecific;
	}

	/**
	 * Matrix taken from RvTransformations.getMatMotor2RealF.
	 */
	@Override
	protected Matrices.Mat4f getMatInnerToPDMS(){ return RvTransformations.getMatMotor2RealF(); }

	@Override
	public List<String> stringForExportPDMS_Specific(Matrices.Mat4d mtxDelta, String levelType, String path)
	{
		final List<String> linesSpecific = new ArrayList<String>();// Specific fields
		// Any non-zero data-system offset gives the SNOUT keyword, which also adds XOFF and YOFF
		// lines; otherwise the CONE keyword is used.
		final boolean bIsSnout = Math.abs(getXOffset(false)) > 0 || Math.abs(getYOffset(false)) > 0;
		linesSpecific.add("NEW " + (bIsSnout ? "SNOUT" : "CONE") + (path != null ? " " + path : ""));
		// A DESC line is added only when the item has comments.
		if(!RvUtil.isNullOrEmpty(comments())) { linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|"); }
		// Position from the inherited no-argument getCenter and orientation from the matrix, both
		// passed through mtxDelta like the dimensions below.
		linesSpecific.add("  POS "   + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI "   + toStringOrientationPDMS(mtxDelta));
		linesSpecific.add("  DTOP "  + RvUtilFormat.toStringDimensionPDMS(getDiameterTop(false), mtxDelta));
		linesSpecific.add("  DBOT "  + RvUtilFormat.toStringDimensionPDMS(getDiameterBottom(false), mtxDelta));
		if(bIsSnout)
		{
			linesSpecific.add("  XOFF "  + RvUtilFormat.toStringDimensionPDMS(getXOffset(false), mtxDelta));
			linesSpecific.add("  YOFF "  + RvUtilFormat.toStringDimensionPDMS(getYOffset(false), mtxDelta));
		}
		linesSpecific.add("  HEIG "  + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));

		return linesSpecific;
	}


	/**
	 * Fields related to a cone:
	 *  - transformation matrix
	 *  - diameter top (1 * float)
	 *  - diameter bottom (1 * float)
	 *  - height (1 * float)
	 *  - x offset (1 * float)
	 *  - y offset (1 * float)
	 *  - xTopShear (1 * float)
	 *  - yTopShear (1 * float)
	 *  - xBottomShear (1 * float)
	 *  - yBottomShear (1 * float)
	 *  - bWithSections (1 * bool)
	 */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		// Field order must match readBinarySpecificData exactly. Exceptions are logged and not
		// rethrown, so a failed write leaves a partial record without telling the caller.
		try
		{
			final DataOutputStream dataOut = params.getDataOut();
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
	        dataOut.writeFloat(m_diameterTop);
	        dataOut.writeFloat(m_diameterBottom);
	        dataOut.writeFloat(m_height);
	        dataOut.writeFloat(m_xOffset);
	        dataOut.writeFloat(m_yOffset);
	        dataOut.writeFloat(m_xTopShear);
	        dataOut.writeFloat(m_yTopShear);
	        dataOut.writeFloat(m_xBottomShear);
	        dataOut.writeFloat(m_yBottomShear);
	        dataOut.writeBoolean(m_bWithSections);
		}
		catch(Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		try
		{
			// versionId and format are not consulted; the layout read is fixed.
			Matrices.Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			m_diameterTop        = dis.readFloat();
	        m_diameterBottom     = dis.readFloat();
	        m_height    = dis.readFloat();
	        m_xOffset = dis.readFloat();
	        m_yOffset = dis.readFloat();
	        m_xTopShear = dis.readFloat();
	        m_yTopShear = dis.readFloat();
	        m_xBottomShear = dis.readFloat();
	        m_yBottomShear = dis.readFloat();
	        m_bWithSections = dis.readBoolean();
	        // CAREFUL: MAKE IT PERMANENT AFTER POSITIONING IT WITH THE ABOVE LINES
			setTransformationMatrix_DUM(mtx);
			// The matrix is set just before, because calculateInnerFields needs it.
			calculateInnerFields();
			setFullyCreated(true);
			setValid();
		}
		catch(Exception e)
		{
			// On failure the fields read so far stay assigned, and false is returned.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	@Override
	public RvPrimIndexedMesh getMesh(final boolean bWithTexture, final boolean bUsingPanoForTextures,
			final double precisionTexture, final int maxTextureSizeAllowed,
			final double searchHalfThickness, final boolean withTransparency, final boolean colored)
	{
		// The normals exist only after calculateInnerFields has run with a matrix.
		if(m_nTopLocal == null || m_nBottomLocal == null) { return null; }

		// Parameters are recomputed rather than reusing the cached derived fields.
		RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters(
				m_diameterTop,
				m_diameterBottom,
				m_xOffset,
				m_yOffset,
				m_height,
				m_xTopShear,
				m_yTopShear,
				m_xBottomShear,
				m_yBottomShear,
				nbSubdiv
		);
		if(params == null) { return null; }
		final boolean[] bWithLids = new boolean[2];
		bWithLids[0] = m_bWithSections;
		bWithLids[1] = m_bWithSections;
		final RvPrimIndexedMesh prim = params.getMesh(bWithLids);
		// The mesh stays in the local frame, with placement given by a double-precision copy of
		// the item's matrix.
		prim.setTransformationMatrix(new Matrices.Mat4d(getTransformationMatrixByRef()));
		return prim;
	}

	/**
	 * Same guard as getMesh.
	 */
	@Override public boolean canProvideMesh() { if(m_nTopLocal == null || m_nBottomLocal == null) { return false; } return true; }


	/*==================================================================================================================
	 *
									GPGPU
	 *==================================================================================================================*/

	@Override public float getManipulatorSize() { return m_manipulatorSize; }

	// 3 floats + 2 * (normal + radius)
	@Override public int getItemSizeInnerOCL() { return 11; }

	@Override
	public boolean serializeInnerOCL(final ByteBuffer buffer)
	{
		// Eleven floats in order, matching getItemSizeInnerOCL: x offset, y offset, height, bottom
		// normal and radius, then top normal and radius, all local. The normals must have been set
		// by calculateInnerFields.
		buffer.putFloat(m_xOffset).putFloat(m_yOffset).putFloat(m_height);

		RvGPUManager.putFloat3(buffer, new Points.Point3f(m_nBottomLocal)).putFloat(m_diameterBottom/2);
		RvGPUManager.putFloat3(buffer, new Points.Point3f(m_nTopLocal)).putFloat(m_diameterTop/2);
		return true;
	}

	@Override
	public boolean needOptimisationOCL() { return false; }

	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
	{
		// Snapping tries the bottom center, then the top center, then the axis segment, and the
		// first success wins; coordinates are in the common system.
		if (!isValid()) { return false; }

		Points.Point3d C1 = IRvProject.data2Common( getCenter(0, false), getRelatedProject());
		Points.Point3d C2 = IRvProject.data2Common( getCenter(1, false), getRelatedProject());
		if (pickedPointMgr.magnetizeOnPoint(C1)) { return true; }
		if (pickedPointMgr.magnetizeOnPoint(C2)) { return true; }

		if(pickedPointMgr.magnetizeOnSegment(C1, C2)) { return true; }

		return false;
	}

	/**
	 * Lets the static hover helper get the four face corners, in the common system, from any item;
	 * 0 selects the bottom face and any other value the top.
	 */
	@FunctionalInterface
	public interface IGetCopyBoundingBoxSurfaceInCommonSystem
	{
		List<Points.Point3d> getCopyBoundingBoxSurfaceInCommonSystem(int bottomOrTop);
	}

	/**
	 * Twelve properties, each carrying a TypeField of length or angle. Radius and diameter
	 * constants read the same stored diameters.
	 */
	public enum ConeProperty implements IProperty
	{
		/**
		 * Length
		 */
		DIA_BOTTOM(TypeField.LENGTH),
		/**
		 * Length
		 */
		DIA_TOP(TypeField.LENGTH),
		/**
		 * Length
		 */
		RAD_BOTTOM(TypeField.LENGTH),
		/**
		 * Length
		 */
		RAD_TOP(TypeField.LENGTH),
		/**
		 * Length
		 */
		X_OFFSET(TypeField.LENGTH),
		/**
		 * Length
		 */
		Y_OFFSET(TypeField.LENGTH),
		/**
		 * Angle
		 */
		X_TILT_BOTTOM(TypeField.ANGLE),
		/**
		 * Angle
		 */
		Y_TILT_BOTTOM(TypeField.ANGLE),
		/**
		 * Angle
		 */
		X_TILT_TOP(TypeField.ANGLE),
		/**
		 * Angle
		 */
		Y_TILT_TOP(TypeField.ANGLE),
		/**
		 * Length
		 */
		HEIGHT(TypeField.LENGTH),
		/**
		 * Angle
		 */
		HALF_ANGLE(TypeField.ANGLE);

		private TypeField m_typeField;

		ConeProperty(TypeField typeField) { m_typeField = typeField; }
		@Override public TypeField getTypeField() { return m_typeField; }
	}
}
