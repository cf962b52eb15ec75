/*
 * Wraps one face of an indexed mesh as an octree component and polygon calculator. The constructor
 * picks a calculator from the face's vertex count and shape, and nearly every geometric query then
 * delegates to it. getNeighbors and calculateDeviationMap build a box around the face in its own
 * frame, placed in data coordinates, and ask the spatial indexing helper for the points inside it.
 * simulateToPointCloud samples the face into surface elements for a simulator. A face with fewer
 * than three vertices leaves the calculator null, so isValid is false; the guarded methods then
 * return null, infinity or nothing, while the plain delegating methods need a valid face.
 */
package util.model;

import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvQuadCalculator;
import algo.primitives.RvRectangleCalculator;

import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import deviation.RvDeviationMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.model.primitives.RvPrimIndexedMesh;
import util.picking.RvNormalTool;
import util.picking.RvPickPointInfo;

import lorranix.RegionContainer;

/**
 * Fabrique d'analyses surfaciques acceptant un index de face pour l'attache à un nœud d'un octree.
 */
public class RvIndexedFaceOctreeComponent implements IRvOctreeComponent, IRvPolygonCalculator {

	public static boolean SETTING_WITH_AWT = true; // autorisation d'utilisation des calculs géométriques en AWT

	
	/**
	 * Stored as given by the caller and only read back by getFaceIndex; it is not checked against
	 * the mesh.
	 */
	private int m_faceIndex; // index de la face associée
	
	/**
	 * Stays null for faces with fewer than three vertices; getSourceVertexIndices reads the
	 * calculator's list, not this one.
	 */
	public List<Integer> m_vIndices;	// indices des sommets de la face

	
	public int getFaceIndex() {
		return m_faceIndex;
	}


	/**
	 * Construction depuis une face d'un maillage indexé
	 *
	 * @param face l'objet provenant d'un import
	 * @param mesh le maillage fournissant les sommets de la face
	 */
	public RvIndexedFaceOctreeComponent(
			@NotNull RvIndexedFace face,
			@NotNull RvPrimIndexedMesh mesh,
			int faceIndex) {

		// Assigned before the vertex-count check, so even a degenerate face keeps its index.
		m_faceIndex = faceIndex;

		// A null index list counts as zero vertices and so takes the early return below.
		int nbVertices = (face.vertexIndices != null) ? face.vertexIndices.size() : 0;

		// Returning here leaves m_vIndices and m_polyParam null, which is what makes isValid
		// return false.
		if (nbVertices < 3)
			return;

		// The ArrayList constructor copies the indices, so later edits to the face's list do not
		// reach this component.
		m_vIndices = new ArrayList<>(face.vertexIndices);
		// Exactly four vertices go to the rectangle or quad calculators; any other count of three
		// or more, such as a triangle or a pentagon, takes the general polygon branch.
		if (nbVertices == 4) {

			// section pour les quadrilatères/rectangles


			// récupération des points dans le maillage
			Points.Point3d P1 = mesh.tabVerticesLocal[face.vertexIndices.get(0)];
			// Indices index tabVerticesLocal directly, so an out-of-range index throws
			// ArrayIndexOutOfBoundsException during construction.
			Points.Point3d P2 = mesh.tabVerticesLocal[face.vertexIndices.get(1)];
			Points.Point3d P3 = mesh.tabVerticesLocal[face.vertexIndices.get(2)];
			Points.Point3d P4 = mesh.tabVerticesLocal[face.vertexIndices.get(3)];

			// The test takes the vertices in face order, with geometryEpsilon as tolerance.
			if (RvRectangleCalculator.isRectangle(P1, P2, P3, P4, RvAlgoSettings.geometryEpsilon)) // on détermine le cas rectangulaire (!)

				m_polyParam = new RvRectangleCalculator(P1, P2, P3); // trois sommets suffisent pour un rectangle

			else

				m_polyParam = new RvQuadCalculator(P1, P2, P3, P4);

		} else {

			// autres polygones

			List<Points.Point3d> polygon = new ArrayList<>();

			// Vertices are added in face order, which sets the polygon's edge order.
			for (int ind : face.vertexIndices)

				polygon.add(mesh.tabVerticesLocal[ind]);

			m_polyParam = new RvAlgoPolygonParameters(polygon, false);
		}
	}



	/**
	 * Modélisation du plan contenant la face
	 */
	private IRvPolygonCalculator m_polyParam;


	/**
	 * Like the delegating methods below, this dereferences m_polyParam without a check, so it
	 * requires a valid face.
	 */
	@Override
	public boolean isInPositiveHalfSpace(double x, double y, double z) {
		return m_polyParam.isInPositiveHalfSpace(x, y, z);
	}

	@Override
	public void forAllSurfaceElement(@NotNull Consumer<Points.Point3d> whatToDo, float surfelSize) {

		m_polyParam.forAllSurfaceElement(whatToDo, surfelSize);
	}



	// délégation au calculateur de polygone

	@Override
	public RvCartesianSystem getCartesian() {

		return m_polyParam.getCartesian();
	}

	@Override
	public RvBoundingBox getBoundingBox() {

		return m_polyParam.getBoundingBox();
	}

	/**
	 * Validity needs both a calculator and the calculator's own validity test.
	 */
	@Override
	public boolean isValid() {

		return m_polyParam != null && m_polyParam.isValid();
	}

	@Override
	public boolean containsUV(double u, double v) {

		return m_polyParam.containsUV(u, v);
	}

	@Override
	public double distanceToUV(double u, double v) {

		return m_polyParam.distanceToUV(u, v);
	}

	@Override
	public boolean isConvex() {

		return m_polyParam.isConvex();
	}

	@Override
	public int nbVertices() {

		return m_polyParam.nbVertices();
	}

	@Override
	public float getVertexU(int i) {

		return m_polyParam.getVertexU(i);
	}

	@Override
	public float getVertexV(int i) {

		return m_polyParam.getVertexV(i);
	}

	@Override
	public float getEdgeU(int i) {

		return m_polyParam.getEdgeU(i);
	}

	@Override
	public float getEdgeV(int i) {

		return m_polyParam.getEdgeV(i);
	}

	@Override
	public float getLength(int i) {

		return m_polyParam.getLength(i);
	}

	@Override
	public float getMinU() {

		return m_polyParam.getMinU();
	}

	@Override
	public float getMinV() {

		return m_polyParam.getMinV();
	}

	@Override
	public float getMaxU() {

		return m_polyParam.getMaxU();
	}

	@Override
	public float getMaxV() {

		return m_polyParam.getMaxV();
	}

	@Override
	public List<Integer> getSourceVertexIndices() {

		return m_polyParam.getSourceVertexIndices();
	}


	// nœuds de l'octree associés (le champ n'est pas rempli dans cette classe)
	protected Set<RvOctreeNode> m_octreeNodes;


	/**
	 * An invalid face reports infinite distance, so callers keeping a minimum distance simply
	 * ignore it.
	 */
	public double distanceTo(double x, double y, double z, double distanceMaxThreshold) {

		if (!isValid())	return Double.POSITIVE_INFINITY;

		// The cheap sphere test runs only for a finite threshold. Example: centre 10 away, radius
		// 3, threshold 5 gives 10 - 3 = 7 > 5, so the exact distance is skipped. When the face
		// passes, the exact distance is returned as is, even if it exceeds the threshold.
		if (distanceMaxThreshold != Double.POSITIVE_INFINITY) {

			// face exclue si sa sphère englobante est entièrement au-delà du seuil

			RvBoundingBox bb = getBoundingBox();
			Points.Point3d C = bb.center();
			double distToCenter = RvUtilGeom.distance(C.x, C.y, C.z, x, y, z);
			if (distToCenter - bb.getBoundingRadius() > distanceMaxThreshold)
				return Double.POSITIVE_INFINITY;
		}

		return m_polyParam.distanceTo(x, y, z);
	}




	/**
	 * @return liste (pas vraiment ordonnée) de voisins
	 */
	public List<IRvSpatialIndexingRecord> getNeighbors(
			RvProject project,
			double inflate,
			RvSpatialIndexingHelper sih,
			int searchPointsNbAncestorsFromLeaf,
			Matrices.Mat4d matInnerToData, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes
	) {
		// An invalid face yields null rather than an empty list.
		if(!isValid())
			return null;
		// on fabrique une boîte autour de la face pour caractériser un volume de recherche (au lieu d'un filtre géométrique trop complexe)

		// les données initiales sont transformées
		final double scaleToData = (matInnerToData != null ? matInnerToData.getScale() : 1);

		// The face frame and the inner-to-data transform are composed so the box, defined on the
		// face's UV plane, is placed in data coordinates.
		Matrices.Mat4d matFaceToInner = m_polyParam.getCartesian().getTransformInnerToParent();
		Matrices.Mat4d matFaceToData = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matInnerToData, matFaceToInner});
		RvCartesianSystem cartesianFaceToData = new RvCartesianSystem(matFaceToData);

		// UV bounds are multiplied by the transform's scale; with scale 2, a U range of 0 to 1.5
		// becomes 0 to 3.
		double minU = scaleToData * m_polyParam.getMinU();
		double minV = scaleToData * m_polyParam.getMinV();
		double maxU = scaleToData * m_polyParam.getMaxU();
		double maxV = scaleToData * m_polyParam.getMaxV();
		List<RegionContainer> insideTheseVolumes = new ArrayList<>(); // déclarations de régions d'étude

		// The box grows by inflate on every side in U and V and spans -inflate to +inflate along
		// the face normal. Example: U 0..3, V 0..2, inflate 0.1 gives -0.1..3.1, -0.1..2.1,
		// -0.1..0.1; inflate 0 gives a flat box.
		RvGenericBoxItem embeddingBoxItem =
				RvGenericBoxItem.createBox(
						cartesianFaceToData,
						project,
						minU - inflate, minV - inflate, -inflate,
						maxU + inflate, maxV + inflate, inflate,
						"", 0,
						false, false, false, false, false);


		// The single isolation volume restricts the search to points inside this box.
		insideTheseVolumes.add(new ClippingContainer(embeddingBoxItem));

		// options de recherche de points

		RvPointSearchParameters pointSearchParams =
				new RvPointSearchParameters()
						.setDestinationProject(project)
						.setIsolationVolumes(insideTheseVolumes)
						.setExclusionVolumes(null)
						.setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0))
						.setGranularity(1)
						.setTask(null, 0)
						.setMapper(IRvSpatialIndexingRecord.Coord3D::new)
						.setLoadNodeMap(temporarilyLoadedOctreeNodes);

		// The ancestor count is passed through unchanged; results are mapped to Coord3D records.
		return sih.getLeafNodePoints(pointSearchParams, searchPointsNbAncestorsFromLeaf);
	}

	public IRvMutableSpatialIndexingRecord getClosestSurfaceElement_raw(Points.Point3d eye) {

		// Null for an invalid face instead of a calculator call.
		return isValid() ? m_polyParam.getClosestSurfaceElement(eye) : null;
	}




	/**
	 * @param precision pas de quantification de la carte d'écarts
	 */
	public RvDeviationMap calculateDeviationMap(
			Matrices.Mat4d matInnerToData,
			RvProject myProject,
			@NotNull RvSpatialIndexingHelper sih,
			Predicate<IRvSpatialIndexingRecord> pointCondition, double deviationLimit,

			double precision,

			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {

		if (m_polyParam != null && isValid()) {

			// The map receives the data-to-inner transform so incoming data points can be compared
			// with the calculator, which works in inner coordinates.
			Matrices.Mat4d matDataToInner = RvMatrixTransformation.invert(matInnerToData);
			RvDeviationMap map = new RvDeviationMap(
					null, // mappedTo
					m_polyParam,
					matDataToInner,
					deviationLimit,
					(float) precision);

			final double scaleToData =
					(matInnerToData != null ? matInnerToData.getScale() : 1);

			Matrices.Mat4d matFaceToInner = m_polyParam.getCartesian().getTransformInnerToParent();
			Matrices.Mat4d matFaceToData = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matInnerToData, matFaceToInner});
			RvCartesianSystem cartesianFaceToData = new RvCartesianSystem(matFaceToData);

			double minU = scaleToData * m_polyParam.getMinU();
			double minV = scaleToData * m_polyParam.getMinV();
			double maxU = scaleToData * m_polyParam.getMaxU();
			double maxV = scaleToData * m_polyParam.getMaxV();
			List<RegionContainer> insideTheseVolumes = new ArrayList<>(); // déclarations de régions d'étude

			// marge pour ne pas rater les points situés sur la frontière
			final double inflate = deviationLimit;

			RvGenericBoxItem embeddingBoxItem =
					RvGenericBoxItem.createBox(
							cartesianFaceToData,
							myProject,
							minU - inflate, minV - inflate, -inflate,
							maxU + inflate, maxV + inflate, inflate,
							"", 0,
							false, false, false, false, false);

			insideTheseVolumes.add(new ClippingContainer(embeddingBoxItem));
			// section pour le renseignement dans l'octree
			Consumer<IRvSpatialIndexingRecord> action = rec -> {

				// A null condition accepts every point found inside the box.
				if (pointCondition != null && !pointCondition.test(rec)) {
					return;
				}

				// Each accepted point is recorded with the same limit used for the box margin.
				map.addRecord(rec, deviationLimit);
			};

			// options de recherche de points

			RvPointSearchParameters pointSearchParams =

					new RvPointSearchParameters()
							.setDestinationProject(sih.getProject())
							.setIsolationVolumes(insideTheseVolumes)
							.setExclusionVolumes(null)
							.setConditionOnMask(null)
							.setGranularity(1)
							.setTask(null, 0)
							.setMapper(IRvSpatialIndexingRecord.Default::new)
							.setLoadNodeMap(null);

			// Unlike getNeighbors, the destination project comes from the helper and no mask
			// condition is set.
			sih.forEachLeafNodePoint(action, pointSearchParams, false, false, null, -1, false);
			// Compiling happens once, after every point has been added and before the map is
			// returned.
			map.compile();
			return map;
		} else {

			return null;
		}
	}

	public void simulateToPointCloud(
			@NotNull RvPointCloudSimulator simulator,
			Matrices.Mat4d matToData, int basisCol) {

		// An invalid face registers nothing with the simulator.
		if(!isValid())
			return;

		// calcul des composantes du plan dans le repère de la propriété courante

		RvCartesianSystem cart = m_polyParam.getCartesian();

		// The face is planar, so one normal, the Z axis of its frame, serves for every surface
		// element.
		Vectors.Vector3d normal = cart.axisZ_double();

		// la normale dans le repère des données
		final Vectors.Vector3d normalInData = new Vectors.Vector3d(normal);
		// The normal is transformed once, outside the per-element loop.
		if (matToData != null)
			matToData.transform(normalInData);

		Consumer<Points.Point3d> whatToDoForEachSurfaceElement = surfel -> {

			// Transforming a copy leaves the point supplied by the calculator untouched.
			Points.Point3d coordInData = new Points.Point3d(surfel);
			if (matToData != null)
				matToData.transform(coordInData);

			IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
			// Coordinates are narrowed to float; basisCol is stored as the record's fourth value.
			rec.set(
					(float) coordInData.x,
					(float) coordInData.y,
					(float) coordInData.z,
					basisCol);
			rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(normalInData.x, normalInData.y, normalInData.z, 10));
			simulator.register(rec, true);
		};

		// Sampling at the simulator's voxel size matches the surface-element spacing to its
		// resolution.
		forAllSurfaceElement(whatToDoForEachSurfaceElement, (float) simulator.getVoxelSize());
	}

	/**
	 * @return the mandatory nodes where this item can be catch
	 */
	@Override
	public Set<RvOctreeNode> getModelOctreeNodes() {
		// The protected field is never assigned in this class, so this returns null unless a
		// subclass or same-package code sets it.
		return m_octreeNodes;
	}

	/**
	 * @return la boîte englobante de la face
	 */
	@Override
	public RvBoundingBox getBoundingInfluence() {
		// The influence region is the face's own bounding box, with no margin added.
		return getBoundingBox();
	}


	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye,
			Vectors.Vector3d dir, double distanceMaxThreshold ) {

		// Unguarded delegation; a null calculator makes this throw.
		return  m_polyParam.getRayCastedSurfaceElement_raw(eye, dir, false, distanceMaxThreshold);
	}



	@Override
	public @NotNull RvPickPointInfo.UserDataType getUserDataType() {
		// Picks on this component are reported as mesh faces.
		return RvPickPointInfo.UserDataType.MESH_FACE;
	}

	@Override
	public @NotNull String getName() {
		// Name and id are constants shared by every instance; the face is told apart only through
		// getFaceIndex.
		return "";
	}

	@Override
	public long id() {
		return -1;
	}

}
