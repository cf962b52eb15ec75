/*
 * Fits a rectangle to the support-mesh vertices that touch an anchor plate, then measures how each
 * of its corners deviates between the theoretical and the as-built plate, and exposes these
 * measures as named table columns. Callers set the plate, the support mesh and the attached vertex
 * indices, then call compile. compile fills the theoretical corner list and, when the plate has
 * real data and an as-built cartesian, a projected as-built corner list. The corner, delta,
 * coordinate and per-corner cut-length getters read those lists, so they return null or the
 * Double.POSITIVE_INFINITY sentinel until compile has filled them. invoke maps column names onto
 * the getters in millimetres, and writeCellXLS writes its result into a spreadsheet cell.
 */
package orys.platesupports;

import algo.detection.RvAlgoDetectionHelperMBR;
import algo.detection.RvAlgoRectangleDetection;
import algo.primitives.IRvPolygonCalculator;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvMeshItem;

import org.apache.poi.ss.usermodel.Cell;

import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.components.treeTable.IRvTableDisplayable;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisIndex;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Implements IRvTableDisplayable so that table and export code can fetch each column by name
 * through invoke.
 */
public class AnchorPlateSupport implements IRvTableDisplayable{

	/**
	 * Metadata key read from the support group; its string value is parsed as a number and divided
	 * by 1000 in getTheoricCutLength.
	 */
	public static final String META_CUT_LENGTH =	"Cut Length";
	
	/**
	 * Mesh whose transformed vertices, selected by pointIndicesAttachedToPlate, feed the rectangle
	 * fit in compile.
	 */
	private RvMeshItem m_support;
	
	/**
	 * Leading prefixes that getStringSafeForExcel strips or pads so a cell value does not begin
	 * with them.
	 */
	private static final String[] badChars = {"-", "+", "="};
	private RvPlatineAncrageItem m_plate;
	/**
	 * Indices into the support primitive's tabVerticesLocal array; each must be a valid index
	 * there, or compile throws while reading the vertices.
	 */
	private final List<Integer> pointIndicesAttachedToPlate = new ArrayList<>();
	
	private RvCartesianSystem m_theoricCartesianLinker;
	private RvCartesianSystem m_asBuiltCartesianLinker;
	
	
	/**
	 * Four corners A, B, C, D in global coordinates, built by compile; null before a successful
	 * compile.
	 */
	private List<Point3d> m_rectangleLinkerTheoric;
	/**
	 * Corners of the theoretical list projected onto the as-built plate plane, in the same order;
	 * null when compile finds no as-built data.
	 */
	private List<Point3d> m_rectangleLinkerAsBuilt;
	
	public RvPlatineAncrageItem getPlate() {
		return m_plate;
	}
	
	public String getPlateId() {
		// Requires m_plate to be set; a missing unique reference becomes an empty string so name
		// concatenations never show "null".
		return (m_plate.getUniqueReference() != null) ? m_plate.getUniqueReference() : "";
	}
	
	public void setSupportItem(@NotNull RvMeshItem support) {
		m_support = support;
	}
	
	public RvMeshItem getSupportItem() {
		return m_support;
	}
	
	public RvDEItemGroup getSupportGroup() {
		return (m_support != null) ? m_support.getGroup() : null;
	}
	
	public String getSupportId() {
		// Empty string when there is no support or its mesh has no group.
		return (getSupportGroup() != null) ? getSupportGroup().name() : "";
	}
	
	public enum SafeStringForExcelMode {
		REMOVE_BAD_FIRST_CHAR,
		ADD_SPACE_BEFORE_BAD_FIRST_CHAR;
	}
	
	/**
	 * Removes or escapes leading characters that Excel would interpret as the start of a formula.
	 */
	public static String getStringSafeForExcel(String value, SafeStringForExcelMode mode) {
		if (value == null)
			return "";
		String safeStr = value;
		boolean bDone = false;
		// Loops because several bad prefixes can follow each other: in remove mode "+-=x" loses
		// "+", then "-", then "=", giving "x".
		while (!bDone) {
			String badCharFound = null;
			for (String badChar : badChars) {
				if (safeStr.startsWith(badChar)) {
					badCharFound = badChar;
					break;
				}
			}
			// No bad prefix remains, so the string is returned as it stands; an empty string ends
			// here at once.
			if (badCharFound == null) {
				bDone = true;
				break;
			}
			else {
				switch (mode) {
				case REMOVE_BAD_FIRST_CHAR:
					safeStr = safeStr.substring(badCharFound.length());
					break;
				case ADD_SPACE_BEFORE_BAD_FIRST_CHAR:
				default:
					// After one leading space is added the string no longer starts with a bad
					// prefix, so this mode always ends on the next pass: "-5" becomes " -5".
					safeStr = " " + safeStr;
					break;
				}
				
			}
		}
		return safeStr;
	}
	
	public void setPlate(@NotNull RvPlatineAncrageItem plate) {
		m_plate = plate;
	}
	
	public void setPointIndicesAttachedToPlate(List<Integer> pointIndices) {
		// Copies the elements into the owned final list, so later changes to the caller's list do
		// not reach this object; null or empty input leaves the list empty.
		this.pointIndicesAttachedToPlate.clear();
		if (!RvUtil.isNullOrEmpty(pointIndices))
			this.pointIndicesAttachedToPlate.addAll(pointIndices);
	}
	
	public RvCartesianSystem getTheoricCartesianLinker() {
		return m_theoricCartesianLinker;
	}
	public RvCartesianSystem getAsBuiltCartesianLinker() {
		return m_asBuiltCartesianLinker;
	}
	
	/**
	 * @return true if success
	 */
	public boolean compile() {
		//reset everything
		m_theoricCartesianLinker = null;
		m_rectangleLinkerTheoric = null;
		m_rectangleLinkerAsBuilt = null;
		
		// Without a plate, a support or attached vertices there is nothing to fit, and both corner
		// lists stay null.
		if (m_plate == null || m_support == null || RvUtil.isNullOrEmpty(pointIndicesAttachedToPlate))
			return false;
		
		RvCartesianSystem theoCartesian = getPlateTheoricCartesian();
		if (theoCartesian == null)
			return false;
		
		RvPrimIndexedMesh prim = m_support.getPrimitive();
		if (prim == null)
			return false;
		
		Point3d[] tabVerticesLocal = prim.tabVerticesLocal;
		Mat4d matToData = prim.getTransformMatrix();
		List<Point2d> pointsCart = new ArrayList<>();

		// Each attached vertex is moved into data coordinates with the primitive's matrix, then
		// reduced to its 2D coordinates in the theoretical plate cartesian, where the rectangle is
		// fitted.
		for (int pointIndex : pointIndicesAttachedToPlate) {
			Point3d coord = RvMatrixTransformation.getTransformed(tabVerticesLocal[pointIndex], matToData);
			pointsCart.add(new Point2d(theoCartesian.getLocalX(coord), theoCartesian.getLocalY(coord)));
		}
		
		boolean bExcludeOutliers = false;
		double outliersThresholdPercent = 0, outliersDistToleranceMilli = 0, maxOutliersOrientDegrees = 0;
		// Minimum bounding rectangle of the 2D points with outlier exclusion turned off, so every
		// attached vertex counts.
		RvAlgoDetectionHelperMBR theoricMBRLinker = RvAlgoRectangleDetection.doDetectionMinimumBoundingRectangle(pointsCart, bExcludeOutliers, outliersThresholdPercent, outliersDistToleranceMilli, maxOutliersOrientDegrees, false);
		if (theoricMBRLinker == null)
			return false;
		
		Point2d centerInTheoCart = theoricMBRLinker.resultRectangleCenter;
		Vector2d axisUinTheoCart = theoricMBRLinker.resultRectangleAxisU;
		Vector2d axisVinTheoCart = theoricMBRLinker.resultRectangleAxisV;
		double w, h;
		Vector2d axisUinTheoCart_corr, axisVinTheoCart_corr;
		// Makes U the fitted axis whose x component has the larger magnitude, which keeps U
		// nearest the plate's local X. For example, with fitted U = (0.1, 0.99) and V = (-0.99,
		// 0.1), |0.1| < |-0.99|, so the axes swap and width and height swap with them.
		if (Math.abs(axisUinTheoCart.x) > Math.abs(axisVinTheoCart.x)) { //this if rewrites the MBR algo assumption that the length is the first axis!
			w = theoricMBRLinker.resultRectangleWidth;
			h = theoricMBRLinker.resultRectangleHeight;
			axisUinTheoCart_corr = axisUinTheoCart;
			axisVinTheoCart_corr = axisVinTheoCart;
		}
		else {
			w = theoricMBRLinker.resultRectangleHeight;
			h = theoricMBRLinker.resultRectangleWidth;
			axisUinTheoCart_corr = axisVinTheoCart;
			axisVinTheoCart_corr = axisUinTheoCart;
		}

		// Sign fix so that U points toward positive plate X and V toward positive plate Y. In the
		// example above U becomes (0.99, -0.1), while V = (0.1, 0.99) already has a positive y and
		// keeps its sign.
		if (axisUinTheoCart_corr.x < 0) {
			axisUinTheoCart_corr.negate();
		}
		if (axisVinTheoCart_corr.y < 0) {
			axisVinTheoCart_corr.negate();
		}
		
		
		// Lifts the 2D centre and axes back to global 3D space in the plate plane (local z = 0);
		// the axes are normalized before the linker cartesian is built.
		Point3d center = theoCartesian.localToGlobal(centerInTheoCart.x, centerInTheoCart.y, 0);
		Vector3d axisU = theoCartesian.localToGlobal_Vector(axisUinTheoCart_corr.x, axisUinTheoCart_corr.y, 0);
		axisU.normalize();
		Vector3d axisV = theoCartesian.localToGlobal_Vector(axisVinTheoCart_corr.x, axisVinTheoCart_corr.y, 0);
		axisV.normalize();

		m_theoricCartesianLinker = new RvCartesianSystem(center, axisU, axisV, /*bGlobal*/true, /*bOrthoNormalize*/true);
		
		//corners A, B, C, D in counter-clockwise order in the linker cartesian
		m_rectangleLinkerTheoric = new ArrayList<>();
		m_rectangleLinkerTheoric.add(m_theoricCartesianLinker.localToGlobal(-0.5 * w, -0.5 * h, 0.0));
		m_rectangleLinkerTheoric.add(m_theoricCartesianLinker.localToGlobal(0.5 * w, -0.5 * h, 0.0));
		m_rectangleLinkerTheoric.add(m_theoricCartesianLinker.localToGlobal(0.5 * w, 0.5 * h, 0.0));
		m_rectangleLinkerTheoric.add(m_theoricCartesianLinker.localToGlobal(-0.5 * w, 0.5 * h, 0.0));

		// The as-built corners are computed only when the plate reports real data; otherwise the
		// as-built list stays null and every as-built getter returns its sentinel.
		if (m_plate.realDataAvailable()) {
			RvCartesianSystem asBuiltCartesian = m_plate.getCalculatedCartesian(RvElementGCItem.SIDE_FRONT);
			if (asBuiltCartesian == null)
				return true;
			
			Point3d asBuiltOrig = asBuiltCartesian.getOrigin();
			Vector3d asBuiltN = asBuiltCartesian.axisZ_double();
			//projection of the theoric corners onto the as-built plane, along the theoric normal
			Vector3d theoN = m_theoricCartesianLinker.axisZ_double();
			m_rectangleLinkerAsBuilt = new ArrayList<>();
			for (Point3d P : m_rectangleLinkerTheoric) {
				// Intersection of the line through each theoretical corner along the theoretical
				// normal with the as-built plane, so each as-built corner differs from its
				// theoretical one only along that normal.
				m_rectangleLinkerAsBuilt.add(RvUtilGeom.intersectionDroitePlan(asBuiltOrig, asBuiltN, P, theoN));
			}
		}
		
		return true;
	}
	
	public RvCartesianSystem getPlateTheoricCartesian() {
		IRvPolygonCalculator polyTheoParam = (m_plate != null) ? m_plate.getTheoricPolygonCalculator() : null;
		return (polyTheoParam != null) ? polyTheoParam.getCartesian() : null;
	}
	
	public RvCartesianSystem getPlateAsBuiltCartesian() {
		// Requires m_plate to be set, unlike the theoretical getter, which checks for null.
		if (!m_plate.realDataAvailable())
			return null;
		return m_plate.getCalculatedCartesian(/*for AB*/RvElementGCItem.SIDE_FRONT);
	}
	
	public enum PlateVersion {
		AS_BUILT,
		THEORIC;
	}
	
	/**
	 * Dispatches on version so callers can read theoretical and as-built coordinates through one
	 * path.
	 */
	public RvCartesianSystem getPlateCartesian(@NotNull PlateVersion version) {
		switch (version) {
		case AS_BUILT:
			return getPlateAsBuiltCartesian();
		case THEORIC:
			return getPlateTheoricCartesian();
		default:
			return null;
		}
	}
	
	
	/**
	 * Builds a new line item from the theoretical corners on every call; it stays null until
	 * compile has filled the list.
	 */
	public RvDEItem getTheoricRectangleLinker() {
		if (m_plate == null || m_rectangleLinkerTheoric == null)
			return null;
		
		RvLineItem quad = new RvLineItem(/*hFDelegate*/null, m_plate.getRelatedProject());
		quad.setParameters_DUM("isRectangle:1");
		quad.setGeometry_DUM(m_rectangleLinkerTheoric);
		quad.setName(getSupportId() + " vs THEO - Plate " + getPlateId(), /*bKillWSpaces*/false);
		quad.doneCreating_DUM();
		return quad;
	}
	
	public RvDEItem getAsBuiltRectangleLinker() {
		if (m_plate == null || m_rectangleLinkerAsBuilt == null)
			return null;
		RvLineItem quad = new RvLineItem(/*hFDelegate*/null, m_plate.getRelatedProject());
		quad.setParameters_DUM("isSurface:1");
		quad.setGeometry_DUM(m_rectangleLinkerAsBuilt);
		quad.setName(getSupportId() + " vs AB - Plate " + getPlateId(), /*bKillWSpaces*/false);
		quad.doneCreating_DUM();
		return quad;
	}
	
	public RvDEItemGroup introduceToDE_GroupRectangleLinker(@NotNull RvGroupStructureNode fatherGroupNode) {
		// Creates a child group named after the support and the plate, and copies the support
		// group's metadata into it; the support must have a group, since its metadata set is read
		// here.
		RvGroupStructureNode gsnode = fatherGroupNode.relatedDE().createGroup(getSupportId() + " vs Plate " + getPlateId(), fatherGroupNode);
		RvDEItemGroup group = gsnode.getItemGroup();
		group.putAll(getSupportGroup().getMetadataSet());
		group.fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, true);
		
		
		// The theoretical rectangle is drawn in cyan and the as-built one in blue; either is
		// skipped when its corner list is missing.
		RvDEItem quad = getTheoricRectangleLinker();
		if (quad != null) {
			quad.setOverrideColor(Color.CYAN, /*bForce*/false, /*bRedraw*/false);
			quad.introduceToDE(group, /*groupSpecific*/null, /*bAddOnGeomAlreadyExists*/true, false, false, /*bUseCacheToMinimizeCADOperations*/true);
		}
		
		quad = getAsBuiltRectangleLinker();
		if (quad != null) {
			quad.setOverrideColor(Color.BLUE, /*bForce*/false, /*bRedraw*/false);
			quad.introduceToDE(group, /*groupSpecific*/null, /*bAddOnGeomAlreadyExists*/true, false, false, /*bUseCacheToMinimizeCADOperations*/true);
		}
		
		// Assembles the group once both rectangles have been added, with a graphic refresh.
		group.assemble(/*bWithGraphicRefresh*/true);
		
		return group;
	}
	
	
	/**
	 * Writes the value that invoke returns for a column name into the cell, according to its
	 * runtime type. Null, unsupported types and infinite numbers leave the cell untouched and
	 * return false, so the infinity sentinel becomes an empty cell.
	 */
	public boolean writeCellXLS(final Cell cell, final String fldname) {
		if (cell == null || fldname == null)
			return false;
		Object o = invoke(fldname, true);
		if (o == null)
			return false;
		boolean bSomethingWasDone = false;
		if (o instanceof String) {
			cell.setCellValue((String) o);
			bSomethingWasDone = true;
		}
		else if (o instanceof Boolean) {
			cell.setCellValue((Boolean)o);
			bSomethingWasDone = true;
		}
		else if (o instanceof Date) {
			cell.setCellValue((Date)o);
			bSomethingWasDone = true;
		}
		else if (o instanceof Double) {
			if ((Double)o != Double.POSITIVE_INFINITY && (Double)o != Double.NEGATIVE_INFINITY) {
				cell.setCellValue((Double)o);
				bSomethingWasDone = true;
			}
		}
		else if (o instanceof Float) {
			if ((Float)o != Float.POSITIVE_INFINITY && (Float)o != Float.NEGATIVE_INFINITY) {
				cell.setCellValue((Float)o);
				bSomethingWasDone = true;
			}
		}
		else if (o instanceof Integer) {
			cell.setCellValue((Integer)o);
			bSomethingWasDone = true;
		}
		
			return bSomethingWasDone;
	}
	
	
	/**
	 * Returns the support's cut length from its metadata, divided by 1000: a value of " 2500 "
	 * trims and parses to 2500 and gives 2.5. A missing group, a missing value or an unparsable
	 * value gives positive infinity.
	 */
	public double getTheoricCutLength() {
		final RvDEItemGroup supportGroup = getSupportGroup();
		if (supportGroup == null)
			return Double.POSITIVE_INFINITY;
		String cutLenMilliStr = supportGroup.getStringMetadata(META_CUT_LENGTH);
		if (cutLenMilliStr == null)
			return Double.POSITIVE_INFINITY;
		
		double cutLen = Double.POSITIVE_INFINITY;
		try {
			cutLen = Double.parseDouble(cutLenMilliStr.trim()) / 1E3;
		}
		catch (NumberFormatException ex) {
			//nothing - expected!
		}
		
		return cutLen;
	}
	
	
	
	public enum CornerKey {
		A, B, C, D;
	}
	
	/**
	 * 
	 * @param key
	 * @param bMilli
	 * @return la longueur de coupe théorique corrigée de la déviation AB du coin le long de la normale théorique de la platine
	 */
	public double getCutLength(@NotNull CornerKey key, final boolean bMilli) {
		// Starts from the theoretical cut length and subtracts the corner's deviation along the
		// theoretical plate normal. For example, 2.5 - 0.012 = 2.488, or 2488 when bMilli is set.
		// Any missing input gives the infinity sentinel.
		final RvCartesianSystem plateTheoCartesian = getPlateTheoricCartesian();
		if (plateTheoCartesian == null)
			return Double.POSITIVE_INFINITY;

		final double cutLenTheo = getTheoricCutLength();
		if (cutLenTheo == Double.POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;
		
		// The deviation is fetched without the milli factor so that it shares units with the
		// theoretical cut length before subtraction.
		final double deviation = getDelta(key, plateTheoCartesian.axisZ_double(), /*bMilli*/false);
		if (deviation == Double.POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;
		
		final double totalCutLen = cutLenTheo - deviation;
		return bMilli ? 1E3 * totalCutLen : totalCutLen;
	}
	
	/**
	 * 
	 * @param key
	 * @param alongThisAxis
	 * @param bMilli
	 * @return la composante de la déviation AB le long de l'axe
	 */
	public double getDelta(@NotNull CornerKey key, @NotNull Vector3 alongThisAxis, final boolean bMilli) {
		// Both corner lists are needed: the delta is the dot product of (as-built corner minus
		// theoretical corner) with the given axis. It is a true length only when that axis has
		// unit length, since the axis is not normalized here.
		if (RvUtil.isNullOrEmpty(m_rectangleLinkerTheoric) || RvUtil.isNullOrEmpty(m_rectangleLinkerAsBuilt))
			return Double.POSITIVE_INFINITY;
		
		Point3d cornerTheo = getCorner(key, PlateVersion.THEORIC);
		if (cornerTheo == null)
			return Double.POSITIVE_INFINITY;
		
		Point3d cornerAsBuilt = getCorner(key, PlateVersion.AS_BUILT);
		if (cornerAsBuilt == null)
			return Double.POSITIVE_INFINITY;
		
		Vector3d vAsBuiltMinusTheo = RvUtilGeom.vecteur(cornerTheo, cornerAsBuilt);
		final double compAlongAxis = RvUtilGeom.produitScalaire(vAsBuiltMinusTheo, alongThisAxis);
		return bMilli ? 1E3 * compAlongAxis : compAlongAxis;
	}
	
	/**
	 * Maps A to D onto indices 0 to 3 of the corner lists, which compile fills in that order.
	 */
	public Point3d getCorner(@NotNull CornerKey key, @NotNull PlateVersion version) {
		int cornerInd = -1;
		switch (key) {
		case A:
			cornerInd = 0;
			break;
		case B:
			cornerInd = 1;
			break;
		case C:
			cornerInd = 2;
			break;
		case D:
			cornerInd = 3;
			break;
		}
		if (cornerInd == -1)
			return null;
		
		switch (version) {
		case THEORIC:
			return RvUtil.isNullOrEmpty(m_rectangleLinkerTheoric) ? null : m_rectangleLinkerTheoric.get(cornerInd);
		case AS_BUILT:
			return RvUtil.isNullOrEmpty(m_rectangleLinkerAsBuilt) ? null : m_rectangleLinkerAsBuilt.get(cornerInd);
		default:
			return null;
		}
	}
	
	/**
	 * Returns the same global corner points as getCorner for the same key and version.
	 */
	public Point3d getCornerInPlateCartesian(@NotNull CornerKey key, @NotNull PlateVersion version) {
		int cornerInd = -1;
		switch (key) {
		case A:
			cornerInd = 0;
			break;
		case B:
			cornerInd = 1;
			break;
		case C:
			cornerInd = 2;
			break;
		case D:
			cornerInd = 3;
			break;
		}
		if (cornerInd == -1)
			return null;
		
		switch (version) {
		case THEORIC:
			return RvUtil.isNullOrEmpty(m_rectangleLinkerTheoric) ? null : m_rectangleLinkerTheoric.get(cornerInd);
		case AS_BUILT:
			return RvUtil.isNullOrEmpty(m_rectangleLinkerAsBuilt) ? null : m_rectangleLinkerAsBuilt.get(cornerInd);
		default:
			return null;
		}
	}


	/**
	 * Expresses a corner in the plate cartesian of the same version: theoretical corners in the
	 * theoretical plate frame, as-built corners in the as-built frame. U, V and W select local x,
	 * y and z.
	 */
	public double getCoordInPlateCartesian(@NotNull CornerKey key, @NotNull PlateVersion version, @NotNull AxisIndex axisInd, boolean bMilli) {
		Point3d corner = getCorner(key, version);
		if (corner == null)
			return Double.POSITIVE_INFINITY;
		RvCartesianSystem plateCartesian = getPlateCartesian(version);
		if (plateCartesian == null)
			return Double.POSITIVE_INFINITY;
		
		double compAlongAxis;
		switch (axisInd) {
		case U:
			compAlongAxis = plateCartesian.getLocalX(corner);
			break;
		case V:
			compAlongAxis = plateCartesian.getLocalY(corner);
			break;
		case W:
			compAlongAxis = plateCartesian.getLocalZ(corner);
			break;
		default:
			return Double.POSITIVE_INFINITY;
		}
		
		return bMilli ? 1E3 * compAlongAxis : compAlongAxis;
	}
	
	public String getStringCutLength(@NotNull CornerKey key, final boolean bMilli) {
		final double val = getCutLength(key, bMilli);
		if (val == Double.POSITIVE_INFINITY)
			return "";

		// Formats the value with one decimal in millimetres or four in base units; the infinity
		// sentinel becomes an empty string.
		return RvUtil.getStringScalar(val, bMilli ? 1 : 4);
	}
	
	public String getStringDelta(@NotNull CornerKey key, @NotNull Vector3 alongThisAxis, final boolean bMilli) {
		final double val = getDelta(key, alongThisAxis, bMilli);
		if (val == Double.POSITIVE_INFINITY)
			return "";

		return RvUtil.getStringScalar(val, bMilli ? 1 : 4);
	}

	public String getStringCoordInPlateCartesian(@NotNull CornerKey key, @NotNull PlateVersion version, @NotNull AxisIndex axisInd, boolean bMilli) {
		final double val = getCoordInPlateCartesian(key, version, axisInd, bMilli);
		if (val == Double.POSITIVE_INFINITY)
			return "";

		return RvUtil.getStringScalar(val, bMilli ? 1 : 4);
	}

	
	/**
	 * Column dispatcher for table and spreadsheet export: every numeric case uses millimetres, and
	 * unknown names return null.
	 */
	@Override
	public Object invoke(final String name, final String... params) {
		Object res = null;
		final RvCartesianSystem plateTheoCartesian = getPlateTheoricCartesian();
		
		// Computed once before the switch because the cut-length column reads it directly.
		final double cutLenTheo = getTheoricCutLength();
		
		final boolean bMilli = true;
		
		String methodName = name;
		// The deviation and delta columns dereference the theoretical plate axes, so without a
		// theoretical cartesian they return the infinity sentinel before reaching the switch.
		if (plateTheoCartesian == null && (methodName.startsWith("getMilli_Deviation") || methodName.startsWith("getMilli_Delta")))
			return Double.POSITIVE_INFINITY;
		switch (methodName) {
		case "getSupportId":
			// Identifiers lose any leading bad prefixes so that they go into cells as plain text.
			res = getStringSafeForExcel(getSupportId(), SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR);
			break;
		case "getPlateId":
			res = getStringSafeForExcel(getPlateId(), SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR);
			break;
		case "getMilli_TheoricCutlength":
			// A missing cut length gives an empty string instead of the sentinel, so this column's
			// value is either a String or a Double.
			res = cutLenTheo == Double.POSITIVE_INFINITY ? "" : 1E3 * cutLenTheo;
			break;
		case "getMilli_TheoricUA":
			res = getCoordInPlateCartesian(CornerKey.A, PlateVersion.THEORIC, AxisIndex.U, bMilli);
			break;
		case "getMilli_TheoricVA":
			res = getCoordInPlateCartesian(CornerKey.A, PlateVersion.THEORIC, AxisIndex.V, bMilli);
			break;
		case "getMilli_AsBuiltCutlengthA":
			res = getCutLength(CornerKey.A, bMilli);
			break;
		case "getMilli_DeviationA":
			// Deviation columns measure along the theoretical plate normal (z axis); delta U and V
			// columns below use its x and y axes.
			res = getDelta(CornerKey.A, plateTheoCartesian.axisZ_double(), bMilli);
			break;
		case "getMilli_AsBuiltUA":
			res = getCoordInPlateCartesian(CornerKey.A, PlateVersion.AS_BUILT, AxisIndex.U, bMilli);
			break;
		case "getMilli_AsBuiltVA":
			res = getCoordInPlateCartesian(CornerKey.A, PlateVersion.AS_BUILT, AxisIndex.V, bMilli);
			break;
		
		case "getMilli_TheoricUB":
			res = getCoordInPlateCartesian(CornerKey.B, PlateVersion.THEORIC, AxisIndex.U, bMilli);
			break;
		case "getMilli_TheoricVB":
			res = getCoordInPlateCartesian(CornerKey.B, PlateVersion.THEORIC, AxisIndex.V, bMilli);
			break;
		case "getMilli_AsBuiltCutlengthB":
			res = getCutLength(CornerKey.B, bMilli);
			break;
		case "getMilli_DeviationB":
			res = getDelta(CornerKey.B, plateTheoCartesian.axisZ_double(), bMilli);
			break;
		case "getMilli_AsBuiltUB":
			res = getCoordInPlateCartesian(CornerKey.B, PlateVersion.AS_BUILT, AxisIndex.U, bMilli);
			break;
		case "getMilli_AsBuiltVB":
			res = getCoordInPlateCartesian(CornerKey.B, PlateVersion.AS_BUILT, AxisIndex.V, bMilli);
			break;
		
		case "getMilli_TheoricUC":
			res = getCoordInPlateCartesian(CornerKey.C, PlateVersion.THEORIC, AxisIndex.U, bMilli);
			break;
		case "getMilli_TheoricVC":
			res = getCoordInPlateCartesian(CornerKey.C, PlateVersion.THEORIC, AxisIndex.V, bMilli);
			break;
		case "getMilli_AsBuiltCutlengthC":
			res = getCutLength(CornerKey.C, bMilli);
			break;
		case "getMilli_DeviationC":
			res = getDelta(CornerKey.C, plateTheoCartesian.axisZ_double(), bMilli);
			break;
		case "getMilli_AsBuiltUC":
			res = getCoordInPlateCartesian(CornerKey.C, PlateVersion.AS_BUILT, AxisIndex.U, bMilli);
			break;
		case "getMilli_AsBuiltVC":
			res = getCoordInPlateCartesian(CornerKey.C, PlateVersion.AS_BUILT, AxisIndex.V, bMilli);
			break;
			
		case "getMilli_TheoricUD":
			res = getCoordInPlateCartesian(CornerKey.D, PlateVersion.THEORIC, AxisIndex.U, bMilli);
			break;
		case "getMilli_TheoricVD":
			res = getCoordInPlateCartesian(CornerKey.D, PlateVersion.THEORIC, AxisIndex.V, bMilli);
			break;
		case "getMilli_AsBuiltCutlengthD":
			res = getCutLength(CornerKey.D, bMilli);
			break;
		case "getMilli_DeviationD":
			res = getDelta(CornerKey.D, plateTheoCartesian.axisZ_double(), bMilli);
			break;
		case "getMilli_AsBuiltUD":
			res = getCoordInPlateCartesian(CornerKey.D, PlateVersion.AS_BUILT, AxisIndex.U, bMilli);
			break;
		case "getMilli_AsBuiltVD":
			res = getCoordInPlateCartesian(CornerKey.D, PlateVersion.AS_BUILT, AxisIndex.V, bMilli);
			break;
			
		case "getMilli_DeltaUA":
			res = getDelta(CornerKey.A, plateTheoCartesian.axisX_double(), bMilli);
			break;
		case "getMilli_DeltaVA":
			res = getDelta(CornerKey.A, plateTheoCartesian.axisY_double(), bMilli);
			break;
		case "getMilli_DeltaUB":
			res = getDelta(CornerKey.B, plateTheoCartesian.axisX_double(), bMilli);
			break;
		case "getMilli_DeltaVB":
			res = getDelta(CornerKey.B, plateTheoCartesian.axisY_double(), bMilli);
			break;
		case "getMilli_DeltaUC":
			res = getDelta(CornerKey.C, plateTheoCartesian.axisX_double(), bMilli);
			break;
		case "getMilli_DeltaVC":
			res = getDelta(CornerKey.C, plateTheoCartesian.axisY_double(), bMilli);
			break;
		case "getMilli_DeltaUD":
			res = getDelta(CornerKey.D, plateTheoCartesian.axisX_double(), bMilli);
			break;
		case "getMilli_DeltaVD":
			res = getDelta(CornerKey.D, plateTheoCartesian.axisY_double(), bMilli);
			break;
		}
		return res;
	}
}
