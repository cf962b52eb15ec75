package octree;

import algo.IRvRegion;

import app.IOctreePayload;
import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import lombok.SneakyThrows;

import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import resource.IOwner;
import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.StreamResource;
import resource.SubSourceDescriptor;
import resource.TimedOwner;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvSpatialIndexingRecord_legacy;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudBranchGroup;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

// all the data about the eigen point cloud of an octree node
public class RvPointCloudPayload implements IOctreePayload, IRvSpatialIndexingProvider, IOwner<RvOctreeNodeCLBuffers>
{
	/**
	 * Maximum point far size : the point size is clamped to this value.
	 */
	final static float POINT_FARSIZE_MAX_ALLOWED = .05f ;

	/**
	 * variable to display or not the cube box around all the points of the cloud
	 */	
	private static final boolean bDisplayCubicBB = false ;
	
    public static enum ConcatenationMethodType
	{ 
		UNDEFINED
		, @Deprecated VERTICALLY
		, @Deprecated HORIZONTALLY
		, SIZE_LIMIT
		{
			public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) { return RvPointCloudOctree.loadOctreeFromSimpleConcat(serOctree) ; }
		},
		FLAT 
		{
			public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) { return RvPointCloudOctree.buildOctreeFromFlatFolders(serOctree) ; }
		},;
		
		public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) { throw new IllegalArgumentException("can't build that octree for now : folder "+serOctree.getPathTopDir()+"doesn't contain an index") ; }
	}

	/**
	 * The clone is blank: it has no node and copies no fields.
	 */
	@Override public RvPointCloudPayload cloneSelf() { return new RvPointCloudPayload((OctreeNode)null) ; }
    
	/**
	 * Lifetime of the OCL buffers owner, in milliseconds
	 */
	static protected int s_lifetimeMilliOCL = 5000 ;
	
	/**
	 * Status given when a checksum is set, see {@link #testCheckSum()}
	 */
	public static final ChecksumStatus INITIAL_CHECKSUM = ChecksumStatus.UNTESTED ; // put it to none to avoid to wait for checksum calculation
	
	private final static boolean TIME_LOADING = true ;
	private final static boolean  TIME_GEOM  = true ;
	public final static boolean HAS_TO_LOAD_PARENT = false ;
	
	public final static byte[] BYTES_EMPTY = new byte[0] ;
	public final static float[] FLOATS_EMPTY = new float[0] ;
	private static final boolean SETTING_SHUFFLE_POINTS = true ;

	private final static int DEFAULT_RESOLUTION = 1 ;
	private static final RvConfigurationManager appConfigDefault = new RvConfigurationManager() ;
	static { 
		appConfigDefault.setConfigurationItem("POINTCLOUD RESOLUTION", DEFAULT_RESOLUTION) ;
	}


	private static final RvConfigurationManager boundingBoxGeometries = new RvConfigurationManager() ; // bounding box frame info, one per depth
	static { 	
		int ctr = 0 ; 
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.WHITE)) ; // top
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.RED)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.BLUE)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.ORANGE)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.CYAN)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.GREEN)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.LIGHT_GRAY)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.MAGENTA)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.DARK_GRAY)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.PINK)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.YELLOW)) ;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0, Color.GRAY)) ; // 12
	}
	private static final LineAttributes laBoundingBoxDefault = new LineAttributes() ;
	static { laBoundingBoxDefault.setLineAntialiasingEnable(true) ; laBoundingBoxDefault.setLineWidth(1.f) ; }

	private static double s_heuristiquePixelRatio = 2.0 ;
	/**
	 * Kept 3.0 above the heuristic ratio at class load; changing the heuristic later does not
	 * update it.
	 */
	private static double s_undisplayedPixelRatio = s_heuristiquePixelRatio + 3.0 ;
	private static double s_heuristiquePixelRatioHD = 2.0 ;
	public static String geometryKey = RvPointCloudPayload.class.getSimpleName() ;
	private static RvProfiler.Averager s_loaderStats = RvProfiler.Averager.make("point bytes loading", 1000, true) ;
	private static RvProfiler.Averager s_geomStats = RvProfiler.Averager.make("point geom creation", 1000, true) ;

	public static enum ChecksumStatus
	{
		/**
		 * No checksum was defined. Always ok.
		 */
		NONE,
		/**
		 * The checksum has not been tested on bytes.
		 */
		UNTESTED,
		/**
		 * The checksum passed.
		 */
		PASSED, 
		/**
		 * The checksum failed.
		 */
		FAILED
	}
	
	/**
	 * Controls the behavior of the comparator interface
	 */
	public enum ComparableMethodType implements Comparator<OctreeNode>
	{
		STAY_HERE_PTS_LIST_SIZE
		{
			public int compare(OctreeNode o1, OctreeNode o2) { return 0 ; }
		}
		, SPATIALLY
		{
			public int compare(OctreeNode o1, OctreeNode o2) { return 0 ; }
		}
	}
	
	/**
	 * to offer the possibility to preserve connexion with payload
	 * @deprecated
	 */
	@Deprecated
	protected @NotNull OctreeNode m_node ;
	@Deprecated protected @NotNull OctreeNode getNode() { return m_node ; }
	/**
	 *
	 * @param node
	 * @deprecated  create it with the node
	 */
	@Deprecated
	public void setNode(@NotNull OctreeNode node) { m_node = node ; }

	@Deprecated IOctree getStructure() { return getNode().getStructure() ; }
	@Deprecated long getNodeIntegerGlobalId() { return getNode().getNodeIntegerGlobalId() ; }
	@Deprecated String getNodeStringGlobalId() { return getNode().getNodeStringGlobalId() ; }
	@Deprecated int getDepth() { return getNode().getDepth() ; }
	@Deprecated RvProject getProject() { return getNode().getProject() ; }
	@Deprecated public RvBoundingBox getBoundingBox(boolean bCrop) { return getNode().getBoundingBox(bCrop) ; }
	@Deprecated private boolean isLeaf() { return getNode().isLeaf() ; }

	/**
	 * Applies the given action to the point cloud payload of each child
	 */
	@Deprecated
	protected void forAllChildren(@NotNull Consumer<RvPointCloudPayload> whatToDo)
	{
		getNode().forAllChildren(n -> {
			if (n == null) return ;
			IOctreePayload payload = n.getPayload() ;
			if (payload instanceof RvPointCloudPayload) whatToDo.accept((RvPointCloudPayload)payload) ;
		}) ;
	}

	/**
	 * Owner of the OCL buffers
	 **/
	protected @Nullable TimedOwner<RvOctreeNodeCLBuffers> m_ownerOCL ;
	private @Nullable RvBoundingBox m_nodeEigenPointCloudBoundingBox ;

	private boolean m_loadingIsLockedInRam = false ;

	// for node synchronization threads
	// this bit is set to true when the loadNodeEigenPointCloud process is running
	private AtomicBoolean m_isBusyLoading = new AtomicBoolean(false)   ;

	// to sort visible nodes in resource management
	double m_displayScore = -1 ;

	private byte[] m_bytes ;
	private double m_nodeGranularity ;


	/**
	 * true when the depth limit was reached for this node
	 */
	boolean m_bDepthLimitReached = false ;

	///////////////////////////////////
	// field used for data reading

	protected int m_nbEigenPoints = 0 ;
	private int m_dataByteLength = 0 ;

	protected long m_nbEigenAndDescendantPoints = 0 ; // this node and all its descendants
	private @Nullable Path m_file ;

	private long m_dataIndex = -1 ; // byte position in the file, a long for large files
	protected IRvSpatialIndexingFormat m_format ;
	private RvPointRecordMeta m_meta ;


	///////////////////////////////////
	// Essentially for the concatenation
	private int m_endDepthOfTopConcat = -1 ;
	private int m_concatenationStep = -1 ;
	private ComparableMethodType m_comparableMethodType = ComparableMethodType.SPATIALLY ;

	
	ChecksumStatus m_status = ChecksumStatus.NONE ;

	private boolean m_isSmallNode = false ;

	private List<NodeRepresentation> m_displays = Collections.synchronizedList(new LinkedList<>()) ;
	
	// point flags, non empty when there are clashes
	private float[] m_vFlags = FLOATS_EMPTY ;

	private int m_iCheckSum ;

	private static final int X_BIT_POSITION = 0 ;
	private static final int Y_BIT_POSITION = 1 ;
	private static final int Z_BIT_POSITION = 2 ;
	public static final int BIGX_BIT = 1 ;
	public static final int BIGY_BIT = 2 ;
	public static final int BIGZ_BIT = 4 ;
	public static final int SMALLX_BIT = 0 ;
	public static final int SMALLY_BIT = 0 ;
	public static final int SMALLZ_BIT = 0 ;
	// child octants, combinations of the BIG*_BIT flags
	public static final int BOTTOM_LEFT_FRONT = 0 ;
	public static final int TOP_LEFT_FRONT = 4 ;
	public static final int BOTTOM_RIGHT_FRONT = 1 ;
	public static final int TOP_RIGHT_FRONT = 5 ;
	public static final int BOTTOM_LEFT_REAR = 2 ;
	public static final int TOP_LEFT_REAR = 6 ;
	public static final int BOTTOM_RIGHT_REAR = 3 ;
	public static final int TOP_RIGHT_REAR = 7 ;

	public void lockInRam(boolean bLock) { m_loadingIsLockedInRam = bLock ; }

	public void setDataBytes(byte[] bytes) { m_bytes = bytes ; }

	private boolean hasData() { if (m_bytes != null) return true ; return false ; }

	public boolean isBusyLoading() { return m_isBusyLoading.get() ; }

	public static DoubleSummaryStatistics getLoadingStats() { return s_loaderStats.stats() ; }

	public static DoubleSummaryStatistics getGeomStats() { return s_geomStats.stats() ; }

	public double getNodeGranularity() { return m_nodeGranularity ; }

	@Override public RvBoundingBox getBoundingBox() { return m_nodeEigenPointCloudBoundingBox ; }

	/**
	 * Keeps the point count and byte length consistent; for example 1000 points with 16-byte
	 * records give 24 bytes less than 16000, that is 16000 bytes. Requires the format to be set
	 * first.
	 */
	public void setNbEigenPoints(int nbpoints) { m_nbEigenPoints = nbpoints ; m_dataByteLength = nbpoints * recordByteSize() ; }
	public int getNbEigenPoints() { return m_nbEigenPoints ; }

	@Override public long size() { return m_nbEigenPoints ; }

	/**
	 * Inverse of setNbEigenPoints; integer division drops a trailing partial record, for example
	 * 100 bytes with 16-byte records give 6 points.
	 */
	public void setDataByteLength(int dataLength) { m_dataByteLength = dataLength ; m_nbEigenPoints = dataLength / recordByteSize() ; }
	public int getDataByteLength() { return m_dataByteLength ; }

	public long getNbEigenAndDescendantPoints() { return m_nbEigenAndDescendantPoints ; }

	public void setFile(Path file) { m_file = file ; }
	public Path getFile() { return m_file ; }

	/**
	 * A negative index is stored as -1 and rejected; set() then skips setting the byte length.
	 */
	public boolean setDataIndex(long dataIndex)
	{
		if (dataIndex < 0) {
			m_dataIndex = -1 ;
			Rvlog.logger.error("Negative byte index specified for node  Is the octree header corrupt?") ;
			return false ;
		}
		m_dataIndex = dataIndex ;
		return true ;
	}
	public long getDataIndex() { return m_dataIndex ; }

	public void setFormat(IRvSpatialIndexingFormat format) { m_format = format ; }
	public IRvSpatialIndexingFormat getFormat() { return m_format ; }

	public RvPointRecordMeta getMeta() { return m_meta ; }

	public int recordByteSize() { return m_format.recordByteSize() ; }

	public void setEndDepthOfTopConcat(int endDepthOfTopConcat) { m_endDepthOfTopConcat = endDepthOfTopConcat ; }
	public int getEndDepthOfTopConcat() { return ((RvPointCloudOctree)getStructure()).getEndDepthOfTopConcat() ; }

	public void setConcatenationStep(int concatenationStep) { m_concatenationStep = concatenationStep ; }
	public int getConcatenationStep() { return m_concatenationStep ; }

	public void setConcatenationMethodType(ComparableMethodType comparableMethodType) { m_comparableMethodType = comparableMethodType ; }
	public ComparableMethodType getComparableMethodType() { return m_comparableMethodType ; }

	public boolean hasClashes() { return !RvUtil.isNullOrEmpty(m_vFlags) ; }


	@Deprecated public synchronized float[] getFlagArray() { return m_vFlags ; }

	
	/**
	 * Creates a payload copied from the payload of the given node (blank if the node is null)
	 *  
	 * @param node - the node that holds the payload
	 */
	public RvPointCloudPayload(@Nullable OctreeNode node) { this(node != null ? getPayload(node) : null) ; m_node = node ; }

	/**
	 * Creates a payload copied from the payload of the given node
	 *   
	 * @param bb
	 * @param node
	 */
	protected RvPointCloudPayload(RvBoundingBox bb, @NotNull OctreeNode node)
	{
		m_node = node ;
		// setup the GRANULARITY each node has a distance between 2 points grid there 
		m_nodeGranularity = bb.lengthX() / getGridSize() ;
		 
		RvPointCloudPayload pSrc = getPayload(node) ;
		setFrom(pSrc) ;
		if (m_file == null)  { RvDebug.doNothing() ; } // debug hook: node without file (its points may be in the parent)
		
		// The node is taken from the source payload, not the node argument.
		m_node = pSrc.getNode() ; // we override it 
	}
	
	/**
	 * Copy constructor
	 * @param pSrc
	 */
	public RvPointCloudPayload(@Nullable RvPointCloudPayload pSrc)
	{
		setFrom(pSrc) ;
		if (pSrc != null) m_node = pSrc.getNode() ;
		if (m_file == null)  { RvDebug.doNothing() ; } // debug hook: node without file (its points may be in the parent)
	}
	/**
	 * Copies the payload parameters of another
	 * 
	 * @param pSrc
	 */
	public boolean setFrom(@Nullable RvPointCloudPayload pSrc) 
	{
		// A null source leaves every field unchanged and returns false.
		if (pSrc == null) return false ;
		
		m_file = pSrc.getFile() ;
		m_dataIndex = pSrc.m_dataIndex ;
		m_format = pSrc.m_format ;
		m_dataByteLength = pSrc.m_dataByteLength ;
		m_nbEigenPoints = pSrc.m_nbEigenPoints ;
		
		m_concatenationStep = pSrc.m_concatenationStep ;
		m_comparableMethodType = pSrc.m_comparableMethodType ;
		
		m_nodeGranularity = pSrc.m_nodeGranularity ;
		m_bDepthLimitReached = pSrc.m_bDepthLimitReached ;
		return true ;
	}
	
	/**
	 * Grid size of the octree, 200 if the structure is not a point cloud octree
	 * 
	 * @return
	 */
	public int getGridSize()
	{
		IOctree structure = getStructure() ;
		// Falls back to 200 when the structure is not a point cloud octree.
		int gridSize = 200 ;
		if (structure instanceof RvPointCloudOctree) {
			RvPointCloudOctree s = (RvPointCloudOctree)structure ;
			gridSize = s.getGridSize() ;	
		}
		return gridSize ;
	}

	/**
	 *  select the file name :
	 *  the name of the concatenation file if the node belongs to one,
	 *  OR one of the children depending on concatenationStep
	 */
	@Deprecated
	public static String findConcatenateFileName(int depth, String nodeStringGlobalId, ConcatenationMethodType concatenationMethodType, int endDepthOfTopConcat, int concatanationStep, boolean isSmallNode)
	{
		String concatenateFileName = "" ;

		// Nodes inside the top concatenation share one file named after the first character of
		// their id, for example id "0123" gives "0_concat", or "0" for FLAT.
		if (depth <= endDepthOfTopConcat)
		{
			// because nodes belong to a concat file
			concatenateFileName = concatenateFileName + nodeStringGlobalId.substring(0, 1) ;
			if (concatenationMethodType != ConcatenationMethodType.FLAT) concatenateFileName = concatenateFileName + "_concat" ; // because it is the name of the file on disk
		} else if (ConcatenationMethodType.FLAT == concatenationMethodType) {
			// Below the top concatenation, FLAT nodes have their own file named by id, except
			// small nodes, which share the "smallNodes" file.
			concatenateFileName = isSmallNode ? "smallNodes" : nodeStringGlobalId ;
		}
		else if (ConcatenationMethodType.VERTICALLY == concatenationMethodType)
		{
			// Rounds the depth down to the step grid above the top concatenation; for example
			// depth 7, end depth 2 and step 2 give (5/2)*2+2 = 6, so the first 7 id characters
			// name the file.
			int nodeConcatenateDepth =  (depth - endDepthOfTopConcat) / concatanationStep ;
			nodeConcatenateDepth *= concatanationStep ;
			nodeConcatenateDepth += endDepthOfTopConcat ;
			concatenateFileName = nodeStringGlobalId.substring(0, nodeConcatenateDepth + 1) ;
			concatenateFileName =  concatenateFileName + "_concat" ;
		} else if (ConcatenationMethodType.HORIZONTALLY == concatenationMethodType) // we don't know how many children files are in the concatenate
		{
			// Reads the single id digit just below the top concatenation and rounds it down to the
			// step; for example digit 5 with step 4 gives group 4.
			int childId = Integer.parseInt(nodeStringGlobalId.substring(endDepthOfTopConcat + 1, endDepthOfTopConcat + 2)) ;
			int nodeConcatenateId = childId / concatanationStep ;
			nodeConcatenateId *= concatanationStep ;
			concatenateFileName = nodeStringGlobalId.substring(0, endDepthOfTopConcat + 1) ;
			concatenateFileName =  concatenateFileName + nodeConcatenateId + "_concat" ;
		}
		// Stays empty for other method types at depths below the top concatenation.
		return concatenateFileName ;
	}

	
	/**
	 * synchronous 
	 * and set a value to m_isBusyLoading to true while loading from file
	 * no need to return the bytes because the ram buffer is once and for all created 
	 */
	public synchronized void loadNodeEigenPointCloud()
	{
		// Runs under the instance lock, so two callers of this method never read the file at the
		// same time; the bytes are kept in the node afterwards.
		m_bytes = getDataBytes() ;

		// Nodes at or above the end depth of the top concatenation stay locked in RAM, so a
		// non-forced unload leaves their bytes in place.
		if (this.getDepth() <= m_endDepthOfTopConcat) m_loadingIsLockedInRam = true ; 
	}

	/**
	 * Safe read of bytes, thread exclusion
	 * 
	 * @return
	 */
	public byte[] getDataBytes()
	{
		// Fast path: when no load is in progress, read or return the cached bytes directly.
		if (!isBusyLoading()) return getDataBytesImmediate() ;
		
		boolean bCanGetNow = false ;
		boolean bDone = false ;
		// Polls every 10 ms for up to about 5000 ms, roughly 500 naps, while another thread holds
		// the busy flag.
		int maxWaitMillisec = 5000 ;
		int millisecwaiting = 0 ;
		final int littleNapMillisec = 10 ;
		while (!bDone) {
			// wait for the loading in progress
			try {
				Thread.sleep(littleNapMillisec);
				millisecwaiting += littleNapMillisec ;
			} catch (InterruptedException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				// An interrupt ends the wait; the code then falls through to the direct read
				// below.
				bDone = true ;
			}
			
			// The other load finished, so its result in m_bytes is returned as is, even if it is
			// null.
			if (!isBusyLoading()) {
				bCanGetNow = true ;
				bDone = true ;
				break ;
			}
			// On timeout the wait stops and a direct read is attempted anyway.
			if (millisecwaiting > maxWaitMillisec) {
				Rvlog.logger.error("Didn't get any result waiting... this should NEVER happen!");
				bDone = true ;
				break ;
			}
		}
		if (bCanGetNow)
		{
			return m_bytes ;
		} else {
			return getDataBytesImmediate() ;
		}
	}
	@SneakyThrows
	private byte[] getDataBytesImmediate() 
	{
		// Cached bytes are returned without a new read; after a failed checksum m_bytes is null
		// here, so null is returned and the file is not read again.
		if (m_bytes != null || m_status == ChecksumStatus.FAILED) // no attempt to reload bytes if the checksum has already failed
			return m_bytes ;
		
		// Set before the read so that getDataBytes callers on other threads wait instead of
		// starting a second read.
		m_isBusyLoading.set(true); // this node is busy loading
		// The profiling sample is null when timing is off; try-with-resources accepts a null
		// resource and skips closing it.
		try (RvProfiler.Sample sample = TIME_LOADING ? s_loaderStats.startAsync(m_nbEigenPoints) : null) {
			if (getFile() == null) { 
				Rvlog.logger.error("Node has no associated file!"); 
				// A node without a file yields null; the finally block still clears the busy flag.
				return null ; 
			} // for now, the node has no associated file, skip loading
			// Reads getDataByteLength() bytes starting at byte offset m_dataIndex of the node
			// file.
			m_bytes = ((RvPointCloudOctree) getStructure()).readNodeBytes(getFile(), getDataByteLength(), m_dataIndex) ; 
			// The checksum is only tested when one was set; a failed test drops the bytes it just
			// read.
			if (m_status != ChecksumStatus.NONE)
				if (testCheckSum() == ChecksumStatus.FAILED)
					unloadNodeEigenPointCloud() ;
		}
		finally {
			// Always cleared, even when the read throws, so waiters are never stuck on this flag.
			m_isBusyLoading.set(false); // loading is over
		}
		
		return m_bytes ;
	}

	public Iterator<IRvSpatialIndexingRecord> getPointIterator() 
	{
		return iterator(1) ;
	}


	@Deprecated public Path findConcatenateFullPath(Path folder)
	{
		if (!(getStructure() instanceof RvPointCloudOctree)) return null ;
		RvPointCloudOctree octree = (RvPointCloudOctree)getStructure() ;

		// With SIZE_LIMIT the whole octree is in the given path itself, so no file name is
		// appended.
		if (octree.getConcatenationMethodType() == ConcatenationMethodType.SIZE_LIMIT) // all the octree is in a single file
		{ 
			return folder.toAbsolutePath() ;
		}
		else {
			String fileName = findConcatenateFileName(getDepth(), getNodeStringGlobalId(), octree.getConcatenationMethodType(), m_endDepthOfTopConcat, m_concatenationStep, m_isSmallNode) ;
			return folder.resolve(fileName + octree.getGroupFormat().getRawFlatExt().getDotExt()) ;
		}
	}

	/**
	 * BranchGroup used for node bounding box visualization
	 * 
	 * @return
	 */
	private BranchGroup createNodeEigenBoundingBoxBranchGroup()
	{
		// the parent appearance
		Appearance appBB = new Appearance() ;

		// create the LineAttributes object for the bounding box
		appBB.setLineAttributes(laBoundingBoxDefault) ;

		// attach appearance to a shape3d
		Shape3D shpBB = new Shape3D() ;
		// adds the shape3d  
		List<Geometry> nodeEigenBoundingBoxGeometry = (List<Geometry>) boundingBoxGeometries.getConfigurationItem((getDepth() < boundingBoxGeometries.nbConfigurationItems()) ? getDepth() : 0) ;
		RvGeometryManager.assignGeometryToShape(shpBB, nodeEigenBoundingBoxGeometry) ;
		shpBB.setAppearance(appBB) ;

		// place and scale the unit box on the node bounding box
		Transform3D transfBB = new Transform3D() ;
		RvBoundingBox boundingBox = getBoundingBox(true) ;
		transfBB.setTranslation(new Vectors.Vector3d(boundingBox.center())) ;
		// The shared geometry is a unit box, so it is scaled by the box lengths and moved to the
		// box center.
		transfBB.setScale(new Vectors.Vector3d(boundingBox.lengthX(), boundingBox.lengthY(), boundingBox.lengthZ())) ;

		// transformGroup to link the bounding box with a translation and a transform3D  
		TransformGroup translationGroupBB = new TransformGroup() ;  
		translationGroupBB.setTransform(transfBB) ;
		translationGroupBB.addChild(shpBB) ;
		
		BranchGroup nodeEigenBoundingBox = new BranchGroup() ; // TODO : should be referenced to be reused
		nodeEigenBoundingBox.setCapability(BranchGroup.ALLOW_DETACH) ;
		
		// adds the transformGroup to the cube  
		nodeEigenBoundingBox.addChild(translationGroupBB); 

		return nodeEigenBoundingBox ;
	}

	/**
	 * Sets the node granularity from the node bounding box and the grid size, for this node and all its descendants
	 */
	public void propagateTheRootToAllNodes(IOctree octreeStructure) 
	{
		// Granularity is the node box width divided by the grid size; for example a 10 m box with
		// the default grid of 200 gives 0.05 m between points.
		m_nodeGranularity = getNode().getBoundingBox(false).lengthX() / getGridSize() ;
		forAllChildren(n -> n.propagateTheRootToAllNodes(octreeStructure)) ;
	}	

	/**
	 * this method loads the point cloud of this node if its depth is not above the requested depth
	 * @param requestedDepth
	 */
	public void loadNodePointCloudAccordingToDepth(int requestedDepth) 
	{
		if (this.getDepth() <= requestedDepth) this.loadNodeEigenPointCloud() ;
	}

	/**
	 * this method loads the point cloud of this node and of its descendants up to depth (included)
	 * @param depth
	 */
	public void loadNodeAndDescendantPointCloudAccordingToDepth(int depth) 
	{
		loadNodePointCloudAccordingToDepth(depth) ;
		forAllChildren(p -> p.loadNodeAndDescendantPointCloudAccordingToDepth(depth)) ;
	}


	public void setIsSmallNode(boolean b)
	{
		m_isSmallNode = b ; // this property defines if the node is grouped with other small nodes
	}

	/**
	 * This method sets the Check Sum.  
	 * @param iCheckSum - the check sum
	 */
	public void setCheckSum(int iCheckSum) { m_status = INITIAL_CHECKSUM ; m_iCheckSum = iCheckSum ; } 
	public int getCheckSum() { return m_iCheckSum ; }
	/**
	 * Tests at most once: without bytes, or when the status is not UNTESTED, the stored status is
	 * returned unchanged.
	 */
	public ChecksumStatus testCheckSum()
	{
		if (m_bytes == null) return m_status ; // no test available 

		if (m_status != ChecksumStatus.UNTESTED) return m_status ; //already calculated
		
		int iCheckSum = calcChecksum(m_bytes) ;
		// The comparison is on the signed int value of the CRC32 result, matching what
		// calcChecksum returns.
		if (iCheckSum == getCheckSum())
			m_status = ChecksumStatus.PASSED; // test will not be useful anymore
		else
			m_status = ChecksumStatus.FAILED ;
		if (m_status == ChecksumStatus.FAILED ) Rvlog.logger.error("Octree node " + getNodeStringGlobalId() + " failed checksum: " + iCheckSum + "/" + getCheckSum()) ;
		return m_status ;
	}
	
	public static int calcChecksum(byte[] bytes)
	{
		Checksum checksum = new CRC32() ;
		checksum.update(bytes, 0, bytes.length) ;
		// The 32-bit CRC value is returned as a long; the cast keeps its low 32 bits, so values
		// above Integer.MAX_VALUE come out negative.
		return (int) checksum.getValue() ;
	}
	
	private static Points.Point3i getDisplayKey(OctreeNode node, RvCanvas3D forThisCanvas){
		// The key takes bits 32 to 47 and bits 0 to 15 of the node global id plus the canvas id;
		// ids that differ only in other bits give the same key.
		return new Points.Point3i((int)((node.getNodeIntegerGlobalId() >> 32) & 0xffffl)
				,(int)((node.getNodeIntegerGlobalId()) & 0xffffl) 
				, forThisCanvas.id()
				) ;
	}
	
	public synchronized void clearNodeAndAllChildren()
	{
		// This payload and the payload of each visited descendant get a forced unload.
		this.unloadNodeEigenPointCloud(true) ;
		getNode().walkDescendants(OctreeNode.WalkingMethod.DEPTH_FIRST, n -> getPayload(n).unloadNodeEigenPointCloud(true), new IntRange(), false) ;
	}
	public synchronized boolean unloadNodeEigenPointCloud() 
	{
		return this.unloadNodeEigenPointCloud(false) ;
	}

	/**
	 * A non-forced unload is refused for nodes locked in RAM and returns false; a forced one
	 * always clears the bytes.
	 */
	public boolean unloadNodeEigenPointCloud(boolean bForce) 
	{
		if (!bForce)
			if (m_loadingIsLockedInRam) return false ;
		 unloadHard() ;
		return true ;
	}
	
	public synchronized void unloadHard() 
	{
		m_bytes = null ; 
	}
	public static void setNodeSelectionCriteriaCoeff(float value) { s_heuristiquePixelRatioHD = value ; }

	/**
	 * Distance from the given point to the bounding sphere of the node (0 inside)
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public double roundDistanceFrom_raw(double x, double y, double z)
	{
		// Uses the eigen point bounding box when set, otherwise the node box; the result is the distance to the
		// bounding sphere, 0 inside it. For example a center 10 away with radius 3 gives 7.
		RvBoundingBox boundingBox = this.getBoundingBox() ;
		if (boundingBox == null) boundingBox = getBoundingBox(true) ;
		Points.Point3d cellC = boundingBox.center() ;
		double distanceToCenter = RvUtilGeom.distance(cellC.x, cellC.y, cellC.z, x, y, z) ;
		double radius = boundingBox.getBoundingRadius() ;
		return Math.max(distanceToCenter - radius, 0) ;
	}

	public void updateNodeListIntersectingFast(List<RegionContainer> containers
		, RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists, float fThreshold, int maxDepth, int minDepth)
	{
		throw new NotImplementedException("updateNodeListIntersectingFast") ;
	}


	/**
	 * recursive method on this node and its children that may intersect the given volume
	 * @param octreeLoadNodeLists
	 * @param volume
	 */
	public void updateNodeListAccordingToVolume(RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists
			, RegionContainer volume)
	{
		// Children are only visited when this node passes the test with a zero threshold, so a
		// non-intersecting node prunes its whole subtree.
		if (!isNodePossiblyIntersecting(volume, 0, false)) return ; 
		forAllChildren(p -> p.updateNodeListAccordingToVolume(octreeLoadNodeLists, volume)) ;
	}


	/**
	 * tests if the current node possibly intersects any of the regions
	 * @param regions
	 * @param fThreshold
	 * @param bFast
	 * @return
	 */
	public boolean isNodePossiblyIntersecting(List<RegionContainer> regions, float fThreshold, boolean bFast)
	{
		@SuppressWarnings("unused")
		IRvProject projOctree = getProject() ;

		for(RegionContainer region : regions) {
			if (isNodePossiblyIntersecting(region, fThreshold, bFast)) 
				return true ;
		}
		return false ;
	}
	/**
	 * Tests if the node possibly intersects the region.
	 * Does not test children!
	 * 
	 * @param region
	 * @param fThreshold
	 * @param bFast
	 * @return
	 */
	public boolean isNodePossiblyIntersecting(RegionContainer region, float fThreshold, boolean bFast)
	{
		IRvProject projOctree = getProject() ;
		RvBoundingBox boundingBox = getBoundingBox(true) ;
		// The box is grown by fThreshold before the test, so near misses within that margin count
		// as possible intersections.
		RvBoundingBox boundingBoxEnhanced = boundingBox.getEnhanced(fThreshold) ;
		if (((bFast) && region.intersectsPossibly(boundingBoxEnhanced, projOctree))
				|| (region.intersectsPossibly(boundingBoxEnhanced, projOctree))
				) { 
			return true ;
		}
		return false ;
	}

	/**
	 * Counts the points of this node that are in the volume
	 * @param volume
	 * @return
	 */
	public int computeNodeNumberOfPointsInVolume(final RegionContainer volume)
	{
		int numberOfPtsInVolume = 0 ;
		RvDEItem item = volume.getItem() ;
		if (item == null) return 0 ;
		// May read the node from file; this method does not unload it afterwards.
		byte[] bytes = getDataBytes() ; // the bytes to count
		if (bytes == null) return 0 ;
		int pointInfoSize = recordByteSize() ; // number of bytes per point info
		IRvProject myProject = getProject() ;
		// Steps one whole record at a time; only the first coordinates of each record are decoded
		// as a point.
		for (int i = 0;  i < bytes.length ; i += pointInfoSize)
		{
			Points.Point4f pt = RvSpatialIndexingRecord_legacy.fromBytesRawPoint4f(bytes, i) ;
			Points.Point3d pt3d = new Points.Point3d(pt.x, pt.y, pt.z) ;
			if (item.contains(pt3d, myProject))
			{
				numberOfPtsInVolume ++ ;
			}
		}
		return numberOfPtsInVolume ;
	}

	/**
	 * Compute the number of points of this node and its descendants that are in the given volume
	 * @param volume
	 */
	public int computeNumberOfPointsInVolume(RegionContainer volume)
	{
		RvMutable.Int numberOfPtsInVolume = new RvMutable.Int(computeNodeNumberOfPointsInVolume(volume)) ;
		forAllChildren(p -> numberOfPtsInVolume.add(p.computeNumberOfPointsInVolume(volume))) ;
		return numberOfPtsInVolume.get() ;
	}

	protected final static Color [] DEFAULT_COLORS = new Color[]{Color.WHITE, Color.RED, Color.BLUE
			, Color.ORANGE, Color.CYAN, Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA, Color.DARK_GRAY, Color.PINK, Color.YELLOW, Color.GRAY} ;
	public static Color getColorBoundingBoxEdge(int depth) 
	{
		// Negative depths use the first color; others cycle through the 12 colors, for example
		// depth 13 gives RED.
		if (depth < 0) return DEFAULT_COLORS[0] ;
		return DEFAULT_COLORS[depth % DEFAULT_COLORS.length] ;
	}
	
	@Override public Stream<IRvSpatialIndexingRecord> stream(int stride, boolean bParallel)
	{
		return StreamSupport.stream(
			      Spliterators.spliteratorUnknownSize(iterator(stride), Spliterator.IMMUTABLE), false);
	}
	//TODO this should not know spatialIndexingRecord type ?
	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int granularity)
	{
		// Loads the bytes from file on first iteration when a file exists; without one an empty
		// buffer gives an empty iterator.
		if (!isLoaded() && canLoad()) loadNodeEigenPointCloud();
		byte[] bytes = m_bytes == null ? EMPTY: m_bytes;
		return getFormat().createIterator(granularity, ByteBuffer.wrap(bytes)) ;
	}
	static final byte[] EMPTY = {} ;
	@Override public boolean isLoaded() { if (m_bytes != null) return true ; 	return false ; }
	public Points.Point3d getBoundingBoxCenter3d(boolean bPreferEigen)
	{
		return getNode().getBoundingBox(bPreferEigen).center() ;
	}
	
	@Override
	public boolean canLoad()
	{
		if (getFile() != null && getFile().toFile().exists()) return true ;
		return false ;
	}

	@Override
	public CompletableFuture<Boolean> loadData()
	{
		// Returns at once when already loaded or when there is no file; the future then holds the
		// current loaded state.
		if (isLoaded() || !canLoad())
			return CompletableFuture.completedFuture(isLoaded());
		
		return CompletableFuture.runAsync(() -> loadNodeEigenPointCloud())
								.thenApplyAsync(noData -> isLoaded());
	}
	

		public int compareTo(OctreeNode node)
		{
			int res = -1 ;
			if (m_comparableMethodType == ComparableMethodType.SPATIALLY) 
			{
				// Ordered by descending global id, because the argument's id is compared first;
				// equal ids fall back to the display score. Other comparison types always return
				// -1.
				res = Long.compare(node.getNodeIntegerGlobalId(), getNodeIntegerGlobalId()) ;
				if (res == 0) 
					res = Double.compare(this.m_displayScore, ((RvPointCloudPayload)node.getPayload()).m_displayScore)  ;
			}
			return res ;
		}
	
	/**
	 * Compares canvases by identity; the list is synchronized per call, not across the stream.
	 */
	public boolean isDisplayed(RvCanvas3D forThisCanvas) { return m_displays.stream().anyMatch(rep -> rep.canvas == forThisCanvas) ; }
	@Nullable
	public NodeRepresentation getRepresentation(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas)
	{
		return m_displays.stream().filter(rep -> rep.canvas == forThisCanvas && rep.octreeContext == forThisContext).findFirst().orElse(null) ;
	}
	
	@Nullable
	public RvPointCloudBranchGroup getCurrentBranchGroupInCanvas(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) 
	{ 
		NodeRepresentation rep = getRepresentation(forThisContext, forThisCanvas) ;
		return rep != null ? rep.pointsRep : null ;
	}
	
	
	private float getPointFarSize()
	{
		// maximum size possible is given here
		IOctree octree = getStructure() ;
		// The far point size is the root node granularity, capped at 0.05.
		float farSize = Math.min((float)octree.getNodeGranularity(0), POINT_FARSIZE_MAX_ALLOWED);
		return farSize ;
	}
	
	public synchronized boolean updateBranchGroup(RvOctreeContext octreeContext
		, RvCanvas3D canvas
		, final RvPointCloudOctree.OctreePointInfo pi
		, short stateIncrementClipping
		, IRvRegion.IntersectState stateNew
		, boolean showNormals
		, int nbPointsMinForCreation
	)
	{
		throw new NotImplementedException("updateBranchGroup") ;
	}


	@Override
	public String name() { return "node "+getNodeStringGlobalId() ; }

	
	/**
	 * Computes and stores the number of points of this node and all its descendants
	 */
	long calcTotalPoints()
	{
		// Recursively fills each child's total before adding it, so every node in the subtree gets
		// its total stored.
		RvMutable.Long pts = new RvMutable.Long(m_nbEigenPoints) ;
		forAllChildren(p -> { p.calcTotalPoints() ; pts.set(pts.get() + p.getNbEigenAndDescendantPoints()) ; }) ;
		m_nbEigenAndDescendantPoints = pts.get() ;
		return m_nbEigenAndDescendantPoints ;
	}
	
	public void getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction
			, boolean bOnlyLoadedNodes
			, boolean bOnlyLeafNodes
			, Set<OctreeNode> nodeList)
	{
		RvBoundingBox myBBToConsider = getBoundingBox(true) ;
		if (! RvBoundingBox.isValid(myBBToConsider)) return ;
		
		// Inverse direction for the slab test; a zero component gives an infinite value rather
		// than an exception.
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1.0 / direction.x, 1.0 / direction.y, 1.0 / direction.z) ;
		// Children are skipped when the ray misses this box, so the whole subtree is pruned.
		if (!myBBToConsider.intersects(eye, direction, directionInv)) return ;
		
		boolean bIsCandidate = true ;
		if (bOnlyLoadedNodes) {
			if (!isLoaded()) bIsCandidate = false ;
		}
		if (bOnlyLeafNodes) {
			if (!isLeaf()) bIsCandidate = false ;
		}
		if (bIsCandidate) {
			nodeList.add(getNode()) ;
		}
		forAllChildren(p -> p.getRayCastNodes(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeList)) ;
	}
	
	
	public void set(Path path
			, long posBytes
			, long iNumBytes
			, OctreeNode parent
			, byte localID
			, IRvSpatialIndexingFormat rootFormat
			, boolean isSmallNode)
	{
		// Links the node under its parent before computing the id, so the id can be built from the
		// parent chain and the local id.
		if (parent != null) parent.addChild(getNode(), localID) ;
		getNode().setNodeLocalId(localID) ;
		setFile(path);
		getNode().computeNodeID() ;
		setFormat(rootFormat);
		setIsSmallNode(isSmallNode) ;
		// The byte length is only set when the index is valid; the cast to int requires lengths
		// under 2 GB.
		if (setDataIndex(posBytes)) setDataByteLength((int)iNumBytes) ;
	}
	public long numDisplayedPoints(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) 
	{
		// Returns 0 when there is no representation for this context and canvas.
		return Optional.ofNullable(getRepresentation(forThisContext, forThisCanvas))
				.map(rep -> rep.pointsRep)
				.map(pts -> pts.nbPointsInShape())
				.orElse(0); 
	}
	
	private List<Set<OctreeNode>> getRayCastNodes(Points.Point3d eye
			, Vectors.Vector3d direction
			, double pointCloudPickingVoxelSizeThreshold
			, boolean bOnlyLoadedNodes)
	{
		Map<Integer, Set<OctreeNode>> nodeListsPerDepth = new HashMap<>() ;
		
		// Picking on loaded nodes accepts inner nodes; otherwise only leaves are collected.
		boolean bOnlyLeafNodes = !bOnlyLoadedNodes ;
		Set<OctreeNode> nodeLists = new HashSet<OctreeNode>() ;
		// let's get all the nodes intersecting with this ray
		getRayCastNodes(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeLists) ;

		// classify nodes per depth
		for (OctreeNode node : nodeLists) {
			// we won't consider nodes that are too coarse for the picking point
			if (node.getNodeGranularity() > pointCloudPickingVoxelSizeThreshold) {
				continue ;
			}
			int depth = node.getDepth() ;
			Set<OctreeNode> nodesThisDepth = nodeListsPerDepth.get(depth) ;
			if (nodesThisDepth == null) {
				nodesThisDepth = new HashSet<OctreeNode>() ;
				nodeListsPerDepth.put(depth, nodesThisDepth) ;
			}
			nodesThisDepth.add(node) ;
		}

		// sort by decreasing depth
		List<Set<OctreeNode>> resultsSortedByDepth = new ArrayList<>() ;
		List<Integer> depthList = new ArrayList<>() ;
		for (Map.Entry<Integer, Set<OctreeNode>> entry : nodeListsPerDepth.entrySet())
		{
			int depth = entry.getKey() ;
			Set<OctreeNode> nodesThisDepth = entry.getValue();

			// Insertion sort by depth, deepest first; for example depths 2, 5, 3 come out as 5, 3,
			// 2.
			if (resultsSortedByDepth.isEmpty()) {
				resultsSortedByDepth.add(nodesThisDepth) ;
				depthList.add(depth) ;
			} else {
				int insertIndex = -1 ;
				for (int i = 0 ; i < depthList.size() ; i ++) {
					int recordedDepth = depthList.get(i) ;
					if (depth > recordedDepth) {
						insertIndex = i ;
						break ;
					}
				}
				if (insertIndex != -1) {	
					depthList.add(insertIndex, depth) ;
					resultsSortedByDepth.add(insertIndex, nodesThisDepth) ;	
				} else {
					depthList.add(depth) ;
					resultsSortedByDepth.add(nodesThisDepth) ;
				}
			} 
		}
		return resultsSortedByDepth ;	
	}
	/**
	 * @param paramPicking
	 * @param locator
	 * @param insideTheseVolumes
	 * @param intersectMode
	 * @param outsideTheseVolumes
	 * @param layerPredicate
	 * @return
	 */
	public IRvSpatialIndexingRecord getPickedPoint(PickPointCloudParameters paramPicking
			, RvLocator locator
			, List<RegionContainer> insideTheseVolumes
			, IRvRegion.IntersectMode intersectMode
			, List<RegionContainer> outsideTheseVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate 
	)
	{
		throw new NotImplementedException("Needs to be aligned with existing code in RvPointCloudOctreeNode") ;
	}
	/**
	 * Returns all the points of this node, mapped
	 * @param mapper - mapper operation to return
	 * @param bParallel - attempt parallelization of process
	 * @return Returns the list of mapped points
	 */
	public List<IRvSpatialIndexingRecord> getPoints(Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean bParallel)
	{
		return getPoints(1, false, 0, mapper, false, false, null, null, null, null, null, null, bParallel) ;
		
	}
	
	
	/**
	 * Returns a list of point depending on nb points expected
	 * @param granularity - how many  1 = 1 point, 2 = half-point etc.
	 * @param bFilteredWithMask - is a mask applied
	 * @param mask - mask to apply
	 * @param bOnlyIfLoaded - only consider loaded nodes
	 * @param bOnlyIfDisplayed - only consider nodes displayed in the {@code  inThisCanvas}
	 * @param inThisCanvas - the canvas if {@code bOnlyIfDisplayed}
	 * @param insideTheseVolumes - IN list (can be null)
	 * @param intersectMode - mutliple regions behavior
	 * @param outsideTheseVolumes - OUT list (can be null)
	 * @param layerPredicate - Predicate for layers
	 * @param bParallel - attempt parallelization of process
	 * @return Returns a list of point depending on nb points expected
	 */
	public List<IRvSpatialIndexingRecord> getPoints(int granularity
			, boolean bFilteredWithMask 
			, int mask
			, boolean bOnlyIfLoaded
			, boolean bOnlyIfDisplayed
			, RvCanvas3D inThisCanvas
			, List<RegionContainer> insideTheseVolumes
			, IRvRegion.IntersectMode intersectMode
			, List<RegionContainer> outsideTheseVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate
			, boolean bParallel
	)
	{
		return getPoints(granularity, bFilteredWithMask, mask, IRvSpatialIndexingRecord.Default::new, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, null, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate, bParallel);
	}
	
	/**
	 * Returns a list of point depending on nb points expected
	 * @param granularity - how many  1 = 1 point, 2 = half-point etc.
	 * @param bFilteredWithMask - is a mask applied
	 * @param mask - mask to apply
	 * @param mapper - mapper operation to return
	 * @param bOnlyIfLoaded - only consider loaded nodes
	 * @param bOnlyIfDisplayed - only consider nodes displayed in the {@code  inThisCanvas}
	 * @param inThisCanvas - the canvas if {@code bOnlyIfDisplayed}
	 * @param insideTheseVolumes - IN list (can be null)
	 * @param intersectMode - mutliple regions behavior
	 * @param outsideTheseVolumes - OUT list (can be null)
	 * @param layerPredicate - Predicate for layers
	 * @param bParallel - attempt parallelization of process
	 * @return Returns a list of point depending on nb points expected
	 */
	public List<IRvSpatialIndexingRecord> getPoints(int granularity
			, boolean bFilteredWithMask 
			, int mask
			, Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper
			, boolean bOnlyIfLoaded
			, boolean bOnlyIfDisplayed
			, RvCanvas3D inThisCanvas
			, Map<OctreeNode, OctreeNode> temporarilyLoadedNodes // if null, the loaded node will be unloaded right after the points are retrieved
			, List<RegionContainer> insideTheseVolumes
			, IRvRegion.IntersectMode intersectMode
			, List<RegionContainer> outsideTheseVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate
			, boolean bParallel
			)
	{
		// With either filter flag an unloaded node yields null, not an empty list.
		if ((bOnlyIfLoaded || bOnlyIfDisplayed ) && !isLoaded()) return null ;
		if (bOnlyIfDisplayed) {
			// filtering the points to retain only the visible points
			if (!isDisplayed(inThisCanvas)) return null ;
		}

		// Recorded before streaming, because streaming loads the bytes through iterator().
		boolean bLoadedForThisPurpose = !isLoaded() ;
		IRvSpatialIndexingProvider filteredRecords = this ;
		Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes, intersectMode, layerPredicate, getBoundingBox(true), getProject()) ;
		// A predicate that can never match returns null without reading points.
		if (pointPredicate == RvClippingManager.predicateAlwaysFalse) return null ;
		if (pointPredicate != null) filteredRecords = filteredRecords.filtered(pointPredicate);
		if (bFilteredWithMask) filteredRecords = filteredRecords.filtered(rec -> rec.isAnyFieldTrue(mask));
		List<IRvSpatialIndexingRecord> relatedRecords = filteredRecords.stream(granularity, bParallel)
				.map(mapper).collect(Collectors.toList());
		// Bytes loaded only for this call are unloaded at once, or handed to the caller's map to
		// unload later through unloadPoints.
		if (bLoadedForThisPurpose) {
			if (temporarilyLoadedNodes == null) {
				unloadNodeEigenPointCloud() ;
			} else {
				temporarilyLoadedNodes.put(getNode(), getNode()) ;
			}
		}

		return relatedRecords ;
	}
	
	/**
	 * Same as {@link #getPoints(int, boolean, int, Function, boolean, boolean, RvCanvas3D, Map, List, IRvRegion.IntersectMode, List, Predicate, boolean)}
	 * Here a {@link RvOctreeContext} which will acquire the layer and clipping datas 
	 * TODO determine if the {@link RvClippingManager} could have that job instead (requires an aditional parameter)
	 * 
	 * @param granularity
	 * @param mapper
	 * @param bOnlyIfLoaded
	 * @param bOnlyIfDisplayed
	 * @param inThisCanvas
	 * @param temporarilyLoadedNodes
	 * @return
	 */
	public List<IRvSpatialIndexingRecord> getPoints(RvOctreeContext context
			, int granularity
			, Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper
			, boolean bOnlyIfLoaded
			, boolean bOnlyIfDisplayed
			, RvCanvas3D inThisCanvas
			, Map<OctreeNode, OctreeNode> temporarilyLoadedNodes)
	{
		throw new NotImplementedException("Needs context.getPointPredicate(this)") ;
	}

	
	/**
	 * Computes the hovered record
	 * @param origin
	 * @param direction
	 * @param locator
	 * @param minDistance
	 * @param maxDistance
	 * @param planarDistanceThresholdAt1m
	 * @param granularity
	 * @param bFilteredWithMask
	 * @param mask
	 * @param pointPickingInfluenceAt1meterDistance
	 * @param bConic
	 * @param temporarilyLoadedNodes
	 * @param insideTheseVolumes
	 * @param intersectMode
	 * @param outsideTheseVolumes
	 * @param layerPredicate
	 * @return
	 */
	public IRvSpatialIndexingRecord getHoveredRecord(Points.Point3d origin
			, Vectors.Vector3d direction
			, RvLocator locator
			, double minDistance
			, double maxDistance
			, double planarDistanceThresholdAt1m
			, int granularity
			, boolean bFilteredWithMask
			, int mask
			, double pointPickingInfluenceAt1meterDistance
			, boolean bConic
			, Map<OctreeNode, OctreeNode> temporarilyLoadedNodes
			, List<RegionContainer> insideTheseVolumes // clipping items stack (such REMOVE VALUES clipping) 
			, IRvRegion.IntersectMode intersectMode// clipping items union (such KEEP VALUES clipping)
			, List<RegionContainer> outsideTheseVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate
	)
	{
		throw new NotImplementedException("Needs to be aligned with existing code in RvPointCloudOctreeNode") ;
	}
	
	
	/**
	 * Get the point in the cloud that is covered by the view point and ray direction.
	 * The pick ray is converted to the data space, then the picked point is transformed with {@code mtxDestCSToData}.
	 */
	public IRvSpatialIndexingRecord getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking, Matrices.Mat4d mtxDataToDestCS, Matrices.Mat4d mtxDestCSToData
			, List<RegionContainer> insideTheseVolumes // clipping items stack (such REMOVE VALUES clipping) 
			, IRvRegion.IntersectMode intersectMode// clipping items union (such KEEP VALUES clipping)
			, List<RegionContainer> outsideTheseVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate
	)
	{
		RvProject project = getProject() ;
		RvPickRayParam pickRayParamCommon  = paramPicking.pickRayParam ;
		
		// The ray is converted into the data system and put in paramPicking only for the pick
		// call, then the original ray is restored.
		RvPickRayParam pickRayParamData = paramPicking.pickRayParam.commonToData(project) ;
		pickRayParamData.applyMatrix(mtxDestCSToData);
		paramPicking.pickRayParam = pickRayParamData ;

		IRvSpatialIndexingRecord pickedRecordInDataSystemOrig = getPickedPoint(paramPicking, null, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate) ;
		paramPicking.pickRayParam = pickRayParamCommon;
		if (pickedRecordInDataSystemOrig == null) return null ;	
		// Without a destination matrix the picked record is returned in data coordinates.
		if (mtxDestCSToData == null) return pickedRecordInDataSystemOrig ;	
		
		// create a mutable copy to have a data manipulation
		IRvMutableSpatialIndexingRecord pickedRecordInDataSystem = new IRvMutableSpatialIndexingRecord.Enrich(pickedRecordInDataSystemOrig) ;

		double x = RvMatrixTransformation.getTransformedX(pickedRecordInDataSystem.getXD(), pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData) ;
		double y = RvMatrixTransformation.getTransformedY(pickedRecordInDataSystem.getXD(), pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData) ;
		double z = RvMatrixTransformation.getTransformedZ(pickedRecordInDataSystem.getXD(), pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData) ;
		// Coordinates are narrowed to float when stored.
		pickedRecordInDataSystem.setCoord((float)x, (float)y, (float)z) ;
		
		return pickedRecordInDataSystem ;
	}


	public SubSourceDescriptor<Path> getDescriptor() 
	{ 
		return new SubSourceDescriptor<Path>(StreamResource.Source.GENERIC, getFile(), getByteRange(), IRvFileExt.NONE) ; 
	}
	
	/**
	 * Byte range from the data index to index plus byte length, for example 4096 and 16000 give
	 * 4096 to 20096.
	 */
	private LongRange getByteRange() { return new LongRange(getDataIndex(), (getDataIndex()+getDataByteLength())) ; }


	@Override
	public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource1) { return m_ownerOCL.stillNeedsData(resource1) ; }

	public TimedOwner<RvOctreeNodeCLBuffers> touchOwner()
	{
		// Creates the owner on first use, otherwise extends its lifetime by 5000 ms by default.
		if (m_ownerOCL == null) { m_ownerOCL = new TimedOwner<RvOctreeNodeCLBuffers>(s_lifetimeMilliOCL) ; }
		else m_ownerOCL.refresh(s_lifetimeMilliOCL) ;
		return m_ownerOCL ;
	}

	public static RvPointCloudPayload createBlank() { return new RvPointCloudPayload((OctreeNode)null) ; }
	public static RvPointCloudPayload getPayload(@NotNull OctreeNode node) { return (RvPointCloudPayload)node.getPayload() ; }

	/**
	 * Unloads the points of the temporarily loaded nodes
	 * @param temporarilyLoadedNodes
	 */
	public static void unloadPoints(Map<OctreeNode, OctreeNode> temporarilyLoadedNodes)
	{
		for (Map.Entry<OctreeNode, OctreeNode> entry : temporarilyLoadedNodes.entrySet())
		{
			OctreeNode node = entry.getValue() ;
			// Null values in the map are skipped.
			if (node == null) continue ;
			RvPointCloudPayload p = getPayload(node) ;
			// Non-forced, so nodes locked in RAM keep their bytes.
			p.unloadNodeEigenPointCloud() ;
		}
	}
	public static OctreeNode cloneStatic(@NotNull OctreeNode nodeSource)
	{
		// The payload is copied separately and then linked back to the new node, so the copy does
		// not point at the source node.
		OctreeNode nodeDest = new OctreeNode(nodeSource) ;
		RvPointCloudPayload payloadSrc = getPayload(nodeSource) ; 
		RvPointCloudPayload payloadDest = new RvPointCloudPayload(payloadSrc) ;
		nodeDest.setPayload(payloadDest);
		payloadDest.setNode(nodeDest) ;
		return nodeDest ;
	}
	
}
