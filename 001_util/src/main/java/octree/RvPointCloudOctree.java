/*
 * Holds a point cloud as an octree whose nodes keep their points in files, and builds that tree
 * from an RvOctreeSerializer. There are two build paths. The first reads an index of small nodes
 * packed in a main file, then walks the node files sorted by name and attaches each file under its
 * nearest ancestor on a stack. The second has the serializer read a V1 node index. Loading must
 * run initFromLoadInfo and initRoot first, then fill the nodes, then call calcDepthMax and
 * calcTotalPoints, because later queries rely on both results. Node bytes are read through a
 * per-path cache of read-only RandomAccessFile objects that several threads share. Display and
 * property state is delegated to one default RvOctreeContext, and the class also supplies table
 * properties, invoke lookups and context-menu entries.
 */
package octree;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.gen.RvIOHelper;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.SourceType;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.RvOCLException;
import pov.panoramic.ErrorCodes;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvSegmentationItemHelper;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.dialogs.RvMultiDoubleDialog;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtilExceptions;
import util.geom.RvCartesianSystem;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvRangedPointRecordAttribute;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.Unitless;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

//TODO move this class to the main app?

/**
 * The point cloud class is used for deserializing data from a .poc archive, from our point cloud
 */
public class RvPointCloudOctree extends RvPointCloud implements IRvOctree, IRvPropertyProvider, IRvTableDisplayable, IRvMenuProvider {

	/**
	 * Starting value of m_gridSize; initFromLoadInfo replaces it with the grid size from the
	 * serializer's parameters.
	 */
	public static final int DEFAULT_GRID_SIZE = 200;

	public static final String  displayOctreeNodeBoundingBoxListKey = "displayOctreeNodeBoundingBoxList";
	public static final String  displayOctreeNodePointCloudListKey  = "displayOctreeNodePointCloudList";
	public static final int SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF                  = 2;
	public static final int SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF_TEXTURE          = 2;
	public static final int SEARCH_POINTS_NB_DEPTH_LEVELS_FROM_NODE_ADAPTIVE      = 1;

	public static final Locale locale = Locale.US;

	/**
	 * Maps a record to an Integer colour value; this class only stores and returns it, and the
	 * setter synchronizes on the octree instance.
	 */
	private Function<IRvSpatialIndexingRecord, Integer> m_srcDisplayedColorAdjuster;

	public synchronized void setSrcDisplayedColorAdjuster(Function<IRvSpatialIndexingRecord, Integer> func){
		this.m_srcDisplayedColorAdjuster = func;
	}

	public Function<IRvSpatialIndexingRecord, Integer> getSrcDisplayedColorAdjuster() {
		return m_srcDisplayedColorAdjuster;
	}

	/**
	 * Source of getRootDir and acquisitionKey; it may be null, and both accessors return a
	 * fallback (null or "") in that case.
	 */
	private RvOctreeSpatialIndexingHelper m_spatialIndexingHelper;

	public void setSpatialIndexingHelper(RvOctreeSpatialIndexingHelper sih){
		this.m_spatialIndexingHelper = sih;
	}

	public RvOctreeSpatialIndexingHelper getSpatialIndexingHelper() {
		return m_spatialIndexingHelper;
	}


	/**
	 * This is the root of the entire octree
	 */
	@Nullable
	private RvPointCloudOctreeNode			m_root;
	
	public static final int TIME_TO_LIVE_OCL = 10;

	/**
	 * Null until initRoot or setRoot runs; getTotalPoints, calcTotalPoints, the node-list queries
	 * and the root delegations dereference it directly, so they throw NullPointerException before
	 * then.
	 */
	@Override
	public RvPointCloudOctreeNode getRoot(){
		return m_root;
	}

	/**
	 * clear uses this check so that clearing an octree that was never loaded does nothing.
	 */
	public boolean hasRoot(){
		//TODO evaluate if this can be called before the root is set, if not, then enforce the root not-null constraint
		return m_root != null;
	}

	/**
	 * -1 means the depth has not been computed yet; calcDepthMax overwrites it, and getTinySize
	 * checks for -1 to compute it lazily.
	 */
	protected int m_depthMax = -1;
	
	public int getDepthMax() {
		return m_depthMax;
	}
	
	/**
	 * For a depth max of 5 the range is 0..5; called before calcDepthMax it gives 0..-1.
	 */
	public IntRange calcRange(){
		return new IntRange(0, m_depthMax);
	}

	protected int m_gridSize = DEFAULT_GRID_SIZE;
	public int getGridSize() {
		return m_gridSize;
	}

	/**
	 * Placeholder meta built with -1 until initFromLoadInfo installs the serializer's ranged meta.
	 */
	protected RvPointRecordMeta m_rangedMeta = new RvPointRecordMeta(-1);

	/**
	 * Bit flags combined in OctreePointInfo's display settings; 1 | 2 = 3 means both points and
	 * bounding boxes are shown.
	 */
	public static int DISPLAY_POINTS = 1;
	public static int DISPLAY_BOUNDS = 2;
	
	/**
	 * Requires a root; the count comes from the root node's own total of its points plus those of
	 * all its descendants.
	 */
	public long getTotalPoints(){
		return getRoot().getNbEigenAndDescendantPoints();
	}
	
	/**
	 * One format per depth, indexed by depth, copied from the serializer in initFromLoadInfo;
	 * getFormat and getMeta need 0 <= depth < length or they throw ArrayIndexOutOfBoundsException.
	 */
	protected IRvSpatialIndexingFormat[] m_flatRecordFormats;

	//TODO all of this info (and more) is stored in the pod.
	protected SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;

	/**
	 * the depth to which nodes that are stored as concatenated files must be parsed up to
	 * load only the top of the octree
	 */
	private int m_endDepthOfTopConcat  = -1;

	/**
	 * The concatanation node step (reprsentes the capacity of a file)
	 */
	private int m_concatanationStep    = -1;
	
	/**
	 * this value has two meanings
	 * For a full octree project, it represents the type of the concatanated files
	 * For a in-modification project, it represents the concatanation strategy of the points in a single-node file. 
	 */
	private        RvPointCloudPayload.ConcatenationMethodType m_concatenationMethodType = RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT;
	
	public IRvSpatialIndexingFormat getFormat(int iDepth){
		return m_flatRecordFormats[iDepth];
	}
	
	public RvPointRecordMeta getMeta(int iDepth){
		return m_flatRecordFormats[iDepth].getMeta();
	}
	
	public SourceType.SourceTypeImport getSourceType() {
		return m_sourceType;
	}
	
	public RvPointRecordMeta getRangedMeta() {
		return m_rangedMeta;
	}
	
	/**
	 * getFastNodeListIntersectingVolumes uses this value as the maximum of its depth range.
	 */
	public int  getEndDepthOfTopConcat() {
		return m_endDepthOfTopConcat;
	}
	public void setConcatanationStep(int concatanationStep) {
		this.m_concatanationStep = concatanationStep;
	}
	public int  getConcatanationStep() {
		return m_concatanationStep;
	}
	/**
	 * The default SIZE_LIMIT makes readNodeBytes read through the cached RandomAccessFile path for
	 * every file.
	 */
	public void setConcatenationMethodType(RvPointCloudPayload.ConcatenationMethodType concatenationMethodType) {
		this.m_concatenationMethodType = concatenationMethodType;
	}
	public RvPointCloudPayload.ConcatenationMethodType  getConcatenationMethodType() {
		return m_concatenationMethodType;
	}

	/**
	 *  Flatten the meta data using the built-in version info (which we have in the code) 
	 */
	public static <C extends IRvSpatialIndexingFormat> IRvSpatialIndexingFormat[] flattenRecordMeta(RvPointRecordMeta rangedMeta, int maxDepth, Class<C> formatClass) {

		// maxDepth + 1 <= 0 means maxDepth <= -1 (for example the -1 "not computed" value); an
		// empty array is returned, typed OCTREE_V1 whatever formatClass was passed.
		if((maxDepth + 1) <= 0) {
			Rvlog.logger.error(maxDepth + " is an invalid max depth for octree.");
			return new RvSpatialIndexingPointFormats.OCTREE_V1[0];
		}

		// The array's runtime component type is formatClass, so formatClass must be LEGACY,
		// OCTREE_V1 or one of their supertypes; storing an element of another class would raise
		// ArrayStoreException.
		IRvSpatialIndexingFormat[] flatRecordFormats = (IRvSpatialIndexingFormat[]) Array.newInstance(formatClass, maxDepth + 1);
		for (int i = 0; i <= maxDepth; i++) {

			// Each depth gets its own meta derived from the ranged meta; LEGACY formats are built
			// without it.
			RvPointRecordMeta meta = new RvPointRecordMeta(i, rangedMeta);
			if(formatClass == RvSpatialIndexingPointFormats.LEGACY.class){
				flatRecordFormats[i] = new RvSpatialIndexingPointFormats.LEGACY();
			}
			else{
				flatRecordFormats[i] = new RvSpatialIndexingPointFormats.OCTREE_V1(meta);
			}
		}//for each depth level
		// Length is maxDepth + 1; for example, maxDepth 3 gives four formats for depths 0 to 3.
		return flatRecordFormats;
	}
	/**
	 * An arbitrary definition of the depth beyond which the points
	 * are in the same cartesisan cell in this octree.
	 **/
	public int getEmbeddingDepth (double granularityThreshold){

		// Starts at depth 1 and keeps the last depth whose node granularity is not below the
		// threshold, stopping at the first depth that is below it. With granularities 0.4, 0.2,
		// 0.1 at depths 1..3 and a threshold of 0.15, the result is 2. It is 0 when depth 1 is
		// already below the threshold or depthMax <= 0.
		int depthMax = getDepthMax();
		int depthThreshold = 0;

		for (int iDepth = 1; iDepth <= depthMax; iDepth++) {

			double nodeGranularity = getNodeGranularity(iDepth);
			// The negated comparison also treats a NaN granularity as "not below", so the depth is
			// kept and the loop goes on.
			if (!(nodeGranularity < granularityThreshold)) {
				depthThreshold = iDepth;
			} else {
				break;
			}
		}
		return depthThreshold;
	}

	/**
	 * Record-to-record transform kept for display; this class only stores and returns it.
	 */
	private Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> m_currentDisplayPointTransformer;

	public Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> getCurrentDisplayPointTransformer() {
		return m_currentDisplayPointTransformer;
	}

	public void setCurrentDisplayPointTransformer(Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer) {
		m_currentDisplayPointTransformer = transformer;
	}

	/**
	 * Every node is made through createNode with this factory, so subclasses that pass their own
	 * factory control the concrete node type.
	 */
	@NotNull
	private final Function<RvBoundingBox, RvPointCloudOctreeNode> m_nodeFactory;

	/**
	 * Uses the stock node factory; subclasses supply a different one through the protected
	 * constructor.
	 */
	public RvPointCloudOctree(){
		this(RvPointCloudOctreeNode.getFactory());
	}


	protected RvPointCloudOctree(Function<RvBoundingBox, RvPointCloudOctreeNode> nodeFactory){
		this.m_nodeFactory = nodeFactory;
	}

	/**
	 * setRoot throws once a root exists, and clear does not reset m_root, so this can succeed only
	 * once per instance.
	 */
	public void initRoot(@NotNull RvBoundingBox boundingBox){
		setRoot(createNode(boundingBox));
	}
	
	/**
	 * The decimation flag is ignored; this behaves exactly like the no-argument constructor.
	 */
	@Deprecated 
	public RvPointCloudOctree(boolean bDecimation){
		this(RvPointCloudOctreeNode.getFactory());
	}

	/**
	 * Empties the nodes below the root but keeps the root object itself, so initRoot or setRoot
	 * still refuse to run afterwards.
	 */
	public void clear(){
		if (this.hasRoot()){
			this.getRoot().clearNodeAndAllChildren();
		}
	}
	
	@Override
	public RvPointCloudOctreeNode createNode(@NotNull RvBoundingBox boundingBox){
		// After the factory builds the node, the octree is handed to it through
		// propagateTheRootToAllNodes, so a node built directly with the factory would not get this
		// link.
		RvPointCloudOctreeNode node = m_nodeFactory.apply(boundingBox);
		node.propagateTheRootToAllNodes(this);
		return node;
	}

	public void loadOctreePointCloudAccordingToStartDepthOfFileConcatanation(){
		// The depth limit is read from the root node's own getEndDepthOfTopConcat, not from this
		// class's field.
		this.getRoot().loadNodeAndDescendantPointCloudAccordingToDepth(this.getRoot().getEndDepthOfTopConcat());
	}

	public void setNodeSelectionCriteriaCoeff(float value) {
		this.getRoot().setNodeSelectionCriteriaCoeff(value);
	}
	
	/**
	 * This and the following display getters and setters all forward to m_defaultContext, which
	 * owns the shown, colour and editability state.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return defaultContext().isPropertyEditable(prop, context);
	}
	
	
	public boolean setShownIn3D(Boolean b) {
		return defaultContext().setShownIn3D(b);
	}
	
	public Boolean isShownIn3D() {
		return defaultContext().isShownIn3D();
	}
	
	public boolean isShownIn3D(@NotNull RvAppState appstate) {
		return defaultContext().isShownIn3D(appstate);
	}
	
	public boolean setColor(Color mColor, boolean bAddUndoCommand) {
		return defaultContext().setColor(mColor, bAddUndoCommand);
	}

	/**
	 * Iterate over the octree depth first, and invoke the following call back methods : <br>
	 * 
	 * <ul>
	 * <li> scorer : a visibility predicate evaluated for this node; nodes failing it are skipped
	 * <li> cbPartake : a function that either use the node or not, and return whether the walking over this node's sub-tree should continue 
	 * </ul>
	 */
	public ErrorCodes iterateOverNodes(
			IRvNodeScorer scorer, 
			Predicate<RvOctreeNode> cbPartake) {
		try {
			// The scorer gates every node: a node that fails it returns false without calling
			// cbPartake, which stops the walk into that node's subtree.
			Predicate<RvOctreeNode> cbPartakeIfVisible = node ->
				{
				if(!(scorer.test(node))){return false;} 
				return cbPartake.test(node);
			};
			// Only RvOCLException is turned into an error code; any other runtime exception from
			// the walk reaches the caller.
			getRoot().walkDescendants(cbPartakeIfVisible, new IntRange());
		} catch (RvOCLException e) {
			Rvlog.logger.error("error in iterateOverNodes");	
			Rvlog.logger.error(Rvlog.toString(e));	
			return e.getErrorCode();
		}
		return ErrorCodes.SUCCESS;
	}
	
	/**
	 * provide octree nodes which intersect the volumes given, down to the end depth of the top concatenation
	 * (null when no volume list is passed)
	 */
	public OctreeLoadNodeLists getFastNodeListIntersectingVolumes(List<RegionContainer> volumes, float fRatioMax) {
		// Same as getNodeListIntersectingVolumes with the depth range 0..m_endDepthOfTopConcat.
		return getNodeListIntersectingVolumes(volumes, new IntRange(0, m_endDepthOfTopConcat), fRatioMax);
	}
	

	public OctreeLoadNodeLists getNodeListIntersectingVolumes(List<RegionContainer> volumes, IntRange iRange, float fRatioMax) {

		// A null volume list gives null rather than empty lists, so callers must check before
		// using the result.
		if(volumes == null){
			return null;
		}

		
		OctreeLoadNodeLists octreeLoadNodeLists = new OctreeLoadNodeLists(); // creation of loadNodeLists
		// The root call takes the maximum depth before the minimum depth, the reverse of
		// IntRange's min..max order.
		getRoot().updateNodeListIntersectingFast(volumes, octreeLoadNodeLists, fRatioMax, iRange.max(), iRange.min());

		return octreeLoadNodeLists;
	}
	
	/**
	 * Asks each canvas panel to refresh its displayed octree items with the flag false; it returns
	 * true in every case.
	 */
	public boolean updateAllDisplayedNodesBranchGroups(Iterable<RvCanvas3D> canvasses) {
		for(RvCanvas3D canvas : canvasses){
			canvas.panel().updateOctreeItemAndPointCloudDisplayed(false);
		}
		return true;
	}
	
	/**
	 * check the files of a directory for the existence of an octree data
	 * 
	 * @param spatialIndexFolder the folder where octree files should be located (TODO make this a pod instead of a reference to a folder)
	 */
	public static boolean isOctreeFolder(Path spatialIndexFolder) {
		// A null folder is logged with the current stack trace and treated as "no octree".
		if(spatialIndexFolder == null) {
			Rvlog.logger.warn("null path given to isOctreeFolder.");
			Rvlog.logger.warn(Rvlog.toString(new Throwable("See stack :")));
			return false; //This should never be called with null as it can cause issues
		}
		
		// V1 is checked before legacy, and the first main header file found decides the result;
		// formats that have no header name are skipped.
		for(RvSpatialIndexingPointGroupFormat groupFormat : new RvSpatialIndexingPointGroupFormat[]{RvSpatialIndexingPointGroupFormat.OCTREE_V1, RvSpatialIndexingPointGroupFormat.OCTREE_LEGACY})
		{
			String mainHeaderFileName = groupFormat.getMainHeaderFileName();
			if(mainHeaderFileName == null) { continue ; }
			File index =  spatialIndexFolder.resolve(mainHeaderFileName).toFile();
			if (index.exists()){
				return true;
			}
		}
		
		// Any folder without a header is logged as corrupted, including a folder that simply holds
		// no octree.
		Rvlog.logger.error("[SIOC] The project SIOC seems corrupted");
		return false;
	}

	protected static <T extends RvPointCloudOctree> T buildOctreeFromFlatFolders(RvOctreeSerializer<T> serOctree){
		// Only V1 can be built from flat folders; legacy and any other group format give null.
		switch(serOctree.getGroupFormat()) {
		case OCTREE_LEGACY : return null;
		case OCTREE_V1 : return buildOctreeFromFlatFoldersV1(serOctree);
		default : return null;
		}
	}
	
	protected int calcDepthMax()
	{
		// Stores and returns the depth, so it must run after every node, including the small
		// nodes, has been attached.
		m_depthMax = IRvOctree.calcDepthMax(this.getRoot());
		return m_depthMax;
	}

	private static <T extends RvPointCloudOctree> T buildOctreeFromFlatFoldersV1(RvOctreeSerializer<T> serOctree) {
		DataInputStream in = serOctree.m_input;
		T oc = null;
		try {
			// The small-node index must be read first because it sets m_flatNodeExt and
			// m_smallNodesMap, which pointNodesToFiles depends on; an IOException there is logged
			// and null is returned.
			readBlockSmallNodeIndex(in,serOctree);
			oc = pointNodesToFiles(serOctree);

		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return oc;
	}
	
	private static <T extends RvPointCloudOctree> T pointNodesToFiles(RvOctreeSerializer<T> serOctree) {
		Map<String, Point2l> smallNodesMap = serOctree.m_smallNodesMap;

		// A null map means the small-node index was never read.
		if (smallNodesMap == null) {
			return null; // Error
		}

		// Walks the whole top directory, keeps only files with the node extension, and sorts them
		// by name so that every node file comes after the files of its ancestors;
		// try-with-resources closes the walk stream.
		try (Stream<Path> allNodes = Files.walk(serOctree.getPathTopDir())
			.filter(p -> serOctree.m_flatNodeExt.isFileExtension(p))
			.sorted(flatNodePathComparator)){
			List<File> dataFiles = allNodes
				.map(Path::toFile)
				.collect(Collectors.toList());
			// A folder with no node files gives null, even when the small-node index exists.
			if (dataFiles.isEmpty())
			{
				Rvlog.logger.error("error : no node files in the octree at path : " + serOctree.getPathTopDir());
				return null;
			}

			T oc = serOctree.getOctree();
			oc.initFromLoadInfo(serOctree);
			oc.setConcatenationMethodType(serOctree.getConcatType());
			Stack<RvPointCloudOctreeNode> buildingStack = new Stack<>();
			RvPointCloudOctreeNode currentTop = null;
			IRvSpatialIndexingFormat rootFormat = serOctree.getFormat(0);

			// A root stored as a small node is built from the main file at its recorded offset and
			// size. It is removed from the map so flushSmallNodes does not build it again, and it
			// is pushed on the stack so that file nodes can attach below it.
			if (smallNodesMap.containsKey("0")) {
				Point2l posAndSize = smallNodesMap.remove("0");
				oc.initRoot( serOctree.m_BB);
				currentTop = oc.getRoot();
				currentTop.set(serOctree.getMainFile().toPath(), posAndSize.x, posAndSize.y,
						null, (byte) 0, rootFormat, true);

				buildingStack.add(currentTop);
			}

			for(File dataFile : dataFiles) 
			{
				// The file's base name is the full node id; for example, 0135.oc gives "0135".
				String fullId = FilenameUtils.getBaseName(dataFile.getName());
				createOneNode(fullId,dataFile,serOctree,oc,rootFormat,buildingStack);
			}

			// We've reached the leaves, we still have some tiny nodes to consume...
			flushSmallNodes(serOctree,oc);

			// Depth and point totals are computed only after the small nodes are flushed, so both
			// include them.
			int depthMax = oc.calcDepthMax();
			oc.calcTotalPoints();

			// The serializer's depth limit and ranged meta are reset to the real depth found,
			// using the class of the depth-0 format.
			serOctree.m_iLimitDepth = depthMax;
			serOctree.setRangedMeta(serOctree.getRangedMeta(), depthMax, serOctree.getFormat(0).getClass());
			return oc;
		}catch (Exception e) {
			Rvlog.logger.error("buildOctreeFromFlatFolders exception:");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	/**
	*Calculate the number of points
	*/
	public long calcTotalPoints()
	{
		// Requires a root; the total is computed by the root node over the tree.
		RvPointCloudOctreeNode       root   = getRoot();
		return root.calcTotalPoints();
	}

	private static <T extends RvPointCloudOctree> void flushSmallNodes(RvOctreeSerializer<T> serOctree, T oc)
	{
		// Entries are sorted by id string so that a parent id such as "01" comes before its
		// children such as "013"; this lets getNodeById find parents built earlier in the same
		// pass.
		Stream<Map.Entry<String, Point2l>> allNodes = serOctree.m_smallNodesMap.entrySet().stream().sorted(Map.Entry.<String,Point2l>comparingByKey(String::compareTo));
		allNodes.forEach(entry->{
			String nodeID = entry.getKey();
			Point2l posAndSize = entry.getValue();
			// The parent must already exist, either from a file or from an earlier entry; if it
			// does not, the call on parent throws NullPointerException.
			RvOctreeNode parent = oc.getNodeById(calcParentID(nodeID));
			byte localId = calcLocalID(nodeID);
			// The child's box is the slot of the parent's box picked by the last digit of the id.
			RvPointCloudOctreeNode node = oc.createNode(parent.getBoundingBoxOctreeOfChild(localId));
			// Small nodes read their bytes from the main file at the indexed offset and size, and
			// are flagged true like the other small nodes.
			node.set(serOctree.getMainFile().toPath(), posAndSize.x, posAndSize.y,
					parent, localId, serOctree.getFormat(0), true);
		});
	}

	private static String calcParentID(String nodeID)
	{
		// Ids have one digit per level, so dropping the last character gives the parent: "0132"
		// gives "013", and "0" gives "".
		return nodeID.substring(0, nodeID.length() - 1);
	}

	private static int readBlockSmallNodeIndex(DataInputStream in,RvOctreeSerializer<?> serOctree) throws IOException
	{
		int iIndex=0;
		Map<String,Point2l> smallNodesMap = new HashMap<>();

		// The block layout is a UTF-16 extension string, an int count, and then for each small
		// node a long global id, an int offset and an int size.
		String sExt = RvRangedPointRecordAttribute.readStringUTF16(in);

		serOctree.m_numSmallNodes = in.readInt();


		for(int i=0;i<serOctree.m_numSmallNodes;i++) {
			long globalID = in.readLong();
			long pos = in.readInt(); // read as long actually, to make the calculations easier (could changes later)
			long byteSize = in.readInt();
			// Stored offsets are relative, and adding the node byte position gives the absolute
			// position in the main file.
			pos += serOctree.m_iNodeBytePosition;

			// The long id is converted to the string form used by the file names and by the
			// lookups in createOneNode.
			smallNodesMap.put(RvPointCloudOctreeNode.getNodeGlobalIdFromLong(globalID), new Point2l(pos, byteSize));
		}
		serOctree.m_flatNodeExt = new IRvFileExt.RvFileExt(sExt);

		// The file position moves forward by the block size; for the extension "oc" and 3 small
		// nodes that is 2*2 + 1 + 4 + 3*(8+4+4) = 57 bytes.
		serOctree.m_iFilePosition += sExt.length() * 2 + 1 + Integer.BYTES + serOctree.m_numSmallNodes * (Long.BYTES + 2 * Integer.BYTES);
		serOctree.m_smallNodesMap = smallNodesMap;
		// The returned index is always 0.
		return iIndex;
	}
	
	private static <T extends RvPointCloudOctree> RvPointCloudOctreeNode createOneNode(String fullId,
			File dataFile,
			RvOctreeSerializer<T> serOctree,
			T oc,
			IRvSpatialIndexingFormat rootFormat,
			Stack<RvPointCloudOctreeNode> buildingStack) throws Exception
	{

		Byte localId = calcLocalID(fullId);
		RvBoundingBox bb = serOctree.m_BB;
		Map<String,Point2l> smallNodesMap = serOctree.m_smallNodesMap;
		Path smallNodesFilePath = serOctree.m_fileCur.toPath();
		RvPointCloudOctreeNode octreeNode = null;
		RvPointCloudOctreeNode currentTop = null;
		// The stack holds the path from the root to the last node built; because files arrive
		// sorted, entries are popped until the top is an ancestor of this id. If the stack runs
		// empty, peek throws EmptyStackException.
		if (!buildingStack.isEmpty())
		{

			currentTop = buildingStack.peek();
			while (!(RvOctreeNode.isAncestor(currentTop, fullId))) {
				buildingStack.pop();
				currentTop = buildingStack.peek();
			}

			// If necessary, add the missing links
			if (!RvOctreeNode.isParent(currentTop,fullId)) {

				String topId = currentTop.getNodeStringGlobalId();
				// With top "01" and file "0135", difference is "35"; dropping its last digit
				// leaves "3", so node "013" is built from the small nodes and then "0135" is built
				// under it. An empty difference means two files share an id.
				String difference = fullId.replaceFirst(topId, "");
				if (difference.isEmpty())	throw new Exception("Error: two files of the same name exist! Did you clear the folder before creating a new octree?");

				// Splitting on the empty string gives one string per character, that is one local
				// id per level.
				String[] ss = calcParentID(difference).split("");
				for (String lId : ss) {
					topId = topId.concat(lId);
					byte ilId = Byte.parseByte(lId);

					// Removing the entry ensures that flushSmallNodes will not build this link a
					// second time.
					Point2l posAndSize = smallNodesMap.remove(topId);

					if (posAndSize == null) {
						Rvlog.logger.error("and we couldn't find the missing links in smallNodes: " + String.join(", ", difference));
						throw new Exception("nodes are not parent : " + topId + ", " + fullId);
					}
					octreeNode = oc.createNode(currentTop.getBoundingBoxOctreeOfChild(ilId));
					octreeNode.set(smallNodesFilePath, posAndSize.x, posAndSize.y,
							currentTop, ilId, rootFormat, true);
					// Each link is pushed and becomes the parent of the next level.
					currentTop = buildingStack.push(octreeNode);
				}
			}

			octreeNode = oc.createNode(currentTop.getBoundingBoxOctreeOfChild(localId));
		}
		else if ("0".equals(fullId)) {
			Rvlog.logger.debug("Created root node from flat list.");
			oc.initRoot( bb);
			octreeNode = oc.getRoot();
		} else {
			throw new Exception("Error: no '0.oc' file found!");
		}
		// A file node covers the whole file, from offset 0 to the file length, and is flagged
		// false, unlike nodes taken from the main file. The root gets a null parent here.
		octreeNode.set(dataFile.toPath(), 0, dataFile.length(), currentTop, localId, rootFormat, false);
		// Pushed so that the following sorted files can find it as their ancestor.
		return buildingStack.push(octreeNode);
	}


	private static byte calcLocalID(String fullId)
	{
		// The last character is the local id; "0135" gives 5, and a non-digit throws
		// NumberFormatException.
		return Byte.parseByte((fullId.substring(fullId.length() - 1)));
	}

	/**
	 * Copy the point cloud meta data and the preferred octree properties from the serializer's properties
	 */
	public <T extends RvPointCloudOctree> void initFromLoadInfo(RvOctreeSerializer<T> serOctree)
	{
		// Both load paths call this before building nodes, so that formats, meta, grid size and
		// concatenation type are ready when the nodes are set up.
		m_rangedMeta = serOctree.getRangedMeta();
		m_flatRecordFormats = serOctree.getFormatsFlat();
		this.setConcatenationMethodType(serOctree.getConcatType());
		m_gridSize = serOctree.m_params.gridSize;
		this.m_metadata = serOctree.m_metadataSet;
		m_groupFormat = serOctree.getGroupFormat();
		m_sourceType = serOctree.m_params.m_sourceType;
	}

	protected static <T extends RvPointCloudOctree> T loadOctreeFromSimpleConcat(RvOctreeSerializer<T> serOctree) {
		// Only OCTREE_V1 is loaded; any other format is logged and gives null.
		switch(serOctree.getGroupFormat()) { //realistically, only this version is operational
		case OCTREE_V1 : return loadOctreeFromFiles(serOctree);
		default : Rvlog.logger.error("error : Unknown group format for building octree: " + serOctree.getGroupFormat());
		return null;
		
		}
	}
	
	public static <T extends RvPointCloudOctree> T loadOctreeFromFiles(RvOctreeSerializer<T> serOctree) {

		T oc = serOctree.getOctree();
		oc.initFromLoadInfo(serOctree);
		// The root box comes from the serializer, and the root must exist before readNodeIndexV1
		// fills nodes under it.
		oc.initRoot(serOctree.m_BB);

		RvPointCloudOctreeNode rootNode = oc.getRoot();
		rootNode.setNodeLocalId((byte)0); // the root uses 0 as its local id

		try {

			// A false result is only logged, so a partly filled octree can still be returned.
			if (!serOctree.readNodeIndexV1(oc, rootNode)) {
				Rvlog.logger.error("Walking the nodes did not complete properly! Octree may be incomplete with some nodes unfilled.");
			}
			serOctree.closeCurrentFile();

		} catch (ArrayIndexOutOfBoundsException | NumberFormatException | IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}

		// Recomputed after the index walk so that getDepthMax and the point totals match the
		// loaded nodes.
		oc.calcDepthMax();
		oc.calcTotalPoints();
	    return oc;
	}


	private static Map<String, Point2l> readNodeMap(File file) {
		try (FileReader fileReader = new FileReader(file)) {

			BufferedReader reader = new BufferedReader(fileReader);

			// Each line is "id offset size" separated by single spaces; "013 1024 256" maps "013"
			// to (1024, 256).
			Function<String[], String> keyMapper = s -> s[0];
			Function<String[], Point2l> valueMapper = s -> new Point2l(Long.parseLong(s[1]), Long.parseLong(s[2]));
			// Duplicate ids make Collectors.toMap throw IllegalStateException, which is not among
			// the caught types and reaches the caller.
			Map<String, Point2l> nodeMap = reader.lines()
												 .map(s -> s.split(" "))
												 .collect(Collectors.toMap(keyMapper, valueMapper));

			return nodeMap;
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException | IOException e) {
			Rvlog.logger.error("error reading smallNodes for the octree at path : " +  file.getAbsolutePath() + " :");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	// Stuff for reading nodes faster
	private final Map<Path, RandomAccessFile> m_fileRAFMap = Collections.synchronizedMap(new HashMap<>());

	// orders node files by name, so that a node comes before the nodes whose id extends its own
	static final Comparator<? super Path> flatNodePathComparator = (a, b) -> {
		String nameA = a.toFile().getName();
		String nameB = b.toFile().getName();
		// The extension is compared too, and '.' sorts below the digits, so "01.oc" comes before
		// "010.oc", which comes before "02.oc".
		return nameA.compareTo(nameB);
	};

	static final Comparator<? super Path> lblNodePathComparator = (a, b) -> {
		// "points." is a regular expression here; once it and ".index.txt" are stripped, the
		// numbers are compared as integers, so "points.9.index.txt" comes before
		// "points.10.index.txt". A non-numeric remainder throws NumberFormatException.
		String numA = a.toFile().getName().replaceFirst("points.", "").replace(".index.txt", "");
		String numB = b.toFile().getName().replaceFirst("points.", "").replace(".index.txt", "");
		return Integer.compare(Integer.parseInt(numA), Integer.parseInt(numB));
	};

	/**
	 * Opens lazily and caches the file; if opening fails, FileNotFoundException propagates and
	 * nothing is cached.
	 */
	private RandomAccessFile getRAF(Path path) throws FileNotFoundException {
		synchronized(m_fileRAFMap){
			RandomAccessFile raf = m_fileRAFMap.get(path);
			if (raf == null) {
				raf = new RandomAccessFile(path.toFile(), "r");
				m_fileRAFMap.put(path, raf);
			}
			return raf;
		}
	}

	/**
	 * Closes a random access file (due to an error typically)
	 * @param path
	 * @return true if the RAF was properly closed, false if it was not opened or could not be closed
	 */
	public boolean closeRAF(Path path){
		synchronized(m_fileRAFMap){
			RandomAccessFile raf = m_fileRAFMap.get(path);
			if(raf == null){
				return false; //error : file was to be closed but does not exist
			}
			try {
				// The entry is removed before closing, so even a close that fails leaves no stale
				// handle in the cache.
				m_fileRAFMap.remove(path);
				raf.close();
				return true;
			} catch (IOException e) {
				Rvlog.logger.error(path + ": " + Rvlog.toString(e));
				return false;
			}
		}
	}
	
	public boolean readBytesWithRAF(Path path, byte[] bytes, long iPos) {

		int attempts = 0;
		
		// At most two attempts are made. If the first read fails, the cached file is closed, so
		// the second attempt reopens it. If that fails too, attempts reaches 2 and the method
		// returns false.
		while(attempts <= 1)
		{
			try {
					RandomAccessFile raf = getRAF(path);
					// Locking the file makes each seek and readFully pair atomic when threads
					// share a handle; readFully throws EOFException if fewer bytes remain, and
					// that counts as a failed attempt.
					synchronized(raf){
						raf.seek(iPos);
						raf.readFully(bytes);
					}
					return true;
				}catch(Exception e){
					// If there was no cached file to close, for example because opening itself
					// failed, retrying cannot help, so the loop stops at once.
					if (!closeRAF(path)) // close the faulty buffer, it will be instantiated again on the next attempt.
					{
						Rvlog.logger.error(path + ": " + Rvlog.toString(e)); // This is a new exception, it should not occur, so we may need to figure out what happened here.
						break;
					}
				}
			attempts += 1;
		}
		Rvlog.logger.error("Unable to open octree file: "+path);
		return false;
	}

	public void releaseAllRAFS() {
		synchronized(m_fileRAFMap){
			// Each close failure is logged and the loop moves on, so every handle gets a close
			// attempt before the map is cleared.
			m_fileRAFMap.forEach((path, raf) -> {
				try {
					raf.close();
				} catch (IOException e) {
					Rvlog.logger.error("error in releaseAllRAFS");	
					Rvlog.logger.error(Rvlog.toString(e));		
				}
			});
			m_fileRAFMap.clear();
		}
	}
	
	public byte[] readNodeBytes(Path path, int lenBytes, long iPos) {
		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(path.toFile());
		boolean bShouldRAF = RvOctreeSerializer.EXT_MSO.equals(ext);
		boolean bAlreadyRAF = m_fileRAFMap.containsKey(path);
		byte[] nodeBytes = null;
		// The cached RandomAccessFile path is taken when the file is already cached, has the
		// EXT_MSO extension, or the concatenation type is SIZE_LIMIT; only then can a null result
		// mean the read failed.
		if (bAlreadyRAF || bShouldRAF || this.getConcatenationMethodType() == RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT){
			nodeBytes = new byte[lenBytes];
			boolean read = readBytesWithRAF(path, nodeBytes, iPos);
			if(!read){
				return null;
			}
			
		}
		else{
			String filePath = path.toString();
			// Otherwise the range is read through RvIOHelper, bypassing the cache.
			nodeBytes = RvIOHelper.binaryFile2byteBuffer(filePath,iPos,lenBytes,false);
		}
		return nodeBytes;
	}

	@Override
	public Object getValue(IProperty prop) {
		// Octree properties are tried first, then the base TYPE_MS, the node PATH_TYPE, and the
		// element DRAWN_IN_3D and COLOR; any other property gives null. This is the same set that
		// getAllPropertiesStream lists.
		RvOctreeContext.PointCloudOctreeProperty propOctree = prop.as(RvOctreeContext.PointCloudOctreeProperty.class);
		if (propOctree == null) {
			RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
			if (propBase != null) {
				if (prop == RvDEBase.BaseProperty.TYPE_MS) {
					return RvTranslation.getString("RvPointCloudOctree.type"); //point_cloud
				} else {
					return null;
				}
			} else {
				RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
				if (propNode != null) {
					switch (propNode)
					{
						case PATH_TYPE :
							return Paths.get("POINT_CLOUD");
						default :
							break; 
					}
					return null;
				} else {
					RvDEElement.ElementProperty propEl = prop.as(RvDEElement.ElementProperty.class);
					if (propEl != null) {
						switch (propEl)
						{
							case DRAWN_IN_3D :
								return isShownIn3D();
							case COLOR :
								return defaultContext().getColor();
							default :
								break; 
						}
					}					
					return null;
				}
			}
		}
		switch (propOctree) {
			case NAME :
				return userName();
			case ACQUISITION_KEY : 
				return acquisitionKey();
			case ROOT_DIR :
				return getRootDir();
			case NB_POINTS :
				// Needs a root, like getTotalPoints.
				return this.getTotalPoints();
			case COLORIZED :
				return defaultContext().isColorized();
		    default :
		    	Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
		    	return null;
		}
	}
	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bAddUndoCommand) {
		// Every property write, including the base, node and element ones, goes through the
		// default context.
		return defaultContext().setValue(prop, newValue, bAddUndoCommand);
	}

	/**
	 * Observers are notified only when updated() is called; the setters change the values
	 * silently.
	 */
	public static class OctreePointInfo extends Observable {
		/**
		 * Default cap on displayed points, five million, which callers can change through
		 * setMaxDisplayPoints.
		 */
		private static final long MAX_DISPLAY_POINTS = 5000000l;

		public OctreePointInfo(Observer pcInfoObserver) {
			if (pcInfoObserver != null) {
				addObserver(pcInfoObserver);
			}
		}

		/**
		 * A bitmask of DISPLAY_POINTS and DISPLAY_BOUNDS, starting with points only.
		 */
		private int m_displaySettings = DISPLAY_POINTS;
		private int m_nbBoundingBoxPoints = 0;

		public void setDisplaySettings(int val) {
			m_displaySettings = val;
		}

		public int getDisplaySettings() {
			return m_displaySettings;
		}

		public int getNbBoundingBoxPoints() {
			return m_nbBoundingBoxPoints;
		}

		private long m_nbDisplayPoints = 0;

		public long getNbDisplayPoints() {
			return m_nbDisplayPoints;
		}

		public void setNbDisplayPoints(long val) {
			m_nbDisplayPoints = val;
		}

		private int m_nbDisplayNodes = 0;

		public int getNbDisplayNodes() {
			return m_nbDisplayNodes;
		}

		private long m_timeSpentInwrites = 0;

		public long getTimeSpentInWrites() {
			return m_timeSpentInwrites;
		}

		private long m_bytesWritten = 0;

		public long getbytesWritten() {
			return m_bytesWritten;
		}

		private long m_maxDisplayPoints = MAX_DISPLAY_POINTS;

		public long getMaxDisplayPoints() {
			return m_maxDisplayPoints;
		}

		public void setMaxDisplayPoints(long val) {
			m_maxDisplayPoints = val;
		}

		public void updated() {
			setChanged();
			notifyObservers();
		}

		/**
		 * Adds to the running totals of write time and bytes; nothing resets them.
		 */
		public void logWrites(long time, long bytes) {
			m_timeSpentInwrites += time;
			m_bytesWritten += bytes;
		}

		private double       m_pointSizeRatio;
		public void          setPointSizeRatio(double pointSizeRatio){m_pointSizeRatio = pointSizeRatio;}
		public double        getPointSizeRatio(){return m_pointSizeRatio;}

		public boolean isDisplayBB() {
			if ((getDisplaySettings() & DISPLAY_BOUNDS) != 0) {
				return true;
			} else {
				return false;
			}

		}
		public boolean isDisplayPoints() {
			if ((getDisplaySettings() & DISPLAY_POINTS) != 0) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Sets or clears one bit and leaves the other; with settings 3, setDisplayBB(false) gives
		 * 3 & ~2 = 1.
		 */
		public void setDisplayBB(boolean value) {
			if (value) {
				m_displaySettings |= DISPLAY_BOUNDS;
			} else {
				m_displaySettings &= ~DISPLAY_BOUNDS;
			}
		}
		public void setDisplayPoints(boolean value) {
			if (value) {
				m_displaySettings |= DISPLAY_POINTS;
			} else {
				m_displaySettings &= ~DISPLAY_POINTS;
			}
		}

	}

	@Deprecated
	public static class OctreeLoadNodeLists
	{
		/**
		 * TreeSet without a comparator requires the nodes to be Comparable; the sets are filled by
		 * the root's updateNodeListIntersectingFast.
		 */
		private Set<RvPointCloudOctreeNode>  m_nodeListIncluded    = new TreeSet<>();
		private Set<RvPointCloudOctreeNode>  m_nodeListExcluded    = new TreeSet<>();

		public Set<RvPointCloudOctreeNode> getNodesTouching() {
			return m_nodeListIncluded;
		}

		public Set<RvPointCloudOctreeNode> getFullyExcludedNodes()
		{
			return m_nodeListExcluded;
		}
	}
	
	/**
	 * Created together with the octree and bound to it; it is final, so defaultContext never
	 * returns null.
	 */
	private final @NotNull RvOctreeContext m_defaultContext = new RvOctreeContext(this, "default");
	
	public @NotNull RvOctreeContext defaultContext() {
		return m_defaultContext;
	}
	
	/**
	 * Always gives an RvPointCloudIndexingOctree, whatever the source subclass. Nodes are cloned
	 * by cloneTree with cbCloner, then the source type and grid size are copied. A depth or
	 * node-count mismatch is only logged, and the clone is still returned.
	 */
	public static RvPointCloudIndexingOctree cloneOctree(RvPointCloudOctree octSource, UnaryOperator<RvOctreeNode> cbCloner) {
		RvPointCloudIndexingOctree octDest;
		octDest = new RvPointCloudIndexingOctree();
		RvOctreeNode.WalkingMethod.cloneTree(octDest, octSource, cbCloner);
		octDest.m_sourceType = octSource.getSourceType(); // TODO -> MESH_FILE
		octDest.m_gridSize = octSource.getGridSize();
		long numNodes = octDest.calcNumNodes();
		octDest.calcDepthMax();
		if (octDest.getDepthMax() != octSource.getDepthMax() || numNodes != octSource.calcNumNodes()) {
			Rvlog.logger.error("Mismatch in octree structure!");
		}
		return octDest;
	}

	/**
	 * Null when no spatial indexing helper has been set.
	 */
	public Path getRootDir() {
		return (this.m_spatialIndexingHelper != null ? this.m_spatialIndexingHelper.getRootDir() : null);
	}
	
	@Override
	public void cleanBufferedData() {
		// This method, isVisitingModeAvailable, getSpatialIndexingRecords and getPickedPoint
		// always throw on this class.
		throw new UnsupportedOperationException();	
	}

	@Override
	public String acquisitionKey() {
		// Gives "" when either the helper or its key is null.
		return this.m_spatialIndexingHelper != null && this.m_spatialIndexingHelper.acquisitionKey() != null ? this.m_spatialIndexingHelper.acquisitionKey() : "";
	}

	@Override
	public boolean isVisitingModeAvailable() {
		throw new RvUtilExceptions.NotImplementedException();
	}

	@Override
	public RvPointCloudOctree getOctree() {
		return this;
	}

	@Override
	public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(@NotNull RvPointSearchParameters params) { 
		throw new UnsupportedOperationException();
	}

	@Override
	public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eyeInDataSystem, Vectors.Vector3d directionInDataSystem, double rayPortionStart, double rayPortionEnd, float neighborhoodRadiusAt1meterRange, int debugNeighborhood, RvLocator locator, boolean bPickOnDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask,Predicate<IRvSpatialIndexingRecord> layerPredicate)
	{
		throw new UnsupportedOperationException();
	}

	//Project represents the POD in which the octree is saved, to keep track of modifications etc. 
	protected RvProject   m_project;

	@Override
	public void setProject(@Nullable RvProject project) {
		m_project = project;
	}

	@Override
	@Nullable
	public RvProject getProject() {
		return m_project;
	}

	@Override
	public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
		// A root is accepted only when none is set yet and the node is an RvPointCloudOctreeNode;
		// otherwise, for example for a plain RvOctreeNode on an empty octree, it throws.
		if(this.getRoot() == null && nodeRoot instanceof RvPointCloudOctreeNode)
			m_root = (RvPointCloudOctreeNode) nodeRoot;
		else
			throw new UnsupportedOperationException("Cannot overwrite an existing root node!");
		// The root is detached from any parent and given local id 0 before its id is recomputed
		// from that state.
		getRoot().setParent(null);
		getRoot().setNodeLocalId((byte) 0);
		getRoot().computeNodeID();
		return m_root;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// These four extra properties are exactly the non-octree ones that getValue answers.
		List<IProperty> extras = Arrays.asList(
				RvDEBase.BaseProperty.TYPE_MS,
				RvDENode.NodeProperty.PATH_TYPE,
				RvDEElement.ElementProperty.COLOR, //TODO? Maybe find a better way?
				RvDEElement.ElementProperty.DRAWN_IN_3D
				);
		return Stream.concat(
				Stream.of(RvOctreeContext.PointCloudOctreeProperty.values()),
				extras.stream()
				);
	}
	@Override
	public String contextDependentType() {
		return "PointCloudOctree";
	}
	
	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		final List<IRvMenuItem> vEntries = new ArrayList<>();
		RvAppState appState = RvAppState.getCurrent();
		// Without an app state or the POINT_CLOUD feature, and also when the project manager
		// reports visiting mode unavailable, the list stays empty.
		if (appState != null && Feature.POINT_CLOUD.isAvailable()) {
			if (!RvProjectManager.getCurrent().isVisitingModeAvailable()) {
				return vEntries;
			}
			
			boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
			if(isPocAvailable) {
				RvOctreeContext.addEntriesMainOctreeView360(vEntries, getProject());
				RvOctreeContext.addEntriesMainOctreeView2D(vEntries, getProject());
			}
			// The 3D view entry is always added; addEntryReload decides for itself whether a
			// reload entry is added.
			RvOctreeContext.addEntriesMainOctreeView3D(vEntries, getProject());
			addEntryReload(vEntries, getProject());
			
			// Detection entries need the POC or debug feature, a project, and a main campaign
			// octree.
			if(isPocAvailable && getProject() != null && getProject().getMainCampaignOctree() != null){
				int halfIntegralRange = 1;
				double searchHalfThickness = 0.08;
				double levelSurfaceThreshold = 100; /* m2 */
				double normemodifiableSurfaceThreshold = 2; /* m2 */
				
				// The sweep step equals the voxel size, one tenth of the search slab size; for
				// example, a slab of 0.5 gives 0.05.
				double voxelApproxSize = RvAlgoSettings.searchSlabSize/10.0;
				double step = voxelApproxSize;

				String str = "FLOORS AND CEILINGS";
				// The task runs later, when the item is chosen, using the captured app frame and
				// the component that raised the menu event.
				Runnable r = () -> launchLevelDetectionGlobalTask(halfIntegralRange, searchHalfThickness, levelSurfaceThreshold, normemodifiableSurfaceThreshold, appState.getApplicationFrame(), e.component(), step, voxelApproxSize, str);
				RvMenuItem menuItem = new RvMenuItem(new RvTranslation("DETECT " + str), false, "icons/toolbar/refresh_pointcloud.png", r);


				vEntries.add(menuItem);
				double wallThresholdU = 20.0;
				RvCartesianSystem.AxisIndex axisIndU = RvCartesianSystem.AxisIndex.U;
				String axisRealStrU = "";

				// axis label shown to the user
				switch(axisIndU) {
				case U : axisRealStrU = "x";
					break;
				case W :axisRealStrU = "y";
					break;
				default: axisRealStrU = "z";
				}
				String wallStrU = "WALLS ALONG " + axisRealStrU;
				Runnable wallRunU = () -> launchPlaneDetectionGlobalTask(halfIntegralRange, searchHalfThickness, wallThresholdU, normemodifiableSurfaceThreshold, appState.getApplicationFrame(), e.component(), axisIndU, step, voxelApproxSize, wallStrU);
				RvMenuItem wallMenuItemU = new RvMenuItem(new RvTranslation("DETECT " + wallStrU), false, "icons/toolbar/refresh_pointcloud.png", wallRunU);
				vEntries.add(wallMenuItemU);

				double wallThresholdW = 20.0;
				RvCartesianSystem.AxisIndex axisIndW = RvCartesianSystem.AxisIndex.W;
				String axisRealStrW = "";

				switch(axisIndW) {
				case U : axisRealStrW = "x";
					break;
				case W :axisRealStrW = "y";
					break;
				default: axisRealStrW = "z";
				}
				String wallStrW = "WALLS ALONG " + axisRealStrW;
				Runnable wallRunW = () -> launchPlaneDetectionGlobalTask(halfIntegralRange, searchHalfThickness, wallThresholdW, normemodifiableSurfaceThreshold, appState.getApplicationFrame(), e.component(), axisIndW, step, voxelApproxSize, wallStrW);
				RvMenuItem wallMenuItemW = new RvMenuItem(new RvTranslation("DETECT " + wallStrW), false, "icons/toolbar/refresh_pointcloud.png", wallRunW);
				vEntries.add(wallMenuItemW);

				double wallThresholdV = 20.0;
				RvCartesianSystem.AxisIndex axisIndV = RvCartesianSystem.AxisIndex.V;
				String axisRealStrV = "";

				switch(axisIndV) {
				case U : axisRealStrV = "x";
					break;
				case W :axisRealStrV = "y";
					break;
				default: axisRealStrV = "z";
				}
				String wallStrV = "WALLS ALONG " + axisRealStrV;
				Runnable wallRunV = () -> launchPlaneDetectionGlobalTask(halfIntegralRange, searchHalfThickness, wallThresholdV, normemodifiableSurfaceThreshold, appState.getApplicationFrame(), e.component(), axisIndV, step, voxelApproxSize, wallStrV);
				RvMenuItem wallMenuItemV = new RvMenuItem(new RvTranslation("DETECT " + wallStrV), false, "icons/toolbar/refresh_pointcloud.png", wallRunV);
				vEntries.add(wallMenuItemV);

				String carottageStr = "CAROTTAGE";
				// Runs carottage detection on this octree's project.
				Runnable carottageRun = () -> RvSegmentationItemHelper.POC_Carottage(getProject());
				RvMenuItem carottageMenuItem = new RvMenuItem(new RvTranslation("DETECT " + carottageStr), false, "icons/toolbar/refresh_pointcloud.png", carottageRun);
				vEntries.add(carottageMenuItem);
			}

			String itemText = "POC - REMOVE EXCLUSION VOLUMES";
			Runnable r = () -> {
				// Creates a progress notification at 0 and then sets the default context's
				// clipping volumes to an empty list.
				RvNotificationsManager notifManager = appState.getNotificationManager();
				IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
				notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
				List<RegionContainer> refExclusionVolumes = new ArrayList<>();

				if (defaultContext() != null) {
					RvOctreeContext oc = defaultContext();
					oc.setVolumesClipping(refExclusionVolumes);
				}
			};
			
			RvMenuItem menuitem = new RvMenuItem(new RvTranslation(itemText), false, "icons/toolbar/refresh_pointcloud.png", r);
			vEntries.add(menuitem);
			
			return vEntries;
		}
		else {
			return vEntries;
		}	
	}
	
	/**
	 * Asks the user for the detection parameters, then searches for the planes of a site structure
	 * along the given axis in the point cloud.
	 */
	private boolean launchPlaneDetectionGlobalTask(int halfIntegralRangeDefault, double searchHalfThicknessDefault, double levelSurfaceThresholdDefault, double normeModifiableSurfaceDefault, JFrame parent, Component srcComp, RvCartesianSystem.AxisIndex axisInd, double step, double voxelApproxSize, String prefix) {
		// Null parameters mean the dialog was cancelled or its values were rejected, and nothing
		// runs.
		Map<String, Double> mapParams = getCustomParameters(halfIntegralRangeDefault, searchHalfThicknessDefault, levelSurfaceThresholdDefault, normeModifiableSurfaceDefault, parent, srcComp);
		if(mapParams == null){
			return false;
		}
		// The range is truncated to an int, so 2.7 becomes 2.
		int halfIntegralRangeRetained = mapParams.get("halfIntegralRange").intValue();
		double searchHalfThicknessRetained = mapParams.get("searchHalfThickness").doubleValue();
		double levelSurfaceThresholdRetained = mapParams.get("levelSurface").doubleValue();
		double normeModifiableSurfaceThresholdRetained = mapParams.get("tinySurface").doubleValue();

		// With 20.0 and 2.0 the task name is "WALLS ALONG x - L 20m2 - s 2.0m2"; the level surface
		// is truncated and the small surface is not.
		String suffix = " - L " + ((int)levelSurfaceThresholdRetained) + "m2"
				+ " - s " + normeModifiableSurfaceThresholdRetained + "m2";
		boolean bCreateTextures = true;
		boolean bOk = RvSegmentationItemHelper.doPlaneDetectionAlongAxis(getProject(),false, prefix+suffix, axisInd, step, voxelApproxSize, levelSurfaceThresholdRetained, normeModifiableSurfaceThresholdRetained, halfIntegralRangeRetained, searchHalfThicknessRetained, bCreateTextures);
		return bOk;
	}

	/**
	 * Asks the user for the detection parameters, then searches for the levels (floors and ceilings)
	 * of a site structure in the point cloud.
	 */
	private boolean launchLevelDetectionGlobalTask(int halfIntegralRangeDefault, double searchHalfThicknessDefault, double levelSurfaceThresholdDefault, double normeModifiableSurfaceDefault, JFrame parent, Component srcComp, double step, double voxelApproxSize, String prefix) {
		// Same flow as the plane task, without an axis; with the defaults the name is "FLOORS AND
		// CEILINGS - L 100m2 - s 2.0m2".
		Map<String, Double> mapParams = getCustomParameters(halfIntegralRangeDefault, searchHalfThicknessDefault, levelSurfaceThresholdDefault, normeModifiableSurfaceDefault, parent, srcComp);
		if(mapParams == null){
			return false;
		}
		int halfIntegralRangeRetained = mapParams.get("halfIntegralRange").intValue();
		double searchHalfThicknessRetained = mapParams.get("searchHalfThickness").doubleValue();
		double levelSurfaceThresholdRetained = mapParams.get("levelSurface").doubleValue();
		double normeModifiableSurfaceThresholdRetained = mapParams.get("tinySurface").doubleValue();

		String suffix = " - L " + ((int)levelSurfaceThresholdRetained) + "m2"
				+ " - s " + normeModifiableSurfaceThresholdRetained + "m2";
		boolean bCreateTextures = true;
		boolean bOk = RvSegmentationItemHelper.doLevelDetectionFromSiteStructure(getProject(),false, prefix+suffix, step, voxelApproxSize, levelSurfaceThresholdRetained, normeModifiableSurfaceThresholdRetained, halfIntegralRangeRetained, searchHalfThicknessRetained, bCreateTextures);
		return bOk;
	}

	private static Map<String, Double> getCustomParameters(int halfIntegralRangeDefault,
			double searchHalfThicknessDefault, double levelSurfaceThresholdDefault, double normeModifiableSurfaceDefault,
			JFrame parent, Component srcComp) {
		RvTranslation title = new RvTranslation("Parameters");
		List<RvMultiDoubleDialog.DialogFieldElement> fieldElements = new ArrayList<>();
		// Fields are added in this order, and the values are read back by the same indices 0 to 3
		// under the keys the launch methods look up.
		fieldElements.add(new RvMultiDoubleDialog.DialogFieldElement("halfIntegralRange", TypeField.INTEGER, Unitless.INTEGER, halfIntegralRangeDefault, new RvTranslation("halfIntegralRange")));
		fieldElements.add(new RvMultiDoubleDialog.DialogFieldElement("searchHalfThickness", TypeField.SCALE, Unitless.SCALAR, searchHalfThicknessDefault, new RvTranslation("searchHalfThickness")));
		fieldElements.add(new RvMultiDoubleDialog.DialogFieldElement("levelSurface", TypeField.SCALE, Unitless.SCALAR, levelSurfaceThresholdDefault, new RvTranslation("levelSurface")));
		fieldElements.add(new RvMultiDoubleDialog.DialogFieldElement("tinySurface", TypeField.SCALE, Unitless.SCALAR, normeModifiableSurfaceDefault, new RvTranslation("tinySurface")));
		RvMultiDoubleDialog dialog = new RvMultiDoubleDialog(parent, title, fieldElements);
		dialog.create(srcComp);
		dialog.setVisible(true);

		// Null is returned on cancel; inadmissible values first show a message and then also give
		// null.
		if (!dialog.statusIsOk()) { 
			return null;
		}
		if(!dialog.isValueAdmissible()){
			JOptionPane.showMessageDialog(parent, "Invalid parameters value");
			return null;
		}
		Map<String, Double> mapParams = new HashMap<String, Double>();
		mapParams.put("halfIntegralRange", dialog.getValue(0));
		mapParams.put("searchHalfThickness", dialog.getValue(1));
		mapParams.put("levelSurface", dialog.getValue(2));
		mapParams.put("tinySurface", dialog.getValue(3));
		return mapParams;
	}
	public static void addEntryLevelClipping(List<IRvMenuItem> contextualMenuItems, @NotNull RvProject project) {
		RvAppState as = RvAppState.getCurrent();
		// Null checks are made despite the annotation; without a project or app state, nothing is
		// added.
		if(project == null || as == null) {return;}

		RvPointCloudOctree octree1 = project.getMainCampaignOctree();
		if(octree1 == null) {return;}
		// The action builds a new context on the main campaign octree and discards the returned
		// reference.
		Runnable r = () -> new RvOctreeContext(octree1, null, true, "Main Contexte Plain");

		RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.levelClipping"), false, "icons/toolbar/refresh_pointcloud.png", r);
		contextualMenuItems.add(menuItem);
	}

	public static void addEntryReload(List<IRvMenuItem> contextualMenuItems, RvProject project) {
		RvAppState as = RvAppState.getCurrent();
		if(project == null || as == null || (!as.getEditorMode() && !Feature.MSCREATOR.isAvailable())) //We do not allow user to reload the PoC in Visitor mode
			return;

		// The method reference is bound to this project at menu-building time.
		Runnable r = project::reloadPointCloud;
		RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.reloadOctree"), false, "icons/toolbar/refresh_pointcloud.png", r);
		contextualMenuItems.add(menuItem);
	}

	@Override
	public Object invoke(String name, String... params) {
		// Answers lookups by name for table display; unknown names give "", and "name", "getName"
		// and "getTranslatedName" also give "" while "userName" gives the project name.
		switch(name){
		case "type" :
			return this.contextDependentType();
		case "name" :
		case "getName" :
		case "getTranslatedName" :
			return "";
		case "isDisplayedIn3DViewStr" :
			return defaultContext().isDisplayedIn3DViewStr();
		case "isDisplayedInPovViewStr" :
			return defaultContext().isDisplayedInPovViewStr();
		case "isMainCampaignPointCloudDisplayedStr" :
			return defaultContext().isMainCampaignPointCloudDisplayedStr();
		case "userName" :
			return this.userName();
		case "isDisplayedInTopViewStr" :
			return defaultContext().isDisplayedInTopViewStr();		
		case "contextDependentType" :
			return this.contextDependentType();
		case "getAttribute" :
		case "getAttributeString" :
				// getAttribute with no parameters gives "".
				if(params.length > 0){
						return this.invoke(params);
			} else {
				return "";
			}	
		default :
			return "";
		}
	}

	public String userName() {
		// Gives "" when no project is attached.
		if(this.getProject() == null){
			return "";
		}
		else{
			return this.getProject().getName();
		}
	}

	/**
	 * Evaluates the approximated size of the smallest nodes in this cloud
	 * @return The size of the nodes at the maximum depth of the octree
	 */
	@Override
	public double getTinySize() {
		// Uses the -1 value to compute the depth on first use; after that, the stored depth is
		// reused.
		if(m_depthMax == -1)
			calcDepthMax();
		return getNodeSize(m_depthMax);
	}

	/**
	 * Runs a function on each record of the leaf nodes (and of their ancestors up to nbParentsFromLeafNode levels)
	 * possibly intersecting the isolation volumes
	 */
	public void forEachLeafNodeRecord(Consumer<IRvSpatialIndexingRecord> whatToDo, @NotNull RvPointSearchParameters params, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, int nbParentsFromLeafNode ,boolean bParallelWhenPossible)
	{	if(getOctree() == null)
	{ 
		return;
	}
		// Takes the leaf nodes that may intersect the isolation volumes, with
		// nbParentsFromLeafNode levels of ancestors, and then visits their records with the load
		// and display filters.
		Set<RvOctreeNode> NodeLists = getOctree().getLeafNodesPossiblyIntersectingVolumes(params.getIsolationVolumes(), nbParentsFromLeafNode);
		
 		RvPointCloudOctreeNode.forEachRecord(whatToDo, NodeLists, params, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, bParallelWhenPossible);
	}

	/**
	 * Runs a function on each record of the nodes of the depth matching the voxel size (and the next
	 * nbDepthLevelsToConsider levels) possibly intersecting the isolation volumes
	 */
	public void forEachVoxelRecord(Consumer<IRvSpatialIndexingRecord> whatToDo, @NotNull RvPointSearchParameters params, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, double voxelApproxSize, int nbDepthLevelsToConsider, boolean bParallelWhenPossible)
	{
		if(getOctree() == null){ 
			return;
		}
		int depthMax = getOctree().getDepthMax();
		// The depth suggested by the voxel size is capped at the octree depth; for example, a
		// suggestion of 7 with depthMax 5 gives 5.
		int suggestedDepth = getOctree().getDepth(voxelApproxSize);
		int relatedDepth = Math.min(suggestedDepth, depthMax);

 		// The queried range is relatedDepth..relatedDepth + nbDepthLevelsToConsider; with 5 and
 		// one extra level that is 5..6, even though 6 is beyond depthMax.
 		Set<RvOctreeNode> NodeLists = getOctree().getNodesPossiblyIntersectingVolumes( relatedDepth,  relatedDepth + nbDepthLevelsToConsider, params.getIsolationVolumes());

 		RvPointCloudOctreeNode.forEachRecord(whatToDo, NodeLists, params, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, bParallelWhenPossible);

	}
}
