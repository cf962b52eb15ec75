/*
 * Models a rectangular anchor plate or rail (detailed family "PLATINE ANCRAGE" or "RAIL") as a
 * theoretical rectangle from primary data and a calculated rectangle measured, edited or fitted in
 * the point cloud. processTheoricData_DUM builds the theoretical corners and their polygon
 * calculator. setCalculatedData_DUM, vertex editing, moveLive and fitToPointCloud write
 * m_calculatedVertices; calculateInnerFields then rebuilds the calculated frame, both display
 * faces and the manipulator size from those vertices. processFitAlgoData_DUM parses the
 * detection's bounding rectangle. Loading from a text description or from binary runs theoretical
 * data, then inner fields, then fit data, because each step reads what the one before it set.
 * Compliance, overlays, picking and export read these shared fields.
 */
package orys.object;

import algo.IRvRegion.IntersectState;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

public class RvPlatineAncrageItem extends RvElementGCItem
{
	/**
	 * Returned by classId().
	 */
	public final static int classId = 3501;

	/**
	 * Multiplies the largest local extent of the calculated rectangle in calculateInnerFields to
	 * size the manipulator.
	 */
	private final static float manipulatorSizeRatio = 0.15f;

	////////////////////////////////////////////////////////////////////////////////
	// Champs private

	private boolean m_bAllowsAutodetect = true;
	/**
	 * Sign applied to the thickness offset of m_vertices1 and passed to the rectangle shape
	 * helper. setCalculatedData_DUM resets it to 1; it is read back from the "SENS N" text tag or
	 * from binary.
	 */
	private int m_sensN = 1;	

	// Pour l'affichage
	private List<Point3f> m_vertices1 = new ArrayList<>();	// Sens + : ces variables servent a l'affichage.
	/**
	 * calculateInnerFields is the only method that clears and refills both lists. m_vertices1
	 * holds the corners shifted by thickness times m_sensN against the normal; this list holds
	 * plain copies of the corners.
	 */
	private List<Point3f> m_vertices2 = new ArrayList<>();	// Ne PAS mettre a jour ailleurs que localement.

	/**
	 * Four theoretical corners from getRectangle(0, 0, 0, U, V) on the theoretical frame. The
	 * field stays null until processTheoricData_DUM finds a theoretical frame, and
	 * setCalculatedData_DUM requires exactly four entries.
	 */
	private List<Point3f> m_theoricRepresentation		= null;	// THEO
	/**
	 * Built from the first three theoretical corners. It gives distance and bounding-box
	 * containment while no real data is available.
	 */
	private IRvPolygonCalculator m_polyTheoParam;

	
	/**
	 * Triangle indices from triangulate(false), cached so that contains3_raw can pass them to the
	 * bounding-box test without recomputing them.
	 */
	protected List<Integer> m_polyTheoParamIndexedTriangles = null;

	/**
	 * Value of "SRC LOCATOR NAME" from the theoretical data. sourceLocatorName() falls back on it
	 * when no best visible locator is known.
	 */
	private String m_theoricSourceLocatorName = null;

	// ALGO in detection
	private double m_fitAlgo_MBR_lengthU = 0.0;	// MBR: boite englobante du fit
	/**
	 * Distances from corner 0 to 1 and from corner 1 to 2 of the parsed detection rectangle. Both
	 * are 0.0 while the item is not detected.
	 */
	private double m_fitAlgo_MBR_lengthV = 0.0;
	/**
	 * Four corners parsed from the "MBR" configuration item after axis conversion, or null when
	 * the item is not detected.
	 */
	private List<Point3d> m_fitAlgo_MBR = null;
	/**
	 * Frame whose U axis runs from MBR corner 0 to 1, with its origin at the midpoint of the
	 * diagonal from corner 0 to 2.
	 */
	private RvCartesianSystem m_fitAlgo_MBR_cartesian = null;

	////////////////////////////////////////////////////////////////////////////////
	// Constructeurs

	public RvPlatineAncrageItem()
	{
		super();
	}

	public RvPlatineAncrageItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
	}	

	@Override
	public void setProject(RvAppState pere, RvProject project)
	{
		super.setProject(pere, project);
	}

	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)	
	{
		super.processTheoricData_DUM(messageMgr);	// Remplit m_theoricCartesian

		// Without a theoretical data manager, the representation, calculator and locator name keep
		// whatever values they had before.
		if (m_theoricDataManager == null)
		{
			return;
		}

		String theoricSourceLocatorName = (String) m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");

		// Only an empty source locator is filled, so a name already set is kept. The test runs
		// before the field below is updated, so the fallback inside sourceLocatorName() still sees
		// the previous theoretical name.
		if (sourceLocatorName() == null || sourceLocatorName().isEmpty())
		{
			setSourceLocatorName(theoricSourceLocatorName, false);
		}

		m_theoricSourceLocatorName = theoricSourceLocatorName;

		if (m_theoricCartesian != null)	// Pour etre certain d'avoir lu tous les parametres theo?
		{	
			// Corners come in the order A, B, C, D. setCalculatedData_DUM matches calculated
			// corners against this same order.
			m_theoricRepresentation = m_theoricCartesian.getRectangle(0, 0, 0, m_theoricLengthU, m_theoricLengthV);			
														
			
			// Three corners are enough to fix the rectangle; the fourth follows from them.
			m_polyTheoParam = new RvRectangleCalculator(m_theoricRepresentation.get(0), m_theoricRepresentation.get(1), m_theoricRepresentation.get(2));
			// Triangulated once here, because the containment tests reuse these indices.
			m_polyTheoParamIndexedTriangles = m_polyTheoParam.triangulate(false);						
		}
	}
	
	/**
	 * Null until processTheoricData_DUM has found a theoretical frame.
	 */
	public IRvPolygonCalculator getTheoricPolygonCalculator()
	{
		return m_polyTheoParam;
	}

	@Override
	public void processFitAlgoData_DUM()
	{
		super.processFitAlgoData_DUM();
		// All four detection fields are reset first, so an item that is not detected never keeps
		// values from an earlier detection.
		m_fitAlgo_MBR_lengthU = 0.0;
		m_fitAlgo_MBR_lengthV = 0.0;
		m_fitAlgo_MBR = null;
		m_fitAlgo_MBR_cartesian = null;

		if (!isDetected())
		{
			return;
		}
		// The string must list 12 numbers separated by single spaces, three per corner.
		String MBRStr = (String) m_fitAlgoDataManager.getConfigurationItem("MBR");

		m_fitAlgo_MBR = new ArrayList<>();
		String[] tmpSplit = MBRStr.trim().split(" ");
		int ctr = 0;

		// Conversion des axes : X inverse, Y et Z permutes
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		// The index moves by 3 per corner, so the four corners use tokens 0 to 11.
		ctr += 3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr += 3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr += 3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr += 3;

		// These lengths are what fitAlgoStructureComplianceFlag compares with the theoretical U
		// and V.
		m_fitAlgo_MBR_lengthU = RvUtilGeom.distance(m_fitAlgo_MBR.get(0), m_fitAlgo_MBR.get(1));
		m_fitAlgo_MBR_lengthV = RvUtilGeom.distance(m_fitAlgo_MBR.get(1), m_fitAlgo_MBR.get(2));

		m_fitAlgo_MBR_cartesian = new RvCartesianSystem();
		Vector3d u = new Vector3d(m_fitAlgo_MBR.get(1).x - m_fitAlgo_MBR.get(0).x, m_fitAlgo_MBR.get(1).y - m_fitAlgo_MBR.get(0).y, m_fitAlgo_MBR.get(1).z - m_fitAlgo_MBR.get(0).z);
		u.normalize();
		Vector3d v = new Vector3d(m_fitAlgo_MBR.get(2).x - m_fitAlgo_MBR.get(1).x, m_fitAlgo_MBR.get(2).y - m_fitAlgo_MBR.get(1).y, m_fitAlgo_MBR.get(2).z - m_fitAlgo_MBR.get(1).z);
		v.normalize();
		// The normal is the cross product u × v.
		Vector3d n = RvUtilGeom.produitVectoriel(u, v);
		// v is recomputed as n × u, so it is perpendicular to u even when the parsed corners are
		// not exactly square.
		v = RvUtilGeom.produitVectoriel(n, u);		// Pour etre certain.
		m_fitAlgo_MBR_cartesian.setAxis(u, v, false, false);
		// Copies are passed, so the stored MBR corners stay unchanged.
		m_fitAlgo_MBR_cartesian.setOrigin(RvUtilGeom.centre(new Point3d(m_fitAlgo_MBR.get(0)), new Point3d(m_fitAlgo_MBR.get(2))));
	}

	@Override
	public RvConfigurationManager getPositionComplianceManager()
	{
		RvConfigurationManager mgr = new RvConfigurationManager();

		// Adds the standard rectangle position checks with index -1, comparing the calculated
		// frame against the theoretical frame and lengths.
		calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV,
				m_calculatedCartesian, getRelatedProject());

		// On ajoute les pentes en U et V par rapport a la theorique
		/////////////////////////////////////////////////		

		if (m_calculatedCartesian != null)
		{
			// Calcule en global les extremites des longueurs "utiles" de U et V :
			Vector3d Lu = m_calculatedCartesian.localToGlobal_Vector(m_theoricLengthU, 0, 0);	
			// Lu and Lv are the theoretical side lengths laid along the calculated U and V axes,
			// written as global vectors.
			Vector3d Lv = m_calculatedCartesian.localToGlobal_Vector(0, m_theoricLengthV, 0);

			// Reprojette ces extremites en local sur la theorique :
			double slopeU = m_theoricCartesian.getLocalZ_Vector(Lu.x, Lu.y, Lu.z);
			// Each slope is the local Z of that vector in the theoretical frame, that is, how far
			// the far end of a side leaves the theoretical plane. For example, a U side of 0.4
			// whose calculated axis has a component of 0.01 along the theoretical normal gives
			// slopeU = 0.004.
			double slopeV = m_theoricCartesian.getLocalZ_Vector(Lv.x, Lv.y, Lv.z);

			// The slopes are stored under keys built with -1 indices and all flags false, the same
			// way as the other plain keys.
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false), slopeU);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false), slopeV);
		}
				
		// Only rails get inter-element checks, and only when a coupled element is also a rail of
		// this class.
		if("RAIL".equals(detailedFamily()))
		{
			RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);

			if(coupledElem != null && coupledElem instanceof RvPlatineAncrageItem && "RAIL".equals(coupledElem.detailedFamily()) )	// Ok, ce rail a un rail associe
			{
				// The couple compliance helper takes both theoretical frames, both calculated
				// frames and both sets of lengths.
				RvPlatineAncrageItem coupledRail = (RvPlatineAncrageItem) coupledElem;
				
				
				
				// Calcul du manager d'inter-conformite:
				RvConfigurationManager coupleComplianceMgr = RvElementGCItemHelper.getCoupleComplianceManagerRail(m_theoricCartesian, coupledRail.getTheoricCartesian(), 
						m_calculatedCartesian, coupledRail.getCalculatedCartesian(SIDE_FRONT), m_theoricLengthU, m_theoricLengthV, coupledRail.theoricLengthU(), coupledRail.theoricLengthV(), getRelatedProject());
				
				
				// The couple checks are merged into the result only when the helper returns a
				// manager.
				if(coupleComplianceMgr != null)
				{
					mgr.add(coupleComplianceMgr);
				}
			}
			
		}


		return mgr;
	}

	@Override
	public int fitAlgoStructureComplianceFlag()
	{
		// When the item is not detected, the result depends on the creation mode: mode 0 reports
		// 1, any other mode reports -1.
		if (!isDetected())	
		{
			if (realDataCreationMode() == 0)
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}	
		
		// Compares the theoretical U and V with the detected bounding lengths, within
		// RvDUS.structureComplianceDeltaMaxAllowed. The method returns 0 when they differ too much
		// and 1 otherwise.
		boolean bIsCompliant = RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle(m_theoricLengthU, m_theoricLengthV, m_fitAlgo_MBR_lengthU, m_fitAlgo_MBR_lengthV,
				RvDUS.structureComplianceDeltaMaxAllowed);		

		if (!bIsCompliant)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV)
	{												
		// Corner matching needs the four theoretical corners. With fewer, the method returns
		// before any calculated vertex is set.
		if (m_theoricRepresentation.size() != 4)
		{
			return;
		}
		
		double theoricLengthU = theoricLengthU();
		double theoricLengthV = theoricLengthV();

		// Il nous faut realigner les points sur la theorique.
		int bestStartIndex = 0;
		// The calculated corners are built from the theoretical lengths laid in the given frame;
		// the lengthU and lengthV arguments are not used here.
		List<Point3f> poly = cartesian.getRectangle(0, 0, 0, theoricLengthU, theoricLengthV);		
		

		// For a square, any quarter turn fits the same outline, so all four cyclic shifts are
		// scored. For example, if the given frame is turned by 90°, shift 1 puts poly[1] against
		// theoretical corner 0 and gets the smallest mean squared distance.
		if (theoricLengthU == theoricLengthV)	// On suit les bijections ABCD entre les elements, afin d'etre sur d'avoir le meme sens
		{	
			double[] moindresCarres = new double[4];
			for (int startIndex = 0; startIndex < 4; ++startIndex)
			{
				moindresCarres[startIndex] = 0;
				for (int j = 0; j < 4; ++j)
				{
					Point3f Pcalc = poly.get((j + startIndex) % 4);
					double d = RvUtilGeom.distance(Pcalc, m_theoricRepresentation.get(j));
					moindresCarres[startIndex] += d * d;
				}

				// Dividing by 4 gives a mean; it does not change which shift wins.
				moindresCarres[startIndex] /= 4;
			}

			bestStartIndex = 0;
			double leastSquareVal = moindresCarres[bestStartIndex];
			// Ties keep the lower shift, because only a strictly smaller value replaces the
			// current best.
			for (int startIndex = 1; startIndex < 4; ++startIndex)
			{
				if (moindresCarres[startIndex] < leastSquareVal)
				{
					bestStartIndex = startIndex;
					leastSquareVal = moindresCarres[startIndex];
				}				
			}
		}
		else					// On suit soit AD, soit BC
		{							
			// For a non-square rectangle, only the identity and the half turn keep long sides
			// against long sides, so only shifts 0 and 2 are scored.
			double[] moindresCarres = new double[2];			
			for (int startIndex = 0; startIndex < 2; ++startIndex)
			{
				moindresCarres[startIndex] = 0;
				for (int j = 0; j < 4; ++j)
				{
					// startIndex 1 maps to a shift of two corners, the half turn.
					Point3f Pcalc = poly.get((j + 2 * startIndex) % 4);
					double d = RvUtilGeom.distance(Pcalc, m_theoricRepresentation.get(j));
					moindresCarres[startIndex] += d * d;
				}

				moindresCarres[startIndex] /= 4;
			}

			bestStartIndex = 0;
			if (moindresCarres[1] < moindresCarres[0])
			{
				// Index 2 is the half-turn shift used in the rebuild below.
				bestStartIndex = 2;
			}
		}

		// The vertices are rebuilt in theoretical order, so corner i always pairs with theoretical
		// corner i in the overlays and compliance checks.
		m_calculatedVertices = new ArrayList<Point3f>();
		for (int i = 0; i < 4; ++i)
		{
			m_calculatedVertices.add(poly.get((i + bestStartIndex) % 4));
		}
		
		m_sensN = 1;

		calculateInnerFields();	// On calcule m_vertices1 et m_vertices2
		// Il faut ainsi afficher aussi la face suivant -N de la platine.

		m_nbClicks = nbClicksNeededForCreation;
		// With real data marked available, distance, bounding box and useful surface stop using
		// the theoretical rectangle. Being fully created makes
		// currentStateRequiresAPointOfTheCloud return false.
		m_realDataAvailable = true;
		setFullyCreated(true);
	}

	@Override
	public List<Point3f> getTheoricRepresentation() 
	{
		return m_theoricRepresentation;
	}

	@Override
	public List<Point3f> getCalculatedRepresentation() 
	{
		// Returns the live list itself, which calculateInnerFields and the overlays also read.
		return m_calculatedVertices;
	}	

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		// Cloud points are requested only while the item is still being created.
		if (isFullyCreated())
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX,
			int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;

		// The display mode selects how the drag is applied below.
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		int displayMode = displayContext.displayMode;		

		// In the element panel the drag is measured in that view's frame; elsewhere it uses the
		// calculated frame, which is null until calculateInnerFields has built it.
		RvCartesianSystem cartesian = displayContext.isElementGCPanel() ? displayContext.getViewCartesianSystem(this) : m_calculatedCartesian;		
		// The pick ray turns the pivot and current mouse positions into 3D points.
		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY) , getRelatedProject());

		Point3d pivot = pickRayParam.getPointAtPivot();
		Point3d current = pickRayParam.getPointAt();		
		
		// Les calculs se font ds le syst de coord de cartesian pour l'uniformite
		RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
		// Without an edit context or a structure modification manager, nothing is changed and the
		// method returns false.
		if(m_structureModificationManager == null)
		{
			return bSomethingWasDone;
		}
		
		// Both points are expressed in the same frame so that the in-plane offsets can be
		// compared.
		Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
		Point3d currentInCartesian = cartesian.globalToLocal(current);
		Vector3d Vinc3D = cartesian.localToGlobal_Vector((currentInCartesian.x - pivotInCartesian.x), (currentInCartesian.y - pivotInCartesian.y), 0.0);		
			
		
		// Mode 2 always translates the rectangle. Every other mode rotates it while Shift is held.
		switch(displayMode)
		{						
		case 2:
			bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, false);
			break;
						
		default:		
			boolean bRotate = (editContextManager.getMouseEvent() != null && editContextManager.getMouseEvent().isShiftDown);
			bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, bRotate);
			break;
		}

		// After an edit, the old detection data is dropped, the shape is marked for rebuild, and
		// the frame and faces are recomputed from the moved vertices.
		if (bSomethingWasDone)
		{
			removeFitAlgoData_DUM();

			makeShapeObsolete();
			calculateInnerFields();	
		}

		return bSomethingWasDone;
	}	

	private void initializeCalculatedCartesian()
	{
		m_calculatedCartesian = new RvCartesianSystem();		
	}

	@Override
	public void calculateInnerFields()
	{
		super.calculateInnerFields();

		// The faces are cleared and the frame is nulled first, so an early return leaves no
		// display faces and no calculated frame.
		m_vertices1.clear();
		m_vertices2.clear();
		m_calculatedCartesian = null;

		double lenghtN = theoricLengthN();

		// At least four vertices are needed. With three or fewer, which happens while loading or
		// during creation, the method returns early.
		if(m_calculatedVertices == null || m_calculatedVertices.size() <= 3)
		{
			return;	// Lecture d'un fichier, ou en en cours de creation
		}

		// Le plan contenant le rectangle se calcule a partir de 3 points.
		List<Point3f> tri = new ArrayList<>();
		// The rectangle's plane is taken from its first three corners.
		tri.add(calculatedVertex(0));
		tri.add(calculatedVertex(1));
		tri.add(calculatedVertex(2));

		// The normal can be null when those three corners are degenerate.
		Vector3d n3d = RvAlgoPolygon.normaleAuPolygone(tri);
		Vector3f m_n = n3d != null ? new Vector3f(n3d) : null;
		        
		Vector3f theoAxisN = m_theoricCartesian.axisZ();

		// The normal is turned to the same side as the theoretical Z axis, so the offset face
		// always lies on a consistent side.
		if(RvUtilGeom.produitScalaire(m_n, theoAxisN) < 0)
		{
			m_n.negate();
		}
		
		// u follows edge 0→1 and v follows edge 1→2 of the calculated rectangle.
		Vector3f m_u = RvUtilGeom.vecteurUnitaire(calculatedVertex(0), calculatedVertex(1));
		Vector3f m_v = RvUtilGeom.vecteurUnitaire(calculatedVertex(1), calculatedVertex(2));
		
		// s is the thickness times the sign. For example, a thickness of 0.02 with m_sensN = 1
		// shifts m_vertices1 by 0.02 against the normal.
		double s = lenghtN * m_sensN;

		for (int i = 0; i < 4; ++i)
		{
			m_vertices1.add(new Point3f((float) (calculatedVertex(i).x - s * m_n.x), 
					(float) (calculatedVertex(i).y - s * m_n.y), (float) (calculatedVertex(i).z - s * m_n.z)));
		}
		
		for (int i = 0; i < 4; ++i)
		{
			m_vertices2.add(new Point3f(calculatedVertex(i).x, calculatedVertex(i).y, calculatedVertex(i).z));
		}		
		
		if(m_u != null && m_v != null)
		{								
			Vector3f theoAxisU = m_theoricCartesian.axisX();
			Vector3f theoAxisV = m_theoricCartesian.axisY();
			
			// Both axes are flipped together when either one opposes its theoretical axis, which
			// keeps u × v pointing the same way.
			if(RvUtilGeom.produitScalaire(m_u, theoAxisU) < 0 || RvUtilGeom.produitScalaire(m_v, theoAxisV) < 0)
			{
				m_u.negate();
				m_v.negate();
			}
			

			// On cree un repere orthonorme dans le plan, centre sur le rectangle.
			initializeCalculatedCartesian();			
			m_calculatedCartesian.setAxis(m_u, m_v, false, false);
			// The origin is the midpoint of diagonal 0–2, the same centre used for the detection
			// frame.
			m_calculatedCartesian.setOrigin(RvUtilGeom.centre(calculatedVertex(0), calculatedVertex(2)));

			// The bounds start at opposite infinities, so the first vertex sets both the minimum
			// and the maximum.
			double m_umin = Double.POSITIVE_INFINITY;
			double m_vmin = Double.POSITIVE_INFINITY;
			double m_nmin = Double.POSITIVE_INFINITY;
			double m_umax = Double.NEGATIVE_INFINITY;
			double m_vmax = Double.NEGATIVE_INFINITY;
			double m_nmax = Double.NEGATIVE_INFINITY;				
			
			for(Point3f P:m_calculatedVertices)
			{
				Point3f Plocal = m_calculatedCartesian.globalToLocal(P);

				if (Plocal.x < m_umin)
				{
					m_umin = Plocal.x;
				}		
				if (Plocal.y < m_vmin)
				{
					m_vmin = Plocal.y;
				}		
				if (Plocal.z < m_nmin)
				{
					m_nmin = Plocal.z;
				}
				if (Plocal.x > m_umax)
				{
					m_umax = Plocal.x;
				}		
				if (Plocal.y > m_vmax)
				{
					m_vmax = Plocal.y;
				}		
				if (Plocal.z > m_nmax)
				{
					m_nmax = Plocal.z;
				}
			}

			// For example, extents of 0.4 along U, 0.3 along V and 0 along N give a manipulator
			// size of 0.15 × 0.4 = 0.06.
			m_manipulatorSize = manipulatorSizeRatio * (float) Math.max((m_umax - m_umin), Math.max((m_vmax - m_vmin), (m_nmax - m_nmin)));
		}

		// Refreshes the octree link once the geometry fields have changed.
		updateModelOctreeLink();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Dessin

	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG)
	{
		// Draws the theoretical rectangle when RvDUS.displayTheoric is set, with arrow and
		// vertices, without outlines, without forcing state or behaviour, and with
		// semi-transparency allowed.
		addShapeToBranchGroup(bg, canvas, RvDUS.displayTheoric, true, true, true, false, false, true);
		
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}

	private boolean addShapeToBranchGroup(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, 
											boolean bDrawVertices, boolean bDrawOutlines, boolean bForceAsNotSelectedOrHovered, 
											boolean bForceAsStandardBehavior, boolean bAllowSemiTransparency)
	{						
		// The force flag suppresses both the selection and the hover highlight.
		boolean isSelected = bForceAsNotSelectedOrHovered ? false : belongsToCurrentSelection();
		boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHoveredOrBelongsToHoveredAssembly();
		// The behaviour is empty when standard behaviour is forced or there is no canvas.
		String behaviorType = bForceAsStandardBehavior || (canvas == null) ? "" : getBehaviorType(canvas.panel());

		// The theoretical U, V and inner V lengths are passed twice, as theoretical and as
		// calculated dimensions, so both rectangles are drawn at the theoretical size.
		return RvElementGCItemHelper.addRectangleShapeToBranchGroup(bg, m_theoricCartesian, m_calculatedCartesian, m_theoricLengthU, m_theoricLengthV, m_theoricLengthVInt,
				m_theoricLengthU, m_theoricLengthV, m_theoricLengthVInt, 
				canvas, bDrawTheoric, bDrawArrow, bDrawVertices, bDrawOutlines,
				isPickable(), behaviorType, bAllowSemiTransparency, isSelected, isHovered, isAllCompliant(true), getBasisColor(), selectedCalculatedVertexIndex(), detailedFamily(), m_sensN);		
	}
	
	/**
	 * Rebuilds corner i from the calculated frame and the theoretical lengths, centred on the
	 * origin in the order (-,-), (+,-), (+,+), (-,+). For example, with U = 0.4 and V = 0.2,
	 * corner 1 is at local (0.2, -0.1, 0). Returns null when there is no frame or i is outside
	 * 0..3.
	 */
	private Point3d calculatedVertexNoFlip(int i)
	{
		if(m_calculatedCartesian == null)
		{
			return null;
		}
		
		if(i==0)
		{
			return m_calculatedCartesian.localToGlobal(-0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, 0.0);
		}
		else if(i==1)
		{
			return m_calculatedCartesian.localToGlobal(0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, 0.0);
		}
		else if(i==2)
		{
			return m_calculatedCartesian.localToGlobal(0.5 * m_theoricLengthU, 0.5 * m_theoricLengthV, 0.0);
		}
		else if(i==3)
		{
			return m_calculatedCartesian.localToGlobal(-0.5 * m_theoricLengthU, 0.5 * m_theoricLengthV, 0.0);
		}

		return null;
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{		
		drawOverlaySeedPointIfRelevant(canvas, draw);

		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		Color colSelected = RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();		
		
		
		// Works on copies of the vertices expressed in the common system, so drawing never changes
		// the stored vertices.
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		// With no vertices or no theoretical frame, only the base overlay is drawn.
		if (RvUtil.isNullOrEmpty(calculatedVerticesInCommonSys) || m_theoricCartesian == null)
		{
			drawBaseOverlay(canvas, draw);
			return;
		}			
		
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		boolean bIsPanelDAC = displayContext.isElementGCPanel();
		
		// In the element panel every vertex is drawn, followed by offsets that depend on the
		// display mode.
		if(bIsPanelDAC)	// Dessin du vertex selectionne				
		{
			for(int i = 0 ; i < calculatedVerticesInCommonSys.size() ; i++)
			{
				// The selected vertex is drawn at 12 instead of 6 and with the selected fill.
				int size = (i == selectedCalculatedVertexIndex()) ? 12 : 6;
				Composite fillComposite = (i == selectedCalculatedVertexIndex()) ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;

				RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), size, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite);				
			}		

			//* AFFICHAGE DES ECARTS CALCULE / THEORIQUE *****
					
			switch(displayMode)
			{
			case 1:

				// Mode 1 skips distances and offsets while the mouse is dragging.
				if(editContextManager.mouseIsDragged)
				{
					break;
				}

				// Distances entre sommets
				if(!"RAIL".equals(detailedFamily()))
				{
					// Edge lengths are labelled between consecutive vertices.
					for(int i = 0 ; i < calculatedVerticesInCommonSys.size() ; i++)
					{
						// The closing edge from the last vertex back to vertex 0 is labelled only
						// when there are four vertices.
						if(i < calculatedVerticesInCommonSys.size() -1 || calculatedVerticesInCommonSys.size() == 4)
						{
							RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i +1) % (m_calculatedVertices.size())), 0.01, Color.white, canvas, draw);
						}
					}
				}
				else
				{
					// For a rail only edge 0–1 is labelled.
					RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(0), calculatedVerticesInCommonSys.get(1), 0.01, Color.white, canvas, draw);
				}

				// Affichage des cooordonnees du vertex selectionne s'il y en a un.
				if(selectedVertexIndex() != -1)
				{
					// Coordinates are shown in the current coordinate system of the selection
					// manager.
					RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()), null, 
							selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(ElementStatus.SELECTED), canvas, draw);
				}

				if(m_theoricCartesian != null && RvDUS.displayTheoric)
				{
					for(int i=0; i < m_calculatedVertices.size(); i++)	// 4 extremites, seulement les 2 premieres pour un rail.
					{
						if("RAIL".equals(detailedFamily()) && !(i==0 || i==1))
						{
							continue;
						}

						// The calculated corner is projected onto the theoretical plane (local z =
						// 0) before the offset is drawn, so only the in-plane deviation appears.
						Point3d calculatedP = calculatedVertexNoFlip(i);
						Point3f theoricP = m_theoricRepresentation.get(i);
						
						Point3d calcPinTheo = m_theoricCartesian.globalToLocal(calculatedP);
						Point3d calcPproj = m_theoricCartesian.localToGlobal(calcPinTheo.x, calcPinTheo.y, 0);					

						drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.CYAN);									
					}

					// Dessin du (pseudo) centre.
					if(m_theoricRepresentation != null && m_realDataAvailable && m_calculatedVertices.size() > 2 && !"RAIL".equals(detailedFamily()))
					{				
						// Both centres are taken as midpoints of diagonal 0–2, then the calculated
						// one is projected onto the theoretical plane in the same way as the
						// corners.
						Point3f calculatedP = RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2));
						Point3f theoricP = RvUtilGeom.centre(m_theoricRepresentation.get(0), m_theoricRepresentation.get(2));

						Point3d calcPinTheo = m_theoricCartesian.globalToLocal(new Point3d(calculatedP));	
						Point3d calcPproj = m_theoricCartesian.localToGlobal(calcPinTheo.x, calcPinTheo.y, 0);

						drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.CYAN);				
					}
				}
				
				break;

			// Mode 2 shows how far the bounding box of the theoretical plate, taken in the
			// calculated plate, extends along the theoretical normal.
			case 2:				
				
				if(!editContextManager.mouseIsDragged && m_theoricCartesian != null && RvDUS.displayTheoric)
				{
					// On demande le boite englobante de la plaque theorique dans la plaque calculee
					RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox(m_calculatedCartesian, m_theoricCartesian, m_theoricLengthU, m_theoricLengthV);

					// Nothing is drawn when the bounding box is invalid.
					if(RvBoundingBox.isValid(BBinTheo))
					{
						double xminTheo = BBinTheo.min().x;
						double yminTheo = BBinTheo.min().y;
						double zminTheo = BBinTheo.min().z;	
						double xmaxTheo = BBinTheo.max().x;
						double ymaxTheo = BBinTheo.max().y;
						double zmaxTheo = BBinTheo.max().z;

						if(!"RAIL".equals(detailedFamily()))						
						{
							// Each pair of points differs only in local z, so each segment is the
							// box's extent along the normal at one corner.
							Point3d P1 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zminTheo);
							Point3d P2 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);
							
							P1 = m_theoricCartesian.localToGlobal(xminTheo, ymaxTheo, zminTheo);
							P2 = m_theoricCartesian.localToGlobal(xminTheo, ymaxTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);

							P1 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zminTheo);
							P2 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);
							
							P1 = m_theoricCartesian.localToGlobal(xmaxTheo, yminTheo, zminTheo);
							P2 = m_theoricCartesian.localToGlobal(xmaxTheo, yminTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);						
						}
						else
						{
							// For a rail only two opposite corners of the box get a segment.
							Point3d P1 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zminTheo);
							Point3d P2 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);										
							P1 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zminTheo);
							P2 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zmaxTheo);
							drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.CYAN);										
						}								
					}
				}
				
				break;

			default: break;
			}
		}		
		else
		{
			// Outside the element panel, vertices are drawn only for a selected item with more
			// than one vertex.
			if(isSelected() && nbVertices() > 1)
			{
				// Dessin de tous les vertex
				for(int i = 0 ; i < calculatedVerticesInCommonSys.size() ; i++)
				{
					int size = (i == selectedCalculatedVertexIndex()) ? 12 : 6;
					Composite fillComposite = (i == selectedCalculatedVertexIndex()) ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;

					RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), size, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite);	

					// Sauf pendant le deplacement a la souris
					if(editContextManager.mouseIsDragged) { continue; }

					// Same edge rule as in the panel: the closing edge is labelled only for four
					// vertices.
					if(i < calculatedVerticesInCommonSys.size() -1 || calculatedVerticesInCommonSys.size() == 4)
					{
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i +1) % (m_calculatedVertices.size())), 0.01, Color.white, canvas, draw);
					}					
				}

				// Affichage des cooordonnees du vertex selectionne s'il y en a un.
				if(!editContextManager.mouseIsDragged && selectedVertexIndex() != -1)
				{					
					RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()), null, 
							selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(ElementStatus.SELECTED), canvas, draw);
				}
			}
		}			

		////////////////////////////////////////////

		drawBaseOverlay(canvas, draw);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Inspectable

	@Override
	public List<String> getMyInnerDescription()
	{
		// Each added line has the form "TAG:: value", which
		// instantiateInnerFieldsWithThisDescription splits on "::".
		List<String> lines = super.getMyInnerDescription();
		lines.add("SENS N:: " + m_sensN);
		lines.add("ALLOWS AUTODETECT:: " + (m_bAllowsAutodetect ? "1" : "0"));	// Utile pour exporter dans le fichier

		return lines;				
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{		
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);

		String tag;
		String dataStr;

		String tmpSplit[];

		// Autodetect defaults to true when the description has no such tag.
		m_bAllowsAutodetect = true;

		for (String nline : lines) 
		{			
			// For example, "SENS N:: -1" gives the tag "SENS N" and the data " -1", which parses
			// to -1 after trimming.
			tmpSplit = nline.split("::");
			tag = tmpSplit[0];

			// A line without exactly one "::" gets empty data; Integer.parseInt throws on empty
			// data for "SENS N".
			if (tmpSplit.length == 2)
			{
				dataStr = tmpSplit[1];
			}
			else
			{
				dataStr = "";
			}

			switch (tag)
			{
			case "SENS N":
				m_sensN = Integer.parseInt(dataStr.trim());
				break;

			case "ALLOWS AUTODETECT":
				// Any value other than "1" disables autodetect.
				if (dataStr.trim().equals("1"))
				{
					m_bAllowsAutodetect = true;
				}
				else
				{
					m_bAllowsAutodetect = false;
				}
				break;

			default:
				break;
			}
		}

		// Exploitation:
		// Tous les autres parametres sont lues en lisant les primary data: siteStructure
		processTheoricData_DUM(null);
		// The order matters: calculateInnerFields reads the theoretical axes set just before, and
		// the fit data is parsed last.
		calculateInnerFields();
		processFitAlgoData_DUM();	// Pour les platines detectees
	}	

	@Override
	public int classId()
	{
		return classId;
	}


	////////////////////////////////////////////////////////////////////////////////
	// Geometrie

	@Override
	public double distanceToSigned_raw(double x, double y, double z)	// Signe
	{
		// Without real data, the distance comes from the theoretical rectangle. When that
		// calculator is missing or invalid, the distance is positive infinity, so the item is
		// never the nearest one.
		return m_realDataAvailable ? super.distanceToSigned_raw(x, y, z) :
			(m_polyTheoParam != null && m_polyTheoParam.isValid()) ? m_polyTheoParam.distanceTo(x, y, z) : Double.POSITIVE_INFINITY;
	}

	@Override
	public RvBoundingBox getBoundingBox()
	{
		// Real vertices are used only when real data exists and the list is not empty; otherwise
		// the theoretical corners are used.
		if (m_realDataAvailable && !RvUtil.isNullOrEmpty(m_calculatedVertices))
		{
			return RvAlgoPolyline.getBoundingBox(m_calculatedVertices);
		}
		else
		{
			return RvAlgoPolyline.getBoundingBox(m_theoricRepresentation);
		}
	}

	@Override
	public List<Point3d> getUtilSurface(Point3d eye)
	{					
		if (m_realDataAvailable)
		{	
			return super.getUtilSurface(eye);
		}
		else
		{
			// Without real data, the useful surface is the four theoretical corners converted to
			// double precision.
			ArrayList<Point3d> utilSurface = new ArrayList<>();
			for (Point3f P : m_theoricRepresentation)
			{
				utilSurface.add(new Point3d(P));
			}
			return utilSurface;
		}
	}


	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{		
		IntersectState state = contains3_raw(BB);
		// Full or partial containment both count as an intersection.
		if (state == IntersectState.INCLUDED || state == IntersectState.PARTIALLY)
		{
			return true;
		}

		return false;		
	}

	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
	{
		if (m_realDataAvailable)
		{					
			return super.contains3_raw(bb);
		}
		else
		{
			// Without real data and without a valid theoretical calculator, the item is reported
			// as outside any box.
			if(m_polyTheoParam == null || !m_polyTheoParam.isValid())
			{
				return IntersectState.EXCLUDED;
			}

			IntersectState doesTheBBcontainThePoly = bb.contains3(m_polyTheoParam, m_polyTheoParamIndexedTriangles, null);

			// Any overlap with the theoretical polygon is reported as PARTIALLY, never as
			// INCLUDED.
			if(doesTheBBcontainThePoly == IntersectState.INCLUDED || doesTheBBcontainThePoly == IntersectState.PARTIALLY)
			{
				return IntersectState.PARTIALLY;
			}
			else
			{
				return IntersectState.EXCLUDED;
			}
		}		
	}

	@Override
	public String sourceLocatorName()
	{
		// Prefers the first best visible locator, then the theoretical locator name, then an empty
		// string.
		return RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames) ? (m_theoricSourceLocatorName != null ? m_theoricSourceLocatorName : "") 
				: m_bestVisibleLocatorNames.get(0);	
	}
		
	@Override
	public int isAllCompliantOnlyMe_Default()
	{
		// Checks ten compliance keys in a fixed order and returns the first result that is not 1.
		// It returns 1 only when every check gives 1.
		int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));
		if (val != 1) { return val; }	
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV"));
		if (val != 1) { return val; }	
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_N"));
		if (val != 1) { return val; }	
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("SLOPE_AS_PLANNED"));
		if (val != 1) { return val; }

		return 1;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Getters
	@Reflect
	@Override
	public String type()
	{
		// Families other than rail and plate use the superclass type.
		switch (detailedFamily())
		{
		case "RAIL": return "Rail";
		case "PLATINE ANCRAGE": return "Platine";
		}

		return super.type();
	}

	@Reflect
	@Override
	public String getTranslatedName()
	{
		switch (detailedFamily())
		{
		case "RAIL": return RvTranslation.getString("ItemNames.ttc.Rail");
		case "PLATINE ANCRAGE": return RvTranslation.getString("ItemNames.ttc.Platine");
		}

		// Any other family gets the rail name.
		return RvTranslation.getString("ItemNames.ttc.Rail");
	}

	//////////////
	// DETECTION
	//////////////

	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager)
	{
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
		// The superclass manager is expected to hold a rectangle detection helper under "HELPER".
		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");

		if (detailedFamily().equals("RAIL"))
		{		
			helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_rail);
			helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_rail);
			helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_rail);
			helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_rail);

			// Rails keep the theoretical orientation, skip precise altimetry refinement and use
			// histogram plane strategy 2.
			helper.trustTheoricOrientation = true;
			helper.refineAltimetryWithPrecision = false;	
			helper.planeSearchInHistogramStrategy = 2;
			helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

			helper.bewareOfHolesWhenSmudging = true;
			// The smudge flag, ranges and hole settings follow the family's own values.
			helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_rails : false;
			helper.smudgeRange = RvDUS.smudgeRange_rails;

			helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_rails;
			helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_rails;			
		}
		else
		{			
			// Plates first take the plate ratios; linked plates may widen the embedding ratios
			// below.
			boolean bHasCorrectlyLinkedPlatines = false;

			helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_platine);
			helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_platine);
			helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_platine);
			helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_platine);

			// Platines liees : on elargit la zone englobante a l'ensemble des platines coplanaires
			String metaElementId = (String) getMetadata("metaElementId");
			// Linking is tried only when the item has a "metaElementId" metadata value and that id
			// has a list of linked elements.
			if (metaElementId != null)
			{
				List<RvElementGCItem> linkedElements = RvDUS.getLinkedElements(metaElementId);

				if (linkedElements != null)
				{
					// The flag starts true and is cleared by any linked element that is not a
					// plate of this class, or whose plane differs from this one.
					bHasCorrectlyLinkedPlatines = true;
					RvBoundingBox BBinCartesian = new RvBoundingBox();

					for (RvElementGCItem elem : linkedElements)
					{
						if (!(elem instanceof RvPlatineAncrageItem))
						{
							bHasCorrectlyLinkedPlatines = false;
							continue; // Tous doivent etre PLATINE ANCRAGE.
						}

						RvCartesianSystem cart;
						// The item itself skips the plane test but still adds its corners to the
						// box.
						if (elem != this)
						{
							cart = ((RvPlatineAncrageItem) (elem)).getTheoricCartesian();
							// Planes must agree within RvDUS.cosAcceptableAngularDeviation and a
							// 0.05 tolerance.
							if (!cart.isAlmostSimilarPlane(m_theoricCartesian, RvDUS.cosAcceptableAngularDeviation, 0.05))	
							{
								bHasCorrectlyLinkedPlatines = false;
								continue;	
							}
						}

						List<Point3f> theoRep = ((RvPlatineAncrageItem) elem).getTheoricRepresentation();
						for (Point3f pt : theoRep)
						{
							// All linked corners are taken in this plate's theoretical frame, so
							// the box measures their span along U and V.
							BBinCartesian.add(m_theoricCartesian.globalToLocal(pt));
						}
					}

					if (bHasCorrectlyLinkedPlatines && BBinCartesian.isValid())
					{
						bHasCorrectlyLinkedPlatines = true;
						// For example, linked plates spanning 1.2 along local X give envergureU =
						// 2.4; with U = 0.3 that is a ratio of 8.
						double envergureU = 2 * BBinCartesian.lengthX();
						double envergureV = 2 * BBinCartesian.lengthY();

						// The widened ratio never falls below the plate default.
						helper.setEmbeddingAreaRatioU(Math.max((envergureU / m_theoricLengthU), RvDUS.embeddingAreaRatioU_platine));
						helper.setEmbeddingAreaRatioV(Math.max((envergureV / m_theoricLengthV), RvDUS.embeddingAreaRatioV_platine));
					}
					else
					{
						bHasCorrectlyLinkedPlatines = false;
					}

				}			
			}

			{
				// These settings apply to every plate, whether linked or not.
				helper.boundingRectangleMinSize = 0; // Taille min en m
				// Plates, unlike rails, don't keep the theoretical orientation and do refine
				// altimetry, using histogram strategy 3.
				helper.trustTheoricOrientation = false;
				helper.refineAltimetryWithPrecision = true;
				helper.planeSearchInHistogramStrategy = 3;
				helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

				helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_platines : false;
				helper.smudgeRange = RvDUS.smudgeRange_platines;
				
				helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_platines;
				helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_platines;
								
			}
		}

		return detectionEntryParamManager;		
	}

	@Override
	public boolean initializeRealStructureFromTheoric_DUM()
	{
		// The calculated rectangle is seeded from the theoretical bounding frame. The result is
		// always true; whether vertices were set depends on the four-corner check in
		// setCalculatedData_DUM.
		setCalculatedData_DUM(theoricBoundingCartesian(), theoricLengthU(), theoricLengthV());
		return true;
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		// -1 means nothing is hovered; it is also the result when no vertex exists yet.
		if (RvUtil.isNullOrEmpty(m_calculatedVertices))
		{
			return -1;
		}

		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);		
		// Edges are tested on the vertices in the common system; true passes the polygon as
		// closed, so edge 3→0 is tested too.
		return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, true, canvas,
				distanceThresholdPix);
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		if (RvUtil.isNullOrEmpty(m_calculatedVertices))
		{
			return -1;
		}

		// Returns -1 from the helper when no vertex lies within the pixel threshold.
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		int hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, canvas, distanceThresholdPix);
		return hoveredCalculatedVertexIndex;		
	}

	@Override
	public RvConfigurationManager getCurrentProperties()
	{
		RvConfigurationManager currProp = super.getCurrentProperties();
		// Without calculated vertices, no pivot snapshot is added.
		if (m_calculatedVertices == null) { return currProp; }

		List<Point3f> pivotVertices = new ArrayList<>();
		for (int i = 0; i < m_calculatedVertices.size(); ++i)
		{
			// New Point3f copies are stored, so later edits to the vertices leave the snapshot as
			// it was.
			pivotVertices.add(new Point3f(calculatedVertex(i)));
		}
		currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);

		return currProp;
	}

	@Override
	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta)
	{				
		// Each call starts from the "PIVOT VERTICES" snapshot, so mtxDelta is applied to the
		// starting vertices rather than to the result of the previous call.
		List<Point3f> movedFrame = RvElementGCItemHelper.moveFrameLive((List<Point3f>) params.getReferencePropertyField("PIVOT VERTICES"), mtxDelta);
		if (movedFrame == null) { return; }

		// The moved frame replaces the vertices, then the frame and faces are rebuilt from it and
		// the now-stale detection data is dropped.
		m_calculatedVertices = movedFrame;		

		makeShapeObsolete();				
		calculateInnerFields();				
		removeFitAlgoData_DUM();
	}

		
	////////////////////////////////////////////////////////////////////////////////
	// Stockage binaire

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		super.writeBinarySpecificData(params);

		try
		{			
			// The int and the boolean follow the superclass data, in the same order that
			// readBinarySpecificData reads them.
			params.getDataOut().writeInt(m_sensN);
			params.getDataOut().writeBoolean(m_bAllowsAutodetect);
		}
		catch (Exception e)
		{
			// Write failures are logged, not rethrown.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		super.readBinarySpecificData(dis, versionId, format);

		versionId = versionId != null ? versionId : "V1.0";
		versionId = versionId.trim().toLowerCase();

		try
		{			
			// Read in the order written: the sign first, then the autodetect flag.
			m_sensN = dis.readInt();
			m_bAllowsAutodetect = dis.readBoolean();
			
			// Same rebuild order as after loading a text description.
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();	// Pour les platines detectees
		
			return true;
		}
		catch (Exception e)
		{
			// On failure the method logs at debug level and returns false; any field read before
			// the failure keeps its new value.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Export 	
  	@Override 
  	public Map<IProperty,String> getHeadersCSV () 
  	{
  		// Adds centre, axis, width, depth and height columns to the superclass headers.
  		Map<IProperty,String> vHeaders = super.getHeadersCSV();

  		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, "center.x");
  		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, "center.y");
  		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, "center.z");
  		vHeaders.put(PlateProperty.DIR_X_X, "DirX.x");
  		vHeaders.put(PlateProperty.DIR_X_Y, "DirX.y");
  		vHeaders.put(PlateProperty.DIR_X_Z, "DirX.z");
  		vHeaders.put(PlateProperty.DIR_Y_X, "DirY.x");
  		vHeaders.put(PlateProperty.DIR_Y_Y, "DirY.y");
  		vHeaders.put(PlateProperty.DIR_Y_Z, "DirY.z");
  		vHeaders.put(PlateProperty.DIR_Z_X, "DirZ.x");
  		vHeaders.put(PlateProperty.DIR_Z_Y, "DirZ.y");
  		vHeaders.put(PlateProperty.DIR_Z_Z, "DirZ.z");
  		vHeaders.put(PlateProperty.WIDTH, "Width");
  		vHeaders.put(PlateProperty.DEPTH, "Depth");
  		vHeaders.put(PlateProperty.HEIGHT, "Height");
  		  		
  		return vHeaders;
  	}
    
  	@Override
  	public Map<IProperty,String> getValuesAsMapStrings () 
  	{
  		Map<IProperty,String> vValues = super.getValuesAsMapStrings();
  		
  		RvCartesianSystem cartesian = getCalculatedCartesian(SIDE_FRONT);
  		// Without a calculated frame, none of the plate values are added.
  		if (cartesian != null)
  		{
	  	  	// The centre is the frame origin, the midpoint of diagonal 0–2.
	  	  	Point3f center = cartesian.origin();
	  	    RvProject project = getRelatedProject();
	  	    RvCoordinateSystem CurrentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
	  	    // The centre and axes are converted from project data into real coordinates of the
	  	    // current coordinate system.
	  	    Point3d centerReal = IRvProject.fromProjectDataToDestReal(center.toPoint3d(), project, CurrentCS);
	  	        	  	    
	  	    Vector3f dirX = cartesian.axisX();
	  	    Vector3f dirY = cartesian.axisY();
	  	    Vector3f dirZ = cartesian.axisZ();
	  	    
	  	    Vector3d dirRealX = IRvProject.fromProjectDataToDestReal(dirX.toVector3d(), project, CurrentCS);
	  	    Vector3d dirRealY = IRvProject.fromProjectDataToDestReal(dirY.toVector3d(), project, CurrentCS);
	  	    Vector3d dirRealZ = IRvProject.fromProjectDataToDestReal(dirZ.toVector3d(), project, CurrentCS);
	  	    
	  	    RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
	  	    RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
	  	    RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);
	  	          
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_X, dirRealX.x, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_Y, dirRealX.y, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_Z, dirRealX.z, vValues);
	  	          
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_X, dirRealY.x, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_Y, dirRealY.y, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_Z, dirRealY.z, vValues);
	  	          
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_X, dirRealZ.x, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_Y, dirRealZ.y, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_Z, dirRealZ.z, vValues);
	  	  
	  	    // Width is the theoretical U, height the theoretical V and depth the theoretical N.
	  	    RvUtilFormat.addStringMapExport(PlateProperty.WIDTH, m_theoricLengthU, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.HEIGHT, m_theoricLengthV, vValues);
	  	    RvUtilFormat.addStringMapExport(PlateProperty.DEPTH, m_theoricLengthN, vValues);  	            
  		}
  		  		
  		return vValues;
  	}
  	
  	@Override
  	public boolean fitToPointCloud()
  	{
  		// On specialise la fonction a la platine et au rail
  		
  		String detailedFamily = detailedFamily();  		  		
  		// Only plates and rails are fitted.
  		if(!"PLATINE ANCRAGE".equals(detailedFamily) && !"RAIL".equals(detailedFamily))
  		{
  			return false;
  		}
  		
  		// Fitting needs real data and a calculated frame to refine.
  		if(!realDataAvailable())	// Coherence geometrique
  		{
  			return false;
  		}
  		
  		if(m_calculatedCartesian == null)
  		{
  			return false;
  		}
  		
		// Recuperation d'un nuage de points situee a la bonne echelle :
		RvBoundingRectangleManager mgrBR = getBoundingRectangleManager();		

		// The bounding rectangle manager supplies the scale of the point buffer.
		if(mgrBR == null)
		{
			return false;
		}

		RvCartesianSystem theoBoundingCartesian  = theoricBoundingCartesian();
		ImageResource pointRes = getBoundingPointResource(0);
		// The first bounding point image is loaded now; without it, fitting stops.
		BufferedImage boundingPointBuffer = pointRes.tryToLoadNow();		

		if (boundingPointBuffer == null)
		{
			return false;
		}
		
		int buffW = boundingPointBuffer.getWidth();
		// Metres per pixel along U. For example, a 2.0 bounding length over 400 pixels gives
		// 0.005.
		double precisionBuffer =  mgrBR.boundingRectangleLengthU / buffW;
								
		// The frame and vertices passed here are refined in place by the helper.
		boolean bSomethingWasDone = fitFrameToPointCloud(boundingPointBuffer, precisionBuffer, theoBoundingCartesian, m_calculatedCartesian, m_calculatedVertices, m_theoricLengthU, m_theoricLengthV, detailedFamily);
		
		if(!bSomethingWasDone)
		{
			return false;
		}

		// Dans ce cas particulier (creation en 1 etape), on recalcule aussi le MBR.
		if (m_fitAlgo_MBR != null && m_fitAlgoDataManager != null && realDataCreationMode() == REAL_DATA_CREATION_MODE_AUTO) 
		{
			// The detection rectangle is also reframed onto the refined centre and normal, but
			// only for automatic creation with existing detection data.
			Point3d affinedCenter = m_calculatedCartesian.getOrigin();
			Vector3d newNormal = m_calculatedCartesian.axisZ_double();
			Vector3d projectionNormal = theoBoundingCartesian.axisZ_double();

			List<Point3f> fitAlgo_MBR = new ArrayList<>();
			for (Point3d P : m_fitAlgo_MBR)
			{
				fitAlgo_MBR.add(new Point3f(P));
			}

			// affineFrame updates the list in place, and the result is copied back into
			// m_fitAlgo_MBR.
			RvElementGCItemHelper.affineFrame(newNormal, affinedCenter, projectionNormal, fitAlgo_MBR, m_fitAlgo_MBR_lengthU, m_fitAlgo_MBR_lengthV, 0);
			m_fitAlgo_MBR.clear();
			for (Point3f P : fitAlgo_MBR)
			{
				m_fitAlgo_MBR.add(new Point3d(P));
			}

			// Reecriture en chaine : signe de X inverse et Y/Z permutes, comme dans processFitAlgoData_DUM()
			double precision = 1000;	// mm.			
			String str = "";
			for (Point3d P : m_fitAlgo_MBR)
			{
				// Rounds to three decimals, for example 1.23456 becomes 1.235.
				double x = Math.round(P.x * precision) / precision;
				double y = Math.round(P.y * precision) / precision;
				double z = Math.round(P.z * precision) / precision;
									
				// A point (x, y, z) is written as "-x z y". Parsing maps (a, b, c) to (-a, c, b),
				// which gives back (x, y, z).
				String strP = "" + (-x) + " " + z + " " + y;
				if (str.equals(""))
				{
					str = strP;
				}
				else
				{
					str += " " + strP;
				}
			}

			m_fitAlgoDataManager.setConfigurationItem("MBR", str);

			// Reparsing recomputes the detection lengths and frame from the rewritten string.
			processFitAlgoData_DUM(); 
		}

		// The shape is rebuilt and the frame and faces are recomputed from the refined vertices.
		makeShapeObsolete();
		calculateInnerFields();

		return true;
  	}
  	
	/**
	 * Builds centred half-ranges in the frame and hands them to the shared fitter. A rail keeps
	 * the points in a band around its outline; a plate keeps only its inner area.
	 */
	private static boolean fitFrameToPointCloud(BufferedImage boundingPointBuffer, double precisionBuffer, RvCartesianSystem boundingCartesian, RvCartesianSystem rectangleCartesianToRefine, List<Point3f> rectangleVerticesToRefine, double lU, double lV, String rectangleFamily)
	{
		if(rectangleCartesianToRefine == null || boundingCartesian == null || rectangleVerticesToRefine == null || boundingPointBuffer == null)
		{
			return false;
		}

		// Plages centrees delimitant la zone de points prise en compte
		Point2d insideThisCenteredRange = null;
		Point2d outsideThisCenteredRange = null;

		if("RAIL".equals(rectangleFamily))
		{
			// For a rail, the inner limit is the half length plus the border plus the outer band,
			// and the outer limit is the half length plus the border, so only points in the ring
			// between them are kept.
			insideThisCenteredRange = new Point2d(0.5 * lU + RvDUS.fitToPointCloudBorderSize_rail + RvDUS.fitToPointCloudBandeExterne_rail, 
					0.5 * lV + RvDUS.fitToPointCloudBorderSize_rail + RvDUS.fitToPointCloudBandeExterne_rail);
			outsideThisCenteredRange = new Point2d(0.5 * lU + RvDUS.fitToPointCloudBorderSize_rail, 0.5 * lV + RvDUS.fitToPointCloudBorderSize_rail);				
		}
		else
		{
			// A plate smaller than two borders on either side has no inner area to fit and is
			// rejected.
			if (lU < 2 * RvDUS.fitToPointCloudBorderSize_platine)
			{
				return false;
			}
			if (lV < 2 * RvDUS.fitToPointCloudBorderSize_platine)
			{
				return false;
			}

			// For example, a 0.3 × 0.2 plate with a 0.02 border keeps points within (0.13, 0.08)
			// of the centre.
			insideThisCenteredRange = new Point2d(0.5 * lU - RvDUS.fitToPointCloudBorderSize_platine, 0.5 * lV - RvDUS.fitToPointCloudBorderSize_platine);
			outsideThisCenteredRange = null;				
		}
		
		return RvElementGCItemHelper.fitFrameToPointCloud(boundingPointBuffer, precisionBuffer, boundingCartesian, RvDUS.fitToPointCloudEcartZAccepte,
		rectangleCartesianToRefine, rectangleVerticesToRefine, lU, lV, 0, insideThisCenteredRange, outsideThisCenteredRange);
	}
  	
  	@Override
  	@Deprecated
  	public String getEnhancedDetailedFamily()
  	{
  		String familyToConsiderFinally = detailedFamily();
  		
  		if("RAIL".equals(familyToConsiderFinally))
  		{
  			// A rail that has a coupled element is reported as "COUPLE RAIL".
  			if(RvDUS.getCoupledElement(this) != null)
  			{
  				familyToConsiderFinally = "COUPLE RAIL";
  			}
  		}
  		
  		return familyToConsiderFinally;
  	}
  	
  	@Override
  	public String getStructuralType()
  	{
  		// Eclate le rail
  		String enhancedDetailedFamilyToConsider = getEnhancedDetailedFamily();
  		
  		switch(enhancedDetailedFamilyToConsider)
  		{
  		case "COUPLE RAIL":
  			return "ASSOCIATED CHANNEL";
  			
  		case "RAIL":
  			return "SINGLE CHANNEL";
  			
  		case "PLATINE ANCRAGE" :	
  			String str = "";
  			
  			// Square plates give "P" plus the side in millimetres, rectangular plates "FV" plus
  			// the shorter side. The int cast truncates, so 0.2505 gives P250.
  			if (m_theoricLengthU == m_theoricLengthV)	// PLATINES CARREES
  			{
  				int val = (int) Math.max(1000 * m_theoricLengthU, 1000 * m_theoricLengthV);
  				str = "P" + String.valueOf(val);
  			}
  			else	// PLATINES RECTANGULAIRES
  			{
  				int val = (int) Math.min(1000 * m_theoricLengthU, 1000 * m_theoricLengthV);
  				str = "FV" + String.valueOf(val);
  			}
  			
  			return str;
  		}
  		
  		// Unknown families have no structural type.
  		return "";
  	}
  	
  	
  	////////////////////// IProperty management ///////////////////
  	@Override
  	public Stream<IProperty> getAllPropertiesStream()
  	{
  		// The plate properties are appended after the inherited ones.
  		return Stream.concat(super.getAllPropertiesStream(), Stream.of(PlateProperty.values()));
  	}
  	
  	@Override
  	public Object getValue(IProperty prop) 
  	{
  		PlateProperty propPlate = prop.as(PlateProperty.class);
  		
  		// Properties that are not plate properties are handled by the superclass.
  		if (propPlate == null)
  			return super.getValue(prop);
  		else
  		{
  			switch(propPlate)
  			{
  			default:
  				break;
  			}
  		}
  		
  		Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
  		return null;
  	}
  	
  	@Override
  	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) 
  	{
  		PlateProperty propPlate = prop.as(PlateProperty.class);
  		
  		// Properties that are not plate properties are handled by the superclass.
  		if (propPlate == null)
  			return super.setValueDirect(prop, newValue, bFireEvents);
  		else
  		{
  			switch(propPlate)
  			{
  			default:
  				break;
  			}
  		}
  		Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
  		return false;
  	}
  	
  	
  	@Override
  	public List<Pair<String, String>> getExportProperties(String stype) 
  	{
  		List<Pair<String, String>> properties = new ArrayList<>();
  		
  		// The first column is the unique reference, followed by the metadata values, with an empty
  		// string for a missing value.
  		properties.add(new Pair<String, String>("ECS code", getUniqueReference())); 
  		
  		List<String> metadataKeys = new ArrayList<String>();
  		metadataKeys.add("GType");	        		
  		metadataKeys.add("Information Source");
  		 
  		for (String key : metadataKeys) 
  		{
  			String val = getStringMetadata(key);
        	properties.add(new Pair<String, String>(key, (val != null ?  val : "")));
  		}
  		
  		properties.add(new Pair<String, String>("Status", getUniqueRefWorkflowStatus()));
  		properties.add(new Pair<String, String>("Comments", getUniqueRefComments()));
  		
  		String dimensionsAsNormalizedInfoMilli = "";
  	
  		switch(detailedFamily())
  		{
  		case "RAIL":
  			// Rail dimensions are U × V × inner V in whole millimetres, truncated by the int cast.
  			// For example, 0.1 × 0.05 × 0.03 gives "100x50x30".
  			dimensionsAsNormalizedInfoMilli = ((int)(1000.0 * m_theoricLengthU)) + "x" + ((int)(1000.0 * m_theoricLengthV)) + "x" +  ((int)(1000.0 * m_theoricLengthVInt)); 
  			break;

  		case "PLATINE ANCRAGE":
  			// Plate dimensions are U × V only; any other family leaves the dimension empty.
  			dimensionsAsNormalizedInfoMilli = ((int)(1000.0 * m_theoricLengthU)) + "x" + ((int)(1000.0 * m_theoricLengthV)); 
  			break;
  		
  		}
  		
  		properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
  		properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING")));
  		
  		// The deviation columns depend on the family; any other family gets none.
  		switch(detailedFamily())
  		{
  		case "RAIL":
  			
  			properties.add(new Pair<String, String>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
  			properties.add(new Pair<String, String>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
  			properties.add(new Pair<String, String>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
  			properties.add(new Pair<String, String>("DR: X (mm)", getStringUniqueRefDACNoUnit("ASK_DR_X_MILLI")));
  			properties.add(new Pair<String, String>("DR: Y (mm)", getStringUniqueRefDACNoUnit("ASK_DR_Y_MILLI")));
  			properties.add(new Pair<String, String>("DR: Z (mm)", getStringUniqueRefDACNoUnit("ASK_DR_Z_MILLI")));
			
			properties.add(new Pair<String, String>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
			properties.add(new Pair<String, String>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));	
			
  			properties.add(new Pair<String, String>("DR: U (mm)", getStringUniqueRefDACNoUnit("ASK_DR_U_MILLI")));
  			properties.add(new Pair<String, String>("DR: V (mm)", getStringUniqueRefDACNoUnit("ASK_DR_V_MILLI")));
  			
  			properties.add(new Pair<String, String>("D: Rail Rot (mm)", getStringUniqueRefDACNoUnit("ASK_MISALIGNMENT_MILLI")));
  			
			
			properties.add(new Pair<String, String>("D: DbC (mm)", getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_P_MILLI")));
			properties.add(new Pair<String, String>("DR: DbC (mm)", getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_RP_MILLI")));			
			
  			break;
  			
  		case "PLATINE ANCRAGE":
  			
  			properties.add(new Pair<String, String>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
  			properties.add(new Pair<String, String>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
  			properties.add(new Pair<String, String>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
  			properties.add(new Pair<String, String>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
  			properties.add(new Pair<String, String>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
  			properties.add(new Pair<String, String>("D: N (mm)", getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));
  			properties.add(new Pair<String, String>("D: L DIR (deg)", getStringUniqueRefDACNoUnit("ASK_ANGLE_UV")));  			
  			properties.add(new Pair<String, String>("Slope U (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
  			properties.add(new Pair<String, String>("Slope V (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));  			
  			break;
  		}		
  		
  		
  		return properties;
  	} 
 		
  	/////////////////////// IProperty enum ////////////////////
  	public enum PlateProperty implements IProperty
  	{ 	  
  		/**
  		 * Each of the twelve constants is typed as a length.
  		 */
  		DIR_X_X	(TypeField.LENGTH),
  		DIR_X_Y	(TypeField.LENGTH),
  		DIR_X_Z	(TypeField.LENGTH),
  		DIR_Y_X	(TypeField.LENGTH),
  		DIR_Y_Y	(TypeField.LENGTH),
  		DIR_Y_Z	(TypeField.LENGTH),
  		DIR_Z_X	(TypeField.LENGTH),
  		DIR_Z_Y (TypeField.LENGTH),
  		DIR_Z_Z	(TypeField.LENGTH),
  		WIDTH	(TypeField.LENGTH),
  		DEPTH	(TypeField.LENGTH),
  		HEIGHT	(TypeField.LENGTH);
  		

  		private TypeField m_typeField;

  		PlateProperty(TypeField typeField)
  		{
  			m_typeField = typeField;
  		}

  		@Override
  		public TypeField getTypeField()
  		{
  			return m_typeField;
  		}   		
  	}  
}
