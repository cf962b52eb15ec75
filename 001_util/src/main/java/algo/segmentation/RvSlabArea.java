/*
 * Builds one square area of slabs in a cartesian plane and finds the connected slab form inside it
 * that point data reaches. processMe runs the steps in order: prepareProcess resets state, each
 * point found inside the area's box is binned into a slab through addPoint, and finalizeProcess
 * groups the slabs into connected forms and keeps those reached from the pivot slab indices or the
 * pivot point. After that, inflateSearchAreas uses the retained form to create neighbouring areas
 * in a shared map keyed "ix#iy", and getPrimitive turns the retained slabs into a flat mesh.
 */
package algo.segmentation;

import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.ClippingContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import object.obj3d.volumes.RvGenericBoxItem;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

public class RvSlabArea {
	/**
	 * Border codes run from 1 to 4; borderTab and offsetTab are indexed by code minus one, so
	 * entry i describes border i+1.
	 */
	public static final int BORDER_LEFT   = 1;
	public static final int BORDER_RIGHT  = 2;
	public static final int BORDER_TOP    = 3;
	public static final int BORDER_BOTTOM = 4;
	public static final String[] borderTab = new String[4];
	static {
		borderTab[0] = "gauche";
		borderTab[1] = "droite";
		borderTab[2] = "haut";
		borderTab[3] = "bas";
	}
	/**
	 * Area-index step to the neighbour across each border: left is (-1,0), right (+1,0), top
	 * (0,+1) and bottom (0,-1).
	 */
	public static final Point2i[] offsetTab = new Point2i[4];
	static {
		offsetTab[0] = new Point2i(-1, 0);
		offsetTab[1] = new Point2i(1, 0);
		offsetTab[2] = new Point2i(0, 1);
		offsetTab[3] = new Point2i(0, -1);
	}
	/**
	 * Granularity handed to the point search in processMe.
	 */
	public static final int         granularity_octree    = 1;
	private short                   area_ix;
	private short                   area_iy;
	private short                   slab_ixmin;
	private short                   slab_iymin;
	private short                   slab_ixmax;
	private short                   slab_iymax;
	private boolean                 processed             = false;
	private short                   halfNbSlabsPerAreaPerAxis;
	/**
	 * Always odd (2*half+1), so the area is centred on slab index area_ix*nbSlabsPerAreaPerAxis.
	 */
	private short                   nbSlabsPerAreaPerAxis;
	private float                   slabSize;
	private float                   halfThickness;
	private Point3d                 pivot                 = null;
	private RvCartesianSystem       cartesian             = null;
	private List<Point2i>           pivotSlabIndices      = null;
	private List<Point2i>           pivotMosaikIndices    = null;
	private RvConfigurationManager  slabManager           = null;
	private RvBoundingBox2D         retainedSlabFormBB    = null;
	private List<RvSlab2D_Boolean>  retainedSlabForm      = null;
	/**
	 * Maps each record id seen by addPoint to a Point2i whose x is the id and y is the number of
	 * points counted; prepareProcess does not clear it, so counts add up over repeated runs.
	 */
	private final Map<Integer, Point2i> influenceLocatorIds   = new HashMap<Integer, Point2i>();
	public Map<Integer, Point2i> getInfluenceLocatorIds() {
		return influenceLocatorIds;
	}

	public RvSlabArea(short ix, short iy, short halfNbSlabsPerAreaPerAxis, float slabSize, float halfThickness,
			RvCartesianSystem cart) {
		this.halfNbSlabsPerAreaPerAxis = halfNbSlabsPerAreaPerAxis;
		this.slabSize = slabSize;
		this.halfThickness = halfThickness;
		this.nbSlabsPerAreaPerAxis = (short) (2 * this.halfNbSlabsPerAreaPerAxis + 1);

		this.area_ix = ix;
		this.area_iy = iy;
		// Example: with half=2, nb=5 and area_ix=1, the slab range is 3..7; area 0 covers -2..2,
		// so adjacent areas tile without overlap. The short casts wrap for very large indices.
		this.slab_ixmin = (short) (area_ix * nbSlabsPerAreaPerAxis - this.halfNbSlabsPerAreaPerAxis);
		this.slab_iymin = (short) (area_iy * nbSlabsPerAreaPerAxis - this.halfNbSlabsPerAreaPerAxis);
		this.slab_ixmax = (short) (slab_ixmin + nbSlabsPerAreaPerAxis - 1);
		this.slab_iymax = (short) (slab_iymin + nbSlabsPerAreaPerAxis - 1);

		this.cartesian = cart;

		m_params = new RvPointSearchParameters();
	}

	public List<RvSlab2D_Boolean> getRetainedSlabForm() {
		return retainedSlabForm;
	}

	public RvBoundingBox2D getRetainedSlabFormBB() {
		return retainedSlabFormBB;
	}

	public void setPivot(Point3d P) {
		this.pivot = P;
	}

	public Point3d getPivot() {
		return this.pivot;
	}

	public boolean isProcessed() {
		return processed;
	}

	public int getAreaIndexX() {
		return area_ix;
	}

	public int getAreaIndexY() {
		return area_iy;
	}

	public void initializePivotSlabIndices() {
		pivotSlabIndices = new ArrayList<Point2i>();
	}

	public void addPivotSlabIndex(Point2i index) {
		// Created lazily so that slab indices can be added without calling
		// initializePivotSlabIndices first.
		if (pivotSlabIndices == null) {
			pivotSlabIndices = new ArrayList<Point2i>();
		}
		pivotSlabIndices.add(index);
	}

	public List<Point2i> getPivotSlabIndices() {
		return pivotSlabIndices;
	}

	public void addPivotMosaikIndex(Point2i index) {
		if (pivotMosaikIndices == null) {
			pivotMosaikIndices = new ArrayList<Point2i>();
		}
		pivotMosaikIndices.add(index);
	}

	public List<Point2i> getPivotMosaikIndices() {
		return pivotMosaikIndices;
	}

	/**
	 * Copies the given list; a null or empty list leaves the field null, so getPivotMosaikIndices
	 * never returns an empty list from this path.
	 */
	public void setPivotMosaikIndices(List<Point2i> indices) {
		if (indices == null || indices.isEmpty()) {
			pivotMosaikIndices = null;
			return;
		}

		pivotMosaikIndices = new ArrayList<Point2i>(indices.size());
		pivotMosaikIndices.addAll(indices);
	}

	/**
	 * Looks the slab up by the key ix + "#" + iy; returns null until prepareProcess has created
	 * slabManager.
	 */
	public RvSlab2D_Boolean getSlab(int ix, int iy) {
		return (RvSlab2D_Boolean) (slabManager != null ? slabManager.getConfigurationItem(ix + "#" + iy) : null);
	}

	private final RvPointSearchParameters                           m_params;
	/**
	 * Returns false if the helper or cartesian is missing or if preparation fails; otherwise the
	 * result is the result of finalizeProcess.
	 */
	public boolean processMe(RvSpatialIndexingHelper spatialIndexingHelper, RvProject destProject, int searchPointsNbAncestorsFromLeaf,
			List<RegionContainer> outsideTheseVolumes,
			Predicate<IRvSpatialIndexingRecord> conditionOnMask) {
		if (spatialIndexingHelper == null)
			return false;
		if (cartesian == null)
			return false;

		if (!prepareProcess())
			return false;

		RvBoundingBox2D slabBB = new RvBoundingBox2D();
		// Each record found by the search is counted and binned; the matrix argument is null and
		// slabBB collects the extent of the slabs that are hit.
		final Consumer<IRvSpatialIndexingRecord> action = (rec -> addPoint(rec, null, slabBB, influenceLocatorIds));
		boolean zoomByDepth = false;
		boolean onChecking = false;

		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		RvDEItem embeddingBoxItem = getMeAsBoxItem(destProject);
		// The area's own box is the isolation volume, so only points inside this area's slab range
		// and thickness reach addPoint.
		insideTheseVolumes.add(new ClippingContainer(embeddingBoxItem));

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters().setDestinationProject(spatialIndexingHelper.getProject()).setIsolationVolumes(insideTheseVolumes).setExclusionVolumes(outsideTheseVolumes)
				.setConditionOnMask(conditionOnMask).setGranularity(granularity_octree).setTask(null, 0).setMapper(IRvSpatialIndexingRecord.Default::new).setLoadNodeMap(null);

		spatialIndexingHelper.forEachLeafNodePoint(action, pointSearchParams, false, zoomByDepth, null, searchPointsNbAncestorsFromLeaf, onChecking);

		return finalizeProcess(slabBB);
	}

	/**
	 * Must run before any addPoint call, because addPoint writes into slabManager; it also drops
	 * the previous retained form and its bounding box.
	 */
	public boolean prepareProcess() {
		if (cartesian == null)
			return false;

		retainedSlabFormBB = null;
		retainedSlabForm = null;

		slabManager = null;
		slabManager = new RvConfigurationManager();
		return true;
	}

	/**
	 * Counts the record against its id, transforms its coordinates with mtx, then lets
	 * processPoint bin it into a slab within this area's index range.
	 */
	private void addPoint(@NotNull IRvSpatialIndexingRecord point, Mat4d mtx, @NotNull RvBoundingBox2D slabBB, Map<Integer, Point2i> influenceLocatorIds) {
		Point3d pt_cart = new Point3d();
		short[] index_tmp = new short[2];

		int locid = point.getId();
		if (influenceLocatorIds != null) {
			Point2i nbRecordsThisLocator = influenceLocatorIds.get(locid);
			if (nbRecordsThisLocator == null) {
				nbRecordsThisLocator = new Point2i(locid, 0);
				influenceLocatorIds.put(locid, nbRecordsThisLocator);
			}
			nbRecordsThisLocator.y++;
		}

		double x = RvMatrixTransformation.getTransformedX(point.getX(), point.getY(), point.getZ(), 1, mtx);
		double y = RvMatrixTransformation.getTransformedY(point.getX(), point.getY(), point.getZ(), 1, mtx);
		double z = RvMatrixTransformation.getTransformedZ(point.getX(), point.getY(), point.getZ(), 1, mtx);

		RvSlab2D_Boolean.processPoint(x, y, z, cartesian, slabSize, slabManager, slabBB, pt_cart, index_tmp,
				slab_ixmin, slab_ixmax, slab_iymin, slab_iymax);
	}

	public boolean finalizeProcess(@NotNull RvBoundingBox2D slabBB) {
		boolean bCheckSlabIndices = true;

		// Set before any early return, so an area is marked processed even when no form is
		// retained.
		processed = true;

		// The first pass only warns about slabs outside the area's range and keeps them; each slab
		// is smudged, and a failure is logged without stopping the loop.
		Set<Entry<Object, Object>> set = slabManager.getiterableSet();

		for (Entry<Object, Object> entry : set) {
			RvSlab2D_Boolean slab = (RvSlab2D_Boolean) entry.getValue();
			if (bCheckSlabIndices
					&& (slab.ix() < slab_ixmin || slab.ix() > slab_ixmax || slab.iy() < slab_iymin || slab.iy() > slab_iymax)) {

				if (slab.ix() < slab_ixmin || slab.ix() > slab_ixmax) {
					Rvlog.logger.warn("Area (" + area_ix + ", " + area_iy + ") => Slab out of bounds : " + slab.ix()
							+ ", with slab_rangeX = [" + slab_ixmin + ", " + slab_ixmax + "]");
				}
				if (slab.iy() < slab_iymin || slab.iy() > slab_iymax) {
					Rvlog.logger.warn("Area (" + area_ix + ", " + area_iy + ") => Slab out of bounds : " + slab.iy()
							+ ", with slab_rangeY = [" + slab_iymin + ", " + slab_iymax + "]");
				}
			}

			try {
				slab.smudge();
			}
			catch (Exception e) {
				Rvlog.logger.warn("error trying to smudge slab");
				Rvlog.logger.warn(Rvlog.toString(e));
			}
		}

		if (slabBB == null || !slabBB.isValid())
			return false;
		// The grid has its origin at slabBB's minimum and a cell size of 1.0; adding 1 counts both
		// end slabs, e.g. x from 3 to 7 gives 5 columns.
		int nbSlabsX = (int) ((slabBB.max().x - slabBB.min().x)) + 1;
		int nbSlabsY = (int) ((slabBB.max().y - slabBB.min().y)) + 1;
		RvGrid2D grid_slabs = new RvGrid2D(new Point2f(slabBB.min()), nbSlabsX, nbSlabsY, 1.0, false);
		List<Point2d> theSlabPivots = new ArrayList<Point2d>();
		List<RvSlab2D_Boolean> lesDalles = new ArrayList<RvSlab2D_Boolean>();
		// Fills theSlabPivots and lesDalles in the same iteration order, so the point index i
		// stored in a grid cell identifies slab i in lesDalles later on.
		for (Entry<Object, Object> entry : set) {
			String slabKey = (String) entry.getKey();
			RvSlab2D_Boolean slab = (RvSlab2D_Boolean) entry.getValue();
			theSlabPivots.add(new Point2d(slab.ix(), slab.iy()));
			lesDalles.add(slab);
		}
		grid_slabs.setSourceData(theSlabPivots, RvGrid2D.POINT_FORMAT_XY, null, false, false);
		// Labels connected groups of occupied cells; a cell with form index -1 belongs to no form.
		grid_slabs.identifyDistinctForms();

		List<Point2i> myPivotSlabIndices = getPivotSlabIndices();
		Point3d myPivot = getPivot();

		List<RvSlab2D_Boolean> formSlabs = new ArrayList<RvSlab2D_Boolean>();
		List<RvCell2D> retainedFormCells = new ArrayList<>();

		// With neither pivot slab indices nor a pivot point, every form is kept.
		if (RvUtil.isNullOrEmpty(myPivotSlabIndices) && myPivot == null) {
			for (List<RvCell2D> form : grid_slabs.distinctForms().values()) {
				retainedFormCells.addAll(form);
			}
		}
		else {
			// Keeps the union of the forms hit by the pivot slab indices; concernedFormIds makes
			// sure each form is added only once, and indices that fall outside any form are
			// skipped.
			if (myPivotSlabIndices != null && !myPivotSlabIndices.isEmpty()) {
				List<Integer> concernedFormIds = new ArrayList<Integer>();
				for (Point2i index : myPivotSlabIndices) {
					RvCell2D pivotCell_slabs = grid_slabs.getConcernedCell(index.x, index.y);
					if (pivotCell_slabs == null || pivotCell_slabs.getFormIndex() == -1)
						continue;
					int pivotFormId_slabs = pivotCell_slabs.getFormIndex();
					if (concernedFormIds.contains(pivotFormId_slabs))
						continue;

					List<RvCell2D> pivotFormCells = grid_slabs.distinctForms().get(pivotFormId_slabs);
					if (RvUtil.isNullOrEmpty(pivotFormCells))
						continue;

					retainedFormCells.addAll(pivotFormCells);
					concernedFormIds.add(pivotFormId_slabs);
				}
			}
			else {
				// Otherwise the pivot point is converted to a slab index and only its form is
				// kept; a pivot that falls outside every form makes the method return false.
				if (myPivot == null)
					return false;
				short[] pivotSlabIndex = RvSlab2D_Boolean.getSlabIndex(myPivot.x, myPivot.y, myPivot.z, cartesian, slabSize);
				RvCell2D pivotCell_slabs = grid_slabs.getConcernedCell(pivotSlabIndex[0], pivotSlabIndex[1]);
				if (pivotCell_slabs == null || pivotCell_slabs.getFormIndex() == -1)
					return false;

				int pivotFormId_slabs = pivotCell_slabs.getFormIndex();

				List<RvCell2D> pivotFormCells = grid_slabs.distinctForms().get(pivotFormId_slabs);
				if (pivotFormCells == null)
					return false;

				retainedFormCells = pivotFormCells;
			}
			if (retainedFormCells == null || retainedFormCells.isEmpty())
				return false;
		}

		// formBB is built from the slab ix/iy pivots of the retained slabs, so it is expressed in
		// slab-index units.
		RvBoundingBox2D formBB = new RvBoundingBox2D();
		for (RvCell2D cell : retainedFormCells) {
			List<Integer> slabIndices = cell.getPoints();
			if (slabIndices == null)
				continue;
			for (Integer index : slabIndices) {
				formSlabs.add(lesDalles.get(index.intValue()));
				formBB.add(theSlabPivots.get(index.intValue()));
			}
		}
		if (!formBB.isValid())
			return false;

		retainedSlabFormBB = formBB;
		retainedSlabForm = formSlabs;

		return true;
	}

	/**
	 * Returns null without cartesian; otherwise the box spans the area's slab range on x and y,
	 * and from -halfThickness to +halfThickness on z, in the cartesian system.
	 */
	public RvDEItem getMeAsBoxItem(RvProject destProject) {
		if (cartesian == null)
			return null;

		// Example: slabSize 0.5, slab_ixmin 3 and 5 slabs per axis give x from 1.5 to 4.0.
		float xmin = slab_ixmin * slabSize;
		float ymin = slab_iymin * slabSize;
		float xmax = xmin + nbSlabsPerAreaPerAxis * slabSize;
		float ymax = ymin + nbSlabsPerAreaPerAxis * slabSize;
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(cartesian, destProject, xmin, ymin, -halfThickness, xmax, ymax,
				halfThickness, "", 0, false, false, false, false, false);
		return embeddingBoxItem;
	}

	/**
	 * For each border where the retained form connects, creates the neighbouring area and
	 * registers it in searchAreaManager; an area whose key is already in the map is neither
	 * replaced nor updated.
	 */
	public void inflateSearchAreas(Map<String, RvSlabArea> searchAreaManager) {
		List<Point2i> pivotMosaikIndices = getPivotMosaikIndices();
		// The mosaic indices, when present, take priority over the pivot point as the reference
		// for the connection lookup.
		Object pivotOrMosaikConnectionIndexList = pivotMosaikIndices != null ? pivotMosaikIndices
				: pivot;

		final RvSlabAreaConnectionManager areaBorderConnections = RvSlabAreaConnectionManager.getAreaBorderConnections(
				area_ix, area_iy,
				halfNbSlabsPerAreaPerAxis,
				slabSize,
				pivotOrMosaikConnectionIndexList,
				retainedSlabForm,
				cartesian);

		if (areaBorderConnections == null)
			return;

		Object[] connectionIndexMosaikTab = new Object[4];
		connectionIndexMosaikTab[0] = areaBorderConnections.getConnectionMosaikIndices(
				BORDER_LEFT);
		connectionIndexMosaikTab[1] = areaBorderConnections.getConnectionMosaikIndices(
				BORDER_RIGHT);
		connectionIndexMosaikTab[2] = areaBorderConnections.getConnectionMosaikIndices(
				BORDER_TOP);
		connectionIndexMosaikTab[3] = areaBorderConnections.getConnectionMosaikIndices(
				BORDER_BOTTOM);

		for (int i = 0; i < connectionIndexMosaikTab.length; i++) {
			// The connection lists are read as ArrayList<Point2i>; a border with no connections
			// yields no neighbour.
			@SuppressWarnings("unchecked")
			List<Point2i> connectionIndexMosaik = (ArrayList<Point2i>) connectionIndexMosaikTab[i];
			if (RvUtil.isNullOrEmpty(connectionIndexMosaik))
				continue;

			// offsetTab[i] matches border code i+1, which is the order in which
			// connectionIndexMosaikTab was filled.
			short areaLimitrophe_ix = (short) (this.area_ix + offsetTab[i].x);
			short areaLimitrophe_iy = (short) (this.area_iy + offsetTab[i].y);

			String areaKeyLimitrophe = areaLimitrophe_ix + "#" + areaLimitrophe_iy;
			if (searchAreaManager.containsKey(areaKeyLimitrophe))
				continue;
			RvSlabArea areaLimitrophe = new RvSlabArea(
					areaLimitrophe_ix, areaLimitrophe_iy,
					halfNbSlabsPerAreaPerAxis,
					slabSize, halfThickness,
					cartesian);
			areaLimitrophe.setPivotMosaikIndices(connectionIndexMosaik);
			areaLimitrophe.initializePivotSlabIndices();

			List<Point2i> areaLimitrophePivotSlabIndices = areaLimitrophe.getPivotSlabIndices();
			for (Point2i index_mosaik : connectionIndexMosaik) {
				// 16 mosaik cells per slab side
				int slabIndexX = areaLimitrophe.slab_ixmin + (int) Math.floor(index_mosaik.x / 16.0F);
				int slabIndexY = areaLimitrophe.slab_iymin + (int) Math.floor(index_mosaik.y / 16.0F);

				boolean bFound = false;
				// Linear search that keeps each derived pivot slab index only once.
				for (Point2i index_slab : areaLimitrophePivotSlabIndices) {
					if (index_slab.x == slabIndexX && index_slab.y == slabIndexY) {
						bFound = true;
						break;
					}
				}
				if (!bFound)
					areaLimitrophe.addPivotSlabIndex(new Point2i(slabIndexX, slabIndexY));
			}

			searchAreaManager.put(areaKeyLimitrophe, areaLimitrophe);
		}
	}

	/**
	 * Needs a successful finalizeProcess; it returns null when there is no retained form, no valid
	 * form box, or no cartesian.
	 */
	public RvPrimIndexedMesh getPrimitive() {
		if (retainedSlabFormBB == null || !retainedSlabFormBB.isValid())
			return null;
		if (retainedSlabForm == null || retainedSlabForm.isEmpty())
			return null;

		if (cartesian == null)
			return null;

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup indexedGroup = new RvIndexedGroup("");
		prim.indexedGroups.add(indexedGroup);

		List<Point3d> vertices = new ArrayList<Point3d>();
		List<Integer> stripCount = new ArrayList<Integer>();
		// Each slab's convex hull becomes one face; vertices are appended in sequence and
		// stripCount records how many belong to each face. A slab with a null hull adds neither
		// vertices nor a face.
		for (RvSlab2D_Boolean slab : retainedSlabForm) {
			List<Point3f> envelop = slab.getConvexHull(cartesian);
			if (envelop != null) {
				for (Point3f P : envelop)
					vertices.add(new Point3d(P));
				stripCount.add(envelop.size());
			}
		}
		prim.tabVerticesLocal = !RvUtil.isNullOrEmpty(vertices) ? vertices.toArray(new Point3d[vertices.size()]) : null;

		// All vertices share a single normal, the cartesian Z axis, so every face index refers to
		// normal 0.
		int nbNormals = 1;
		prim.tabNormalsLocal = new Vector3f[nbNormals];
		prim.tabNormalsLocal[0] = cartesian.axisZ();

		int vcount = 0;
		// vcount walks the vertex array in the same order it was filled, e.g. hulls of sizes 4 and
		// 5 give faces 0..3 and 4..8.
		for (Integer nbPtsThisFace : stripCount) {
			RvIndexedFace indexedFace = new RvIndexedFace();
			indexedGroup.addFace(indexedFace);
			for (int k = 0; k < nbPtsThisFace; k++) {
				indexedFace.addVertexIndex(vcount++);
				indexedFace.addNormalIndex(0);
			}
		}

		prim.compile();
		return prim;
	}
}
