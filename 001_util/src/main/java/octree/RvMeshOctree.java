package octree;

import app.project.RvProject;

import deviation.RvDeviationMap;
import deviation.RvDeviationMap.DeviationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.RvMutable;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedFaceOctreeComponent;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * An octree implementation specifically tailored for categoryMeshes.
 * This is not a real OctreeComponent but just a helper data structure for now.
 */
public class RvMeshOctree implements IRvOctree
{
	///////////////////////////////////////////////////////////////////////////
	//
	//          Statics & Constants
	//
	///////////////////////////////////////////////////////////////////////////

	/** For debug & expertise purposes....
	 *  Gives the distance under which we will create the atomic node for a given point of the growing tree hierarchy */
	public static final double tinySizeDefault = 1.;

	/** Default voxel size */
	public static final double voxelSizeDefault = 0.01f;

	///////////////////////////////////////////////////////////////////////////
	//
	//          References to nodes
	//
	///////////////////////////////////////////////////////////////////////////

	private RvMeshOctreeNode m_root;

	/** We keep a map, protected against concurrent accesses, to stock all registered nodes.
	 */
	private Map<RvOctreeNode, Integer> nodeMap = new ConcurrentHashMap<>();

	///////////////////////////////////////////////////////////////////////////
	//
	//          Compression full version
	//
	///////////////////////////////////////////////////////////////////////////

	/** all the points put in one unique, packed primitive for space and speed */
	private Object vertexCoords;

	/** Storage type of vertexCoords (short, float or double array) */
	@NotNull
	private RvBoundingBox.RangeComplianceType rangeComplianceType = RvBoundingBox.RangeComplianceType.NONE;

	///////////////////////////////////////////////////////////////////////////
	//
	//          More global properties
	//
	///////////////////////////////////////////////////////////////////////////

	private int m_voxelDepth;

	///////////////////////////////////////////////////////////////////////////
	//
	//          FacesOctreeComponents
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * This MAP gathers all the faces of the Model gathered.
	 */
	private Map<Integer, RvIndexedFaceOctreeComponent> faceMap = new ConcurrentHashMap<>();

	/**
	 * THE USUAL VERTEXCONNEXIONS MAP
	 */
	private Map<Integer, List<RvIndexedFaceOctreeComponent>> mapConnexions;

	///////////////////////////////////////////////////////////////////////////
	//
	//          Other stuff
	//
	///////////////////////////////////////////////////////////////////////////

	/** For debug & expertise purposes....
	 *  Gives the distance under which we will create the atomic node for a given point of the growing tree hierarchy */
	private double tinysize = tinySizeDefault;

	///////////////////////////////////////////////////////////////////////////
	//
	//          The needful for RvOctree...
	//
	///////////////////////////////////////////////////////////////////////////

	/** NodeType (simple) */
	public static final byte TYPE_VOXEL_STRUCTURE = 0, TYPE_FACE_STRUCTURE = 1;

	/**
	 * default Node factory
	 */
	@NotNull
	private final Function<RvBoundingBox, RvOctreeNode> m_nodeFactory = RvMeshOctreeNode.getFactory();

	protected RvProject m_project;

	@Override
	public RvMeshOctreeNode getRoot() {
		return m_root;
	}

	public int getVoxelDepth() {
		return m_voxelDepth;
	}

	/** Calculated voxel size */
	public double getVoxelSize() {
		// Each level below the root halves the node size, so a root of size 8 with root depth 0
		// and voxel depth 3 gives voxels of 8 / 2^3 = 1.
		return getRoot().getNodeSize() / Math.pow(2., m_voxelDepth - getRoot().getDepth());
	}

	/**
	 * Applies the given action to every face of the octree.
	 */
	public void forAllFaces(Consumer<RvIndexedFaceOctreeComponent> whatToDo) {
		if (whatToDo == null) return;
		if (faceMap == null) return;
		faceMap.values().forEach(whatToDo);
	}

	public int nbFaces() {

		return faceMap.size();
	}

	@Override
	public double getTinySize() {
		return tinysize;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//          Default initialization
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Full constructor
	 *
	 * @param prim             the mesh whose faces are inserted in the octree
	 * @param approxVoxelSize  approximate voxel size
	 */
	public RvMeshOctree(RvPrimIndexedMesh prim, double approxVoxelSize)
	{
		// An invalid or null mesh leaves the octree without root, coordinates or connexion map, so
		// callers must cope with an empty instance.
		if (prim == null || !prim.isValid()) return;

		// Define the initial bounding box
		RvBoundingBox innerBB = new RvBoundingBox();
		// The box is built from the vertices themselves, so every vertex lies inside the root and
		// can be inserted.
		innerBB.add(prim.tabVerticesLocal);	// took vertices, not barycenters!!
		if (!RvBoundingBox.isValid(innerBB)) return;

		// The range type decides which array type vertexCoords holds; every later cast of
		// vertexCoords switches on this value and must stay in step with it.
		rangeComplianceType = innerBB.getRangeComplianceType();

		switch (rangeComplianceType)
		{
			case RANGE_SHORT:
			{
				vertexCoords = new short[3*prim.tabVerticesLocal.length];
				short[] tabV = (short[]) vertexCoords;

				for(int i=0; i < prim.tabVerticesLocal.length; i++)
				{
					Point3d point = prim.tabVerticesLocal[i];
					// coordinates stored in thousandths
					tabV[3*i+0] = (short) (1000f * point.xf());
					// Storing thousandths in a short keeps three decimals, e.g. 12.3456 becomes
					// 12345 and reads back as 12.345; the cast truncates rather than rounds.
					tabV[3*i+1] = (short) (1000f * point.yf());
					tabV[3*i+2] = (short) (1000f * point.zf());
				}
				break;
			}
			case RANGE_FLOAT:
			{
				vertexCoords = new float[3*prim.tabVerticesLocal.length];
				float[] tabV = (float[]) vertexCoords;

				for(int i=0; i < prim.tabVerticesLocal.length; i++)
				{
					Point3d point = prim.tabVerticesLocal[i];
					tabV[3*i+0] = point.xf();
					tabV[3*i+1] = point.yf();
					tabV[3*i+2] = point.zf();
				}
				break;
			}
			/* case RANGE_DOUBLE or NONE */
            default:
			{
				// NONE also lands here and gets a double array, but nbVertices() and
				// distanceToSigned() treat NONE as having no vertices.
				vertexCoords = new double[3*prim.tabVerticesLocal.length];
				double[] tabV = (double[]) vertexCoords;

				for(int i=0; i < prim.tabVerticesLocal.length; i++)
				{
					Point3d point = prim.tabVerticesLocal[i];
					tabV[3*i+0] = point.xd();
					tabV[3*i+1] = point.yd();
					tabV[3*i+2] = point.zd();
				}
				break;
			}
		}

		// building the OctreeNodes structure...
		double rootNodeSize = innerBB.lengthMax();					// dimension of the "root size" of the Octree
		// Twenty voxels of margin keep faces on the border of the box from falling outside the
		// root.
		rootNodeSize += 20. * approxVoxelSize;						// adds some margin

		// halve the tiny size until the max subdivision or the smallest size allowed is reached
		int maxSubdiv = 15;
		tinysize = rootNodeSize;
		double smallerSizeAllowed = RvAlgoSettings.EPSILON_FLOAT;
		// At most 15 halvings, stopping early once the size drops below the float epsilon; a root
		// of 16 gives 16 / 2^15, about 0.00049.
		for (int iDepth = 0; iDepth < maxSubdiv && !(tinysize < smallerSizeAllowed); iDepth++) tinysize /= 2.;
		// The voxel size is floored at half the tiny size, so the voxel depth is never deeper
		// than the tiny-size level allows.
		double approxVoxelSizeToConsider = Math.max(tinysize / 2., approxVoxelSize);
		RvBoundingBox adjustedBB = IRvOctree.getNormalizedBoundingBox(innerBB, tinysize);

		// If normalisation fails no root is set, and getRoot() on the next line then throws.
		if (adjustedBB != null)
		{
			// Init root creates a MeshOctreeNode
			setRoot(createNode(adjustedBB));
		}

		// The depth is measured from the actual root node size, which may be larger than
		// rootNodeSize after normalisation.
		m_voxelDepth = IRvOctree.getDepth(approxVoxelSizeToConsider, getRoot().getNodeSize());

		// first loop on faces -------------------------------
		int nbVertices = nbVertices();
		// Every vertex index gets a list, even unused ones, so the get() below never returns null
		// for an index in range.
		mapConnexions = new HashMap<>();
		for (int i = 0; i < nbVertices; ++i)
		{
			mapConnexions.put(i, new ArrayList<>());
		}

		int faceIndex = 0;
		for (RvIndexedGroup group : prim.indexedGroups)
		{
			if (RvUtil.isNullOrEmpty(group.faces)) continue;

			for (RvIndexedFace f : group.faces)
			{

				RvIndexedFaceOctreeComponent foc = new RvIndexedFaceOctreeComponent(f, prim, faceIndex);
				if (foc.isValid()) {

					addModel(foc,true);
					faceMap.put(faceIndex, foc);
					for (int vertexIndex: foc.m_vIndices) mapConnexions.get(vertexIndex).add(foc);
				}
				// The face index advances for invalid faces too, so indices match the position of
				// the face across all groups of the mesh and may have gaps in faceMap.
				++faceIndex;
			}
		}
		// All the nodes created so far hold faces: they are tagged as "TYPE_FACE_STRUCTURE"
		m_root.forAllNodesRecursiveIncludingMe(node -> node.setNodeType(RvMeshOctree.TYPE_FACE_STRUCTURE));
	}

	private int nbVertices()
	{
		switch (rangeComplianceType)
		{
			case RANGE_SHORT:
			{
				short[] tabV = (short[]) vertexCoords;
				return tabV.length/3;
			}
			case RANGE_FLOAT:
			{
				float[] tabV = (float[]) vertexCoords;
				return tabV.length/3;
			}
			case RANGE_DOUBLE:
			{
				double[] tabV = (double[]) vertexCoords;
				return tabV.length/3;
			}
			default : return 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//          Various services / simple functions
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public RvOctreeNode createNode(RvBoundingBox boundingBox) {
		RvOctreeNode node = m_nodeFactory.apply(boundingBox);
		// propagate root to other node
		node.propagateTheRootToAllNodes( this);
		nodeMap.put(node, 0);
		return node;
	}


	@Override
	public void setProject(RvProject project) {
		m_project = project;
	}

	@Override
	public RvProject getProject() {
		return m_project;
	}


	@Override
	public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
		if (m_root == null && nodeRoot instanceof RvMeshOctreeNode) {
			m_root = (RvMeshOctreeNode) nodeRoot;
			m_root.setParent(null);
			m_root.setNodeLocalId((byte) 0);
			m_root.computeNodeID();
			return m_root;
		}
		throw new InvalidOperationException("Cannot overwrite an existing root node!");
	}

	/**
	 * Signed distance from the given point to the mesh, computed on the faces attached to the nearest vertex.
	 */
	public double distanceToSigned(double x, double y, double z)
	{
		int nbVertices = nbVertices();
		// Fewer than three vertices cannot form a face, so no distance is computed.
		if (nbVertices<3) return Double.POSITIVE_INFINITY;
		double d2Min = Double.POSITIVE_INFINITY;
		int iMin = -1;
		switch (rangeComplianceType)
		{
			case RANGE_SHORT:
			{
				short[] tabV = (short[]) vertexCoords;

				for(int i=0; i < nbVertices; i++)
				{
					// Short coordinates are converted back from thousandths before comparing with
					// the query point.
					double d2 = RvUtilGeom.distanceCarree(0.001f*tabV[3*i+0], 0.001f*tabV[3*i+1], 0.001f*tabV[3*i+2], x, y, z);
					if (d2 < d2Min)
					{
						d2Min = d2;
						iMin = i;
					}
				}
				break;
			}
			case RANGE_FLOAT:
			{
				float[] tabV = (float[]) vertexCoords;

				for(int i=0; i < nbVertices; i++)
				{
					double d2 = RvUtilGeom.distanceCarree(tabV[3*i+0], tabV[3*i+1], tabV[3*i+2], x, y, z);
					if (d2 < d2Min)
					{
						d2Min = d2;
						iMin = i;
					}
				}
				break;
			}
			case RANGE_DOUBLE:
			{
				double[] tabV = (double[]) vertexCoords;

				for(int i=0; i < nbVertices; i++)
				{
					double d2 = RvUtilGeom.distanceCarree(tabV[3*i+0], tabV[3*i+1], tabV[3*i+2], x, y, z);
					if (d2 < d2Min)
					{
						d2Min = d2;
						iMin = i;
					}
				}
				break;
			}
		}
		if (iMin == -1) return Double.POSITIVE_INFINITY;
		// Only the faces sharing the nearest vertex are tested, so the result approximates the
		// true mesh distance and can miss a closer face elsewhere.
		if (mapConnexions == null || mapConnexions.size()==0) return Double.POSITIVE_INFINITY;

		List<RvIndexedFaceOctreeComponent> faces = mapConnexions.get(iMin);
		if (RvUtil.isNullOrEmpty(faces))
		{
			Rvlog.logger.error("No face attached to picked vertex : this should never happen....");
			return Double.POSITIVE_INFINITY;
		}
		else
		{
			double dMin = Double.POSITIVE_INFINITY;
			boolean dMinIsInPositiveHalfSpace = true;
			for (RvIndexedFaceOctreeComponent face : faces)
			{
				// The current minimum is passed in, presumably letting the face stop early once it
				// cannot beat it.
				double d = face.distanceTo(x, y, z, dMin);
				if (d < dMin)
				{
					dMin = d;
					dMinIsInPositiveHalfSpace = face.isInPositiveHalfSpace(x,y,z);
				}
			}
			if (dMin==Double.POSITIVE_INFINITY) return dMin;
			// The sign comes from the side of the single face that gave the smallest distance.
			return (dMinIsInPositiveHalfSpace? 1 : -1) * dMin;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//          Public API (current)
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Do a deviation analysis on the CURRENT model present in the octree.
	 *
	 * @param matInnerToData a transformation matrix trom the position of the model in octree
	 * to the point cloud positions
	 * @param project RvProject.
	 * @param sih spatial subdivision
	 * @param voxelDim voxel dimension
	 * @param deviationTolerance deviation tolerance
	 * @param deviationLimit maximum deviation limit
	 * @param task the task in progress. Can be null.
	 * @param progressRange part of the task progress covered by this analysis
	 * @return the result of the deviation analysis.
	 */
	public DeviationResult doDeviationAnalysis(Mat4d matInnerToData, RvProject project, RvSpatialIndexingHelper sih, float voxelDim,
	                                           double deviationTolerance, double deviationLimit, RvTask task, double progressRange) {

		// Initialisation des différents paramètres
		RvMutable.Int nbVoxelsUnderTolerance = new RvMutable.Int()	;// The number of voxels that are under the given tolerance
		RvMutable.Int nbVoxelsOuterLimit = new RvMutable.Int();	// The number of voxels the contain a deviation that exceeds the maximum deviation limit.
		RvMutable.Int nbVoxelsDeviants = new RvMutable.Int();	// The number of voxels that are between the tolerance and the limit deviations.

		// The progress percent before starting the action.
		int progressAtStart = (task != null) ? task.getTaskProgress() : 0;
		RvMutable.Int progressSoFarInt = new RvMutable.Int(0);
		RvMutable.Int nbFacesProcessed = new RvMutable.Int(0);

		// Map liant l'id de la face à sa deviationMap
		Map<Integer,RvDeviationMap> deviationMaps = new HashMap<>();

		// The octree nodes that are temporarily loaded by this algorithm.
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyloadedOctreeNodes = new HashMap<>();

		// La condition à remplir par les points pour être considérés dans le calcul : aucune restriction ici
		Predicate<IRvSpatialIndexingRecord> pointCondition = record ->  true;

		forAllFaces((foc) -> {

			// check de cancellation de l'action, qui doit être très réactif.
			if (RvProgressBar.isActionCancelled((task!=null) ? task.getProgressBar() : null)) return;

			if (!foc.isValid()) {
				return;
			}

			// Calcul de la deviation Map
			RvDeviationMap deviationMap = foc.calculateDeviationMap(matInnerToData, project, sih, pointCondition, deviationLimit, voxelDim, temporarilyloadedOctreeNodes);

			// If the map failed to be calculated, it is not taken into account.
			if (deviationMap == null) {
				return;
			}

			// On ajoute la deviationMap à la map des deviationMaps
			deviationMaps.put(foc.getFaceIndex(), deviationMap);

			deviationMap.setFaceIndex(foc.getFaceIndex());

			// On compte les différents comptages
			final int length = deviationMap.getWidth(false)*deviationMap.getHeight(false);
			for(int i = 0; i < length; i++) {
				final float deviation = deviationMap.getDeviation(i);
				// Infinity marks cells with no point found within the deviation limit.
				if(deviation == Float.POSITIVE_INFINITY) {
					// No deviation found within the limit.
					nbVoxelsOuterLimit.increment();
				}
				else if(deviation < deviationTolerance) {
					// The deviation is under tolerance.
					nbVoxelsUnderTolerance.increment();
				}
				else {
					// The deviation is out of tolerance, but is acceptable
					nbVoxelsDeviants.increment();
				}
			}

			// Updating the progression of the process
			nbFacesProcessed.increment();
			// We do not wanna update to much the progression, even if it goes faster.
			float progressRatio = (float) nbFacesProcessed.get() / nbFaces();
			// The percentage is pushed only when its whole-number value changes, limiting
			// notification traffic to about a hundred updates.
			if((int) (progressRatio * 100) != progressSoFarInt.get()) {
				progressSoFarInt.set( (int) (progressRatio * 100));
				if(task!=null)
					task.getNotif().setPercent((int) Math.min(progressAtStart + progressRatio * progressRange, 100));
			}
		});

		// Clear the temporarily loaded octree nodes
		temporarilyloadedOctreeNodes.clear();

		// On renvoie le résultat de la déviation
		return new DeviationResult(nbVoxelsUnderTolerance.get(), nbVoxelsOuterLimit.get(), nbVoxelsDeviants.get(), deviationMaps);
	}

	/**
	 * Voxelise a mesh containing in this octree. This mesh has been added to the octree before.
	 */
	public long voxelize() {
		// Without a root, as after an invalid mesh, there is nothing to voxelise.
		if (m_root == null) return 0;

		// Collect the nodes that are not face nodes, to remove them.
		Map<RvOctreeNode, RvOctreeNode> nodesToRemove = new HashMap<>();
		Consumer<RvOctreeNode> whatToDo = node ->
		{
			// Only nodes not tagged as face nodes are removed, which clears voxel nodes left by an
			// earlier call.
			if (	node.getNodeType() != TYPE_FACE_STRUCTURE
					&& node.getParent() != null) {
				// The map is keyed by node, so every non-face child of a parent is removed in
				// this pass.
				nodesToRemove.put(node, node.getParent());
			}
		};
		// Removal happens after the traversal so the child lists are not changed while being
		// walked.
		m_root.forAllChildrenRecursive(whatToDo);

		// enlever les nodes qui ne sont pas dans le faceTree.
		for (Map.Entry<RvOctreeNode, RvOctreeNode> entry
				: nodesToRemove.entrySet()) {
			RvOctreeNode parent = entry.getValue();
			RvOctreeNode nodeToRemove = entry.getKey();
			parent.removeChild(nodeToRemove);
		}

		double voxelSizeAdjusted = getVoxelSize();
		RvMutable.Long nbVoxels = new RvMutable.Long(0);
		forAllFaces((foc) -> {
			if (!foc.isValid()) {
				return;
			}

			// For each surface element of the face, create the nodes down to the voxel depth
			Consumer<Point3d> whatToDoForEachSurfaceElement = (surfel) -> {
				// One voxel is counted per surface element that creates nodes, so surfels that
				// fall into existing voxels are not counted again.
				List<RvOctreeNode> nodesCreatedAlongThePath = createNode(surfel.x, surfel.y, surfel.z, m_voxelDepth, foc);

				if (!RvUtil.isNullOrEmpty(nodesCreatedAlongThePath)) {

					// Compter 1 voxel
					nbVoxels.set(nbVoxels.get() + 1);
					// pour chaque node trouvé par le chemin
					for (RvOctreeNode newNode : nodesCreatedAlongThePath) {
						// Setting the node as a VOXEL_STRUCTURE
						newNode.setNodeType(TYPE_VOXEL_STRUCTURE);
						// Every node on the new path is tagged as voxel structure, keeping it
						// apart from face nodes for the next voxelize() call.
						newNode.materializeEmptySpacesWithNodes(TYPE_VOXEL_STRUCTURE, false, false);
					}
				}
			};

			// Sampling the face at the adjusted voxel size gives about one surface element per
			// voxel crossed.
			foc.forAllSurfaceElement(whatToDoForEachSurfaceElement, (float) voxelSizeAdjusted);
		});

		return nbVoxels.get();
	}

}
