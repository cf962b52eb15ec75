/*
 * Wraps a disk-backed point-cloud octree for one acquisition directory and answers spatial
 * queries, picking, export and layer display on top of it. Construction builds an
 * RvOctreeSerializer whose target octree is the state behind every query, and loadHeavy fills that
 * octree from the folder and then reads the layer map (name, id, color). Point queries first
 * collect candidate nodes from the octree by volume and depth, then pull records from each node
 * using the search parameters' mapper, mask and volumes. Color and visibility changes run on one
 * worker thread held in m_currentUpdateThread. A new request interrupts a running one, and each
 * request returns a future that completes once the 3D canvases are refreshed. A Swing tree-table
 * window lists the layers grouped by floor and drives those visibility and color updates.
 */
package util.indexation;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.project.RvProject;

import demolition.RvClippingManager;

import event.RvContextMenuEvent;

import io.files.CloudFileFormat;
import io.files.E57Reader;
import io.project.IRvProject;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.tree.TreePath;

import octree.PickPointCloudParameters;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jdesktop.swingx.JXTreeTable;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.popup.IRvMenuItem;
import util.debug.StopWatch;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

public class RvOctreeSpatialIndexingHelper extends RvSpatialIndexingHelper
{
	/**
	 * Fallback layer-map file name, read only when _layerMap.txt is absent from the root
	 * directory.
	 */
	public static final String FILENAME_LOC_IDS = "locatorIds.txt";
	private final static int[] tabPuissance2 = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 } ;
	private final static int approxCompressionRate = 8;
	private final static int bufferedCellContentManagerTotalAllowedSize = 1000000000;
	
	private RvProject m_project = null;
	private Path m_rootDir;
	private String m_acquisitionKey = "";
	private String m_format = ".oc";
	private double m_limitGranularity = 0.001 ;
	private int m_iStartDepthConcat = 5 ;
	private int m_iConcatStep = 2 ;
	private int m_iConcatType = 1 ;
	HashMap<String, Set<RvPointCloudOctreeNode>> m_finalFileMap ; 
	private long m_storageCapacityLimit = 10000000 ;
	private double m_emptyingCoeff = 0.1 ;
	private int m_nbWritting = 1 ;
	private RvMutable.Int m_folderCounter = new RvMutable.Int(0) ;
	private final int m_folderCapacityMax = 5000 ; 
	private RvMutable.Int m_nbFilesInCurrentFolder = new RvMutable.Int(0) ;
	
	/**
	 * Layer window currently shown. The panel's own setVisible override sets and clears it, so
	 * layerMapWindows can reuse an open window instead of building a second one.
	 */
	private RvLinkagePanel m_currentLinkagePanel;
	/**
	 * Single worker for color and visibility refreshes, shared by updateOctreeColors and
	 * UpdateVisibleLayers; starting either one interrupts a worker that is still alive.
	 */
	private Thread m_currentUpdateThread;
	
	/**
	 * Highest id seen by the last readLayerMap call, or -1 if none. It is static, so all instances
	 * share it, and getColorLayers sizes its color table from it.
	 */
	private static int s_highestLayerId;
	
	/**
	 * Created in instantiateOctree; its target is the octree that getOctree returns and that every
	 * query, export and display update works on.
	 */
	private RvOctreeSerializer<RvPointCloudOctree> m_serLoad ;
	
	@Override 
	public RvProject getProject()
	{
		return( m_project ) ;
	}
	
	public Path getRootDir()
	{
		return( m_rootDir ) ;
	}
	@Override
	public String acquisitionKey()
	{
		return( m_acquisitionKey ) ;
	}
	public void setLimitGranularity( double limitGranularity )
	{
		m_limitGranularity = limitGranularity ;		
	}
	public void setStartDepthConcat( int iStartDepthConcat )
	{
		m_iStartDepthConcat = iStartDepthConcat ;
	}
	public void setConcatStep( int concatenateStep )
	{
		m_iConcatStep = concatenateStep ;		
	}
	public void setConcatMethodType( int iConcatType )
	{
		m_iConcatType = iConcatType ;		
	}	
	public void setStorageCapacityLimit( long storageCapacityLimit )
	{
		m_storageCapacityLimit = storageCapacityLimit ;		
	}
	public long getStorageCapacityLimit()
	{
		return( m_storageCapacityLimit ) ;		
	}
	@Override
	public RvPointCloudOctree getOctree()
	{
		return( m_serLoad==null ? null : m_serLoad.getTarget() ) ;
	}
	public RvOctreeSerializer<RvPointCloudOctree> getSerializer()
	{
		return( m_serLoad ) ;
	}
	/**
	 * When bCreateOctreeNow is true, the octree is also loaded from rootDir during construction,
	 * so the constructor then includes the folder read.
	 */
	public RvOctreeSpatialIndexingHelper( RvProject project, Path rootDir, String acquisitionKey, String format, boolean bCreateOctreeNow )
	{
		init( project, rootDir, acquisitionKey, format, bCreateOctreeNow ) ;
	}
	/**
	 * Takes directory, key and cell format from params. With no project, the serializer is named
	 * New Octree.
	 */
	public RvOctreeSpatialIndexingHelper( SpatialIndexingParams params, boolean bCreateOctreeNow )
	{
		init( null, params.indexationDir, params.acquisitionKey, params.cellFormat, bCreateOctreeNow ) ;
	}
	@Override
	public boolean loadHeavy( @Nullable Consumer<Float> progressHandler  ) 
	{		
		try
		{
			// The handler receives build progress; init passes null when loading at construction.
			m_serLoad.setProgressHandler( progressHandler ) ;
			m_serLoad.buildOctreeFromFolder() ;
			RvPointCloudOctree octree2 = getOctree() ;
			// After the build, the root propagates this octree to every node. A missing root is
			// only logged, and the method still goes on to read the layer map and return true.
			if ( octree2.hasRoot() ) 
				octree2.getRoot().propagateTheRootToAllNodes( octree2 ) ;
			else
				Rvlog.logger.error( "Octree failed to load." ) ;
		} 
		catch( IllegalArgumentException e ) 
		{
			// Only an IllegalArgumentException from the build gives false, and in that case
			// m_layernames is left as it was.
			return( false ) ;
		}
		
		// _layerMap.txt takes precedence and locatorIds.txt is tried only when it does not exist.
		// With neither file, the map becomes empty rather than null.
		Path layerMapFileName = getRootDir().resolve( "_layerMap.txt" ) ;
		File layerMapFile = layerMapFileName.toFile() ;
		if ( !layerMapFile.exists() )
		{
			layerMapFileName = getRootDir().resolve( RvOctreeSpatialIndexingHelper.FILENAME_LOC_IDS ) ;
			layerMapFile = layerMapFileName.toFile() ;
		}
		if ( layerMapFile.exists() )
		{
			m_layernames = readLayerMap( layerMapFile ) ;
		} 
		else
		{
			m_layernames = new HashMap<String, Layer>() ;
		}
		return( true );
	}
		
	/**
	 * Reuses the open window if there is one, otherwise builds a new one from the current layer
	 * map. Showing the panel records it in m_currentLinkagePanel through its setVisible override.
	 */
	public synchronized void layerMapWindows()
	{		
		RvLinkagePanel activityLinkagePanel ;
		if (m_currentLinkagePanel == null) {
			activityLinkagePanel = createLinkagePanel();
		} else {
			activityLinkagePanel = m_currentLinkagePanel;
		}
		activityLinkagePanel.setVisible(true);
		activityLinkagePanel.toFront();
	}
	
	public void colorizeClouds( Color clr )
	{
		// Recolors every displayed record with clr scaled by its intensity. The work runs on the
		// update thread and this method returns before it finishes.
		Function<IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> transformEntire = createTransformColorize( clr ) ;
		updateOctreeColors( transformEntire );
	}
	
	@Override
	public void cleanBufferedData() 
	{ 
		if ( getOctree()!=null )
		{
			getOctree().clear();
		}
	}
	
	@Override
	public boolean isVisitingModeAvailable()
	{
		return true ;
	}
	/**
	 * Collects records from octree nodes at any depth that may meet the isolation volumes. Unlike
	 * the protected overloads, it reports no task progress and returns null only when there is no
	 * octree.
	 */
	@Override
	public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords( @NotNull RvPointSearchParameters params )
	{
		List<RegionContainer> isolationVolumes    = params.getIsolationVolumes() ;
		List<RegionContainer> exclusionVolumes    = params.getExclusionVolumes() ;
		Predicate<IRvSpatialIndexingRecord> conditionOnMask   = params.getConditionOnMask() ;
		int                                 granularity       = params.getGranularity() ;
		Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes = params.getLoadNodeMap() ; 
		Function<? super IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> mapper = params.getMapper() ;
		if (getOctree()==null) 
		{
			return( null );
		}
		Set<RvOctreeNode> NodeLists = getOctree().getNodesPossiblyIntersectingVolumes( isolationVolumes ); 
		List<IRvSpatialIndexingRecord> recordsInside = new ArrayList<>() ;
		for( RvOctreeNode node : NodeLists )
		{
			// The node itself filters by isolation volumes (union), exclusion volumes and mask,
			// and applies the mapper; null or empty results are skipped.
			List<IRvSpatialIndexingRecord> ptTmp = ( (RvPointCloudOctreeNode)node ).getPoints( granularity, true, mapper, false, false, null, temporarilyLoadedNodes, isolationVolumes, IRvRegion.IntersectMode.UNION, exclusionVolumes, conditionOnMask, null ) ;
			if ( (ptTmp!=null) && (ptTmp.size()>0) )
			{
				recordsInside.addAll( ptTmp ) ;
			}
		}
		return( recordsInside );
	}

	/**
	 * Builds a pick ray from the eye along the direction and lets the root node search it between
	 * the two pivot distances. Returns null when there is no octree or no root.
	 */
	@Override
	public IRvSpatialIndexingRecord getPickedPoint( Points.Point3d eyeInDataSystem, Vectors.Vector3d directionInDataSystem, double distanceToPivotMin, double distanceToPivotMax, float neighborhoodRadiusAt1meterRange, int pickShape, RvLocator locator, boolean bOnlyLoadedNodes, List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, Predicate<IRvSpatialIndexingRecord> layerPredicate ) 
	{
		if ( (getOctree()==null) || (getOctree().getRoot()==null) )
		{
			return null ;
		}
		RvPickRayParam pickRayParam = new RvPickRayParam( eyeInDataSystem, directionInDataSystem ) ;
		PickPointCloudParameters paramPicking = new PickPointCloudParameters( pickRayParam, distanceToPivotMin, distanceToPivotMax, pickShape, conditionOnMask, bOnlyLoadedNodes ) ;
		return getOctree().getRoot().getPickedPoint( paramPicking, null, locator, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate );
	}

	/**
	 * Merges the stored bounding box of each reader that has a valid one, and computes the box
	 * point by point only for the readers that do not.
	 */
	public static RvBoundingBox getGlobalBoundingBoxFromE57( List<E57Reader> e57ReaderList, Consumer<Double> progress )
	{
		long pointsToCompute = 0, progressCount = 0 ;
		double progressPercentage = 0 ;
		RvBoundingBox bb = new RvBoundingBox() ;
		Points.Point3d point3d = new Points.Point3d() ;
		List<E57Reader> E57NeedBB = new ArrayList<>() ;
		// First pass: merge valid stored boxes and count the points of readers lacking one, so
		// progress covers only the points that must be scanned.
		for ( E57Reader e57Reader : e57ReaderList )
		{			
			RvBoundingBox bb2 = e57Reader.getBB() ;
			if( (bb2!=null) && bb2.isValid() )
			{
				bb.add( bb2 ) ;
			}
			else
			{
				E57NeedBB.add( e57Reader ) ;
				for ( E57Reader.PointsPrototype proto : e57Reader.getAllPointsProto() )
				{
					pointsToCompute += proto.recordCount() ;
				}
			} 
		}
		// Second pass reads every point of those readers in global coordinates. Progress is a
		// fraction: with 1000 points to scan it reaches 0.5 after 500. The consumer is called once
		// per point, so it must be non-null whenever any reader lacks a valid box.
		for ( E57Reader e57Reader : E57NeedBB )
		{
			for ( E57Reader.PointsPrototype proto : e57Reader.getAllPointsProto() )
			{
				Iterator<E57Reader.PointInfo> pointIterator = proto.getPointIterator( null ) ;
				while ( pointIterator.hasNext() )
				{
					E57Reader.PointInfo info = pointIterator.next() ;
					point3d.set( info.getGlobalX(), info.getGlobalY(), info.getGlobalZ() ) ;
					bb.add( point3d ) ;
					progressCount += 1 ;
					progressPercentage = (double)(progressCount) / (double)(pointsToCompute) ;
					progress.accept( progressPercentage ) ;
				}
			}
		}
		return( bb ) ;
	}	
	
	/**
	 * Adds a layer only if the name is new. Its id is the map size plus one, so with three layers
	 * the next one gets id 4. An existing name is left unchanged.
	 */
	public void addLayerName( String name )
	{		
		if ( !m_layernames.containsKey( name ) )
		{
			int index = m_layernames.size() + 1 ;
			m_layernames.put( name,  new Layer( index, name ) );
		}		
	}
	public int layerNum()
	{
		// Zero before any layer map has been loaded.
		if ( m_layernames != null )
		{
			return( m_layernames.size() );
		}
		else
		{
			return( 0 );
		}
	}

	protected void forEachLeafNodeRecord( Consumer<IRvSpatialIndexingRecord> whatToDo, @NotNull RvPointSearchParameters pointSearchParams, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, int nbParentsFromLeafNode, boolean bParallelWhenPossible )
	{
		if ( getOctree()==null ) 
		{
			return;
		}
		// Delegates the leaf traversal to the octree; does nothing when there is no octree.
		getOctree().forEachLeafNodeRecord( whatToDo, pointSearchParams, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, nbParentsFromLeafNode, bParallelWhenPossible ) ;
	} 
	
	protected void forEachVoxelRecord( Consumer<IRvSpatialIndexingRecord> whatToDo, @NotNull RvPointSearchParameters pointSearchParams, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, double voxelApproxSize, int nbDepthLevelsToConsider, boolean bParallelWhenPossible )
	{
		if ( getOctree()==null ) 
		{
			return;
		}
		// Delegates the voxel traversal to the octree; does nothing when there is no octree.
		getOctree().forEachVoxelRecord( whatToDo, pointSearchParams, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, voxelApproxSize, nbDepthLevelsToConsider, bParallelWhenPossible ) ;
	}
	
	/**
	 * Selects candidate nodes with the octree's leaf search, passing nbParentsFromLeafNode
	 * through. It then gathers their records through the private helper, which advances the task
	 * progress up to progressWhenDone.
	 */
	protected List<IRvSpatialIndexingRecord> getSpatialIndexingRecords( @NotNull RvPointSearchParameters params, int nbParentsFromLeafNode )
	{
		if ( getOctree()==null ) 
		{
			return( null );
		}
		List<RegionContainer> insideTheseVolumes    = params.getIsolationVolumes() ;
		List<RegionContainer> outsideTheseVolumes   = params.getExclusionVolumes() ;
		params.getDestinationProject() ;
		Predicate<IRvSpatialIndexingRecord> conditionOnMask   = params.getConditionOnMask() ;
		RvTask                              task              = params.getTask() ;
		int                                 progressWhenDone  = params.getProgressWhenDone() ;
		int                                 granularity       = params.getGranularity() ;
		Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes = params.getLoadNodeMap() ; 
		Function<? super IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> mapper = params.getMapper() ;
		Set<RvOctreeNode> NodeLists = getOctree().getLeafNodesPossiblyIntersectingVolumes( insideTheseVolumes, nbParentsFromLeafNode );
		if (NodeLists==null) 
		{
			// Even without candidates, the task is moved to progressWhenDone before null is
			// returned.
			if (task!=null) task.getNotif().setPercent( progressWhenDone );
			return( null ) ;
		}
		List<IRvSpatialIndexingRecord> recordsInside = new ArrayList<IRvSpatialIndexingRecord>() ;
		getSpatialIndexingRecords( insideTheseVolumes, IRvRegion.IntersectMode.UNION, outsideTheseVolumes, conditionOnMask, null, NodeLists, recordsInside, task, progressWhenDone, mapper, temporarilyLoadedNodes, granularity );
		return( recordsInside ) ;
	}

	/**
	 * Converts an approximate voxel size into a depth window of nbDepthLevelsToConsider levels,
	 * then gathers records from the nodes in that window through the private helper.
	 */
	protected List<IRvSpatialIndexingRecord> getSpatialIndexingRecords( @NotNull RvPointSearchParameters params, double voxelApproxSize, int nbDepthLevelsToConsider )
	{
		List<RegionContainer> insideTheseVolumes    = params.getIsolationVolumes() ;
		List<RegionContainer> outsideTheseVolumes   = params.getExclusionVolumes() ;
		params.getDestinationProject() ;
		Predicate<IRvSpatialIndexingRecord> conditionOnMask   = params.getConditionOnMask() ;
		RvTask                              task              = params.getTask() ;
		int                                 progressWhenDone  = params.getProgressWhenDone() ;
		int                                 granularity       = params.getGranularity() ;
		Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes = params.getLoadNodeMap() ; 
		Function<? super IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> mapper = params.getMapper() ;
		if ( getOctree()==null ) 
		{
			return( null );
		}
		int depthMax = getOctree().getDepthMax() ;
		int suggestedDepth = getOctree().getDepth( voxelApproxSize ) ;
		// The depth suggested for the voxel size is capped at the deepest level actually present.
		int relatedDepth = Math.min( suggestedDepth, depthMax ) ;
		int toThisDepthIncluded = relatedDepth + nbDepthLevelsToConsider ;
		// When the window would go past the deepest level, it is shifted up rather than cut, but
		// never above the root's depth; at that limit its end can still exceed depthMax. Example:
		// depthMax 10, suggested depth 9 and 3 levels gives 9..12, which is shifted to 7..10.
		if( toThisDepthIncluded > depthMax )
		{
			int offsetDepth = ( toThisDepthIncluded - depthMax ) ;
			relatedDepth = ( relatedDepth - offsetDepth ) ;
			relatedDepth = Math.max( relatedDepth, getOctree().getRoot().getDepth() ) ;
			toThisDepthIncluded = ( relatedDepth + nbDepthLevelsToConsider ) ;
		}
		Set<RvOctreeNode> NodeLists = getOctree().getNodesPossiblyIntersectingVolumes( relatedDepth, toThisDepthIncluded, insideTheseVolumes );
		if (NodeLists==null) 
		{
			if (task!=null) task.getNotif().setPercent( progressWhenDone );
			return( null ) ;
		}
		List<IRvSpatialIndexingRecord> recordsInside = new ArrayList<IRvSpatialIndexingRecord>() ;
		getSpatialIndexingRecords( insideTheseVolumes, IRvRegion.IntersectMode.UNION, outsideTheseVolumes, conditionOnMask, null, NodeLists, recordsInside, task, progressWhenDone, mapper, temporarilyLoadedNodes, granularity );
		return( recordsInside ) ;
	}
	
	/**
	 * Takes an explicit depth range, both ends included, and otherwise gathers records like the
	 * other overloads.
	 */
	public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords( @NotNull RvPointSearchParameters params, int fromThisDepth, int toThisDepthIncluded )
	{
		List<RegionContainer> insideTheseVolumes     = params.getIsolationVolumes() ;
		List<RegionContainer> outsideTheseVolumes    = params.getExclusionVolumes() ;
		params.getDestinationProject() ;
		Predicate<IRvSpatialIndexingRecord> conditionOnMask = params.getConditionOnMask() ;
		RvTask                              task            = params.getTask() ;
		int                                 progressWhenDone = params.getProgressWhenDone() ;
		int                                 granularity      = params.getGranularity() ;
		Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes = params.getLoadNodeMap() ; 
		Function<? super IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> mapper = params.getMapper() ;
		if ( getOctree()==null ) 
		{
			return( null );
		}
		Set<RvOctreeNode> NodeLists = getOctree().getNodesPossiblyIntersectingVolumes( fromThisDepth, toThisDepthIncluded, insideTheseVolumes );
		if (NodeLists==null) 
		{
			if (task!=null) task.getNotif().setPercent( progressWhenDone );
			return( null ) ;
		}
		List<IRvSpatialIndexingRecord> recordsInside = new ArrayList<IRvSpatialIndexingRecord>() ;
		getSpatialIndexingRecords( insideTheseVolumes, IRvRegion.IntersectMode.UNION, outsideTheseVolumes, conditionOnMask, null, NodeLists, recordsInside, task, progressWhenDone, mapper, temporarilyLoadedNodes, granularity );
		return( recordsInside ) ;
	}
	
	/**
	 * Exports the points inside isolation volumes as ASCII PTS or XYZ. On success it returns a
	 * configuration holding the point count and bounding box; any abort, cancellation or I/O error
	 * returns null.
	 */
	public RvConfigurationManager createPointCloudFile( List<RegionContainer> insideTheseVolumes, boolean bFilteredWithMask, int mask, Path pathOut, RvTask task, IRvProject project, IRvPointQualityFilter pointQualityFilter, CloudFileFormat formatExport )
	{
		if ( RvUtil.isNullOrEmpty( insideTheseVolumes ) ) 
		{
			return( null );
		}
		// Every container must be an isolation volume; one that is not aborts the export.
		for (RegionContainer cont : insideTheseVolumes)
		{
			if ( !cont.isIsolated() )
			{
				Rvlog.logger.error( "At least 1 container is not of type 'isolation' : action aborted" );
				return( null );
			}
		}
		Path pathOutParent = pathOut.getParent() ;
		String filename = pathOut.getFileName().toString() ;
		Path pathOutTmp = pathOutParent.resolve( filename + "_tmp" ) ;
		Path currPathOut = pathOut ;
		// PTS needs the point count on its first line, which is known only after writing, so
		// points go to a _tmp file first. XYZ is written straight to pathOut, and any other format
		// returns null.
		switch (formatExport)
		{
			case PTS :
				currPathOut = pathOutTmp; break;
			case XYZ :
				currPathOut = pathOut;    break;
			default :
				Rvlog.logger.error( "Unsupported cloud file format: " + ( formatExport==null ? "null" : formatExport.toString() ) );
				return( null );
		}
		// ===== Start the task and initialise the parameters
		if (task!=null) task.setCancellable( true );
		if ( (project==null) || RvUtil.isNullOrEmpty( insideTheseVolumes ) ) 
		{
			return( null );
		}
		// A null progress handle from startTaskProg aborts before any file is opened.
		RvUtilPointCloud.TaskProgress taskProgress = RvUtilPointCloud.startTaskProg( task );
		if ( taskProgress==null ) 
		{
			return( null );
		}
		if ( getOctree()==null ) 
		{
			return( null );
		}
		// ===== Get a list of the nodes possibly intersecting the volumes, and write them to the disk
		Set<RvOctreeNode> nodeLists = getOctree().getNodesPossiblyIntersectingVolumes( insideTheseVolumes );
		if (nodeLists==null) 
		{
			if (task!=null) task.setCancellable( true ); 
			return( null );
		}
		int percent = 0 ;
		int nbPts = 0 ;
		RvBoundingBox bb = new RvBoundingBox() ;
		// Try-with-resources closes the writer before the PTS step reopens the same file for
		// reading.
		try ( BufferedWriter writer = new BufferedWriter( new FileWriter( currPathOut.toFile() )) )
		{
			List<RegionContainer> insideTheseVolumesAsRegions = new ArrayList<>() ;
			for (RegionContainer cont : insideTheseVolumes)
			{
				insideTheseVolumesAsRegions.add( cont );
			}
			Predicate<IRvSpatialIndexingRecord> conditionOnMask = RvClippingManager.getMaskPredicate( bFilteredWithMask, mask ) ;
			boolean bFirst = true ;
			boolean bGrayscale = true ;
			List<IRvSpatialIndexingRecord> ptTmp ;
			// The counter starts at -1 and is incremented first, so percent is computed from the
			// current node's index. With 10 nodes it reads 0 after the first node and 90 after the
			// last. Nodes yielding no points skip the update.
			int nbProcessedNodes = -1 ;
			for( RvOctreeNode node : nodeLists )
			{
				nbProcessedNodes++ ;
				// Cancellation is checked before each node, and a cancelled export returns null.
				if ( (task!=null) && task.isRequestingCancellation() )
				{
					task.setCancellable( true );
					return( null ) ;
				}
				// Uses granularity 1 and the Default record constructor as mapper. Only the
				// isolation volumes and the mask predicate filter points; no exclusion volumes are
				// applied.
				ptTmp = ( (RvPointCloudOctreeNode)node ).getPoints( 1, true, IRvSpatialIndexingRecord.Default::new, false, false, null, null, insideTheseVolumesAsRegions, IRvRegion.IntersectMode.UNION, null, conditionOnMask, null ) ;
				if ( RvUtil.isNullOrEmpty( ptTmp ) )
				{
					continue ;
				}
				// The first non-empty node decides whether the cloud is written as grayscale
				if (bFirst)
				{
					for(IRvSpatialIndexingRecord rec : ptTmp)
					{
						Color c = new Color( rec.getColor() ) ;
						if ( (c.getRed()!=c.getGreen()) || (c.getRed()!=c.getBlue()) )
						{
							bGrayscale = false ;
							break ;
						}
					}
					bFirst = false ;
				}
				// Each batch is appended as text. bb grows with the same records, so the returned
				// box spans exactly the exported points.
				RvPointCloudBaseSupportFields.appendRecordsAscii( writer, ptTmp, bGrayscale ) ;
				nbPts += ptTmp.size() ;
				bb.add( ptTmp ) ;
				if (task!=null)
				{
					task.setCancellable( true );
					percent = (int)( 100.0F * nbProcessedNodes/nodeLists.size() ) ;
					task.getNotif().setPercent( percent ) ;
				}
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error( "Error in export point cloud in file : " + Rvlog.toString( e ) );
			if (task!=null) task.setCancellable( true );
			return( null ) ;
		}
		// Copies the temporary file line by line behind a first line holding nbPts, then deletes
		// it.
		if (formatExport==CloudFileFormat.PTS)
		{
			try
			{
				File inFile = currPathOut.toFile() ;
				FileInputStream fis = new FileInputStream(inFile) ;
				BufferedReader in = new BufferedReader( new InputStreamReader( fis ) ) ;
		    
				FileOutputStream fos = new FileOutputStream( pathOut.toFile() ) ;
				PrintWriter out = new PrintWriter( fos ) ;
				out.println( Integer.toString( nbPts ) );
				String thisLine = "" ;
				while ((thisLine = in.readLine()) != null) 
				{ 
					out.println( thisLine );
				}
				out.flush();
				out.close() ;
				in.close() ;
				// checkError is read after close because PrintWriter reports write failures
				// through this flag rather than by throwing.
				if (out.checkError()) throw new IOException( "error writing file : " + pathOut ) ;
				// The temporary file is deleted only after a full copy. If an error occurs, it is
				// logged and the method returns null.
				inFile.delete() ;
			}
			catch(Exception e)
			{
				Rvlog.logger.error( "error in createPointCloudFile" );
				Rvlog.logger.error( Rvlog.toString( e ) );
				if (task!=null) task.setCancellable( true );
				return( null ) ;
			}
		}
		// ===== End
		if (task!=null) task.setCancellable( true  );
		// The result carries the point count and the bounding box of the exported points.
		RvConfigurationManager resultMgr = new RvConfigurationManager() ;
		resultMgr.setConfigurationItem( "NB POINTS HR", nbPts ) ;
		resultMgr.setConfigurationItem( "BOUNDING BOX", bb ) ;
		return( resultMgr ) ;
	}

	@Override 
	@NotNull
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.empty();
	}

	@Override 
	public String contextDependentType()
	{
		return( null ) ;
	}

	@Override
	public Object invoke( String name, String... params )
	{
		return( null ) ;
	}

	@Override 
	@NotNull
	public Collection<IRvMenuItem> getContextualMenuItems( RvContextMenuEvent e )
	{
		return Collections.emptyList();
	}

	/**
	 * instantiateOctree must run before loadHeavy, since loadHeavy reads and fills the
	 * serializer's target.
	 */
	private void init( RvProject project, Path rootDir, String acquisitionKey, String format, boolean bLoadOctreeNow )
	{
		m_rootDir = rootDir ;
		m_project = project ;
		m_acquisitionKey = acquisitionKey ;
		m_format = format ;
		instantiateOctree() ;
		if ( bLoadOctreeNow )
		{
			loadHeavy( null ) ;
		}
	}
	/**
	 * Creates a serializer for the root directory and links its octree back to the project and to
	 * this helper. The serializer is named after the project, or New Octree when there is none.
	 */
	private final void instantiateOctree()
	{
		m_serLoad = new RvOctreeSerializer<>( RvPointCloudOctree.class, getRootDir() );
		RvPointCloudOctree octree = getOctree() ;
		octree.setProject( m_project ) ;
		octree.setSpatialIndexingHelper( this ) ;
		m_serLoad.setName( m_project==null ? "New Octree" : m_project.getName() );
	}


	/**
	 * Builds the layer window: a root node with one child per floor and one grandchild per layer,
	 * plus a colorize toggle and a click handler on the display column. Observers registered on
	 * each Layer keep the check marks in step with later display changes.
	 */
	private RvLinkagePanel createLinkagePanel()
	{
		String rootObj = "root" ;
		String[] cNames = { "Nom", "Afficher" } ;		
		RvAlternateTableModel model = new RvAlternateTableModel( new RvAlternateTableNode( rootObj, false, false ), cNames );
		RvAlternateTableNode rootEntry = model.getRootEntry() ;
		for (Map.Entry<String, Layer> entries : m_layernames.entrySet()) 
		{
			String key = entries.getKey() ;
			Layer layer = entries.getValue() ;
			// Keys of the form floor/layer go under their floor node, and keys without a slash go
			// under a shared layers node. With more than one slash, only the first two parts are
			// used.
			String[] split = key.split("\\/") ;
			String floorName ;
			String layerName ;
			if (split.length == 1)
			{
				floorName = "layers" ;
				layerName = split[0] ;
			}
			else
			{
				floorName = split[0] ;
				layerName = split[1] ;
			}			
			RvAlternateTableNode floorNode ;
			RvAlternateTableNode nodeForFloor = rootEntry.contains( floorName );
			// A new floor node takes its initial check state from the first layer met for that
			// floor; later changes come from the floor observer.
			if ( nodeForFloor == null )
			{
				floorNode = new RvAlternateTableNode( floorName, false, false ) ;
				floorNode.setCheck( layer.displayed ) ;
				rootEntry.getChildren().add( floorNode ) ;
			} 
			else
			{
				floorNode = nodeForFloor ;
			}
			// Marks the floor checked when any displayed layer's layerName starts with the floor
			// name.
			Observer floorObserver = (o,v) -> 
			{
				floorNode.setCheck( m_layernames.values().stream().anyMatch( l -> l.isDisplayed() && l.layerName.startsWith( floorName ) ) );
			};
			layer.addObserver( floorObserver );
			
			// The node keeps the full key as its object, which getLayerForNode uses to find the
			// layer. The table shows only the part after the slash.
			RvAlternateTableNode subEntry = new RvAlternateTableNode( key, false, true ) {
					@Override
					public String toString() { return layerName ; }
				};
			floorNode.getChildren().add( subEntry ) ;
			// Mirrors the layer's display flag on its row and shows its color only while a point
			// transformer is active on the octree. It runs once immediately to set the initial
			// state.
			Observer layerObserver = (obj,arg) -> {
				subEntry.setCheck( layer.displayed ) ;
				if( getOctree().getCurrentDisplayPointTransformer() != null )
					subEntry.setCheckColor( layer.getColor() ) ;
				else
					subEntry.setCheckColor(null);
			};
			layerObserver.update( null, null );
			layer.addObserver( layerObserver ); 
		}
		String title = "Fenêtre d'affichage des Layers" ;
		Window parentWindow = RvAppState.getCurrent()!=null ? RvAppState.getCurrent().getApplicationFrame() : null ; 
		// Overriding setVisible keeps m_currentLinkagePanel pointing at this panel only while it
		// is shown.
		RvLinkagePanel activityLinkagePanel = new RvLinkagePanel( parentWindow, model, title ) {
				@Override 
				public void setVisible( boolean visible )
				{
					super.setVisible( visible ) ;
					if (isVisible()) 
					{
						m_currentLinkagePanel = this;
					} else {
						m_currentLinkagePanel = null;
					}
				}
			};
		JXTreeTable treeTable = activityLinkagePanel.getTreeTable() ;
		// Turning coloring on first rereads the layer map from disk, then builds a color table
		// indexed by layer id; turning it off passes a null transformer. The table stays disabled
		// until the update thread completes the future.
		Consumer<Boolean> toggler = selected -> {
			if(selected)
			{
				Path layerMapFileName = getRootDir().resolve( "_layerMap.txt" ) ;
				File layerMapFile = layerMapFileName.toFile() ;
				if ( !layerMapFile.exists() )
				{
					layerMapFileName = getRootDir().resolve( RvOctreeSpatialIndexingHelper.FILENAME_LOC_IDS ) ;
					layerMapFile = layerMapFileName.toFile() ;
				}
				if ( layerMapFile.exists() )
				{
					m_layernames = readLayerMap( layerMapFile ) ;
				}
			}
			treeTable.setEnabled( false );
			Function<IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> transformer = selected ? createTransformColorsByLoc( getColorLayers() ) : null ;
			updateOctreeColors( transformer ).thenRun( () -> treeTable.setEnabled( true ) );
		};
		// The toggle starts in the on state if a transformer is already active on the octree.
		activityLinkagePanel.addToggler( toggler, "Coloriser", "Ne plus coloriser", getOctree().getCurrentDisplayPointTransformer()!=null );
		treeTable.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e ) 
			{
				Point mousePosition = new Point( e.getX(), e.getY() );
				int column = treeTable.columnAtPoint( mousePosition );
				if ( column != 1 ) // Check for Column.AFFICHAGE
				{
					return ;
				}
				int row = treeTable.rowAtPoint( mousePosition );
				TreePath path = treeTable.getPathForRow( row );
				RvAlternateTableNode clickedNode = (RvAlternateTableNode) path.getLastPathComponent();						
				List<Layer> list = new LinkedList<>() ;
				// Sets one node's layer visibility and records it in list. Nodes whose key names
				// no layer, such as floor nodes, are ignored.
				BiConsumer<RvAlternateTableNode,Boolean> c = (node,check) ->
				{								
					Layer layer = getLayerForNode( node ) ;
					if ( layer == null )
					{
						return ;
					}
					list.add( layer );
					layer.setDisplayed( check );
				};
				switch (e.getButton()) 
				{
					case MouseEvent.BUTTON1 :
						// Left-click : display or hide layer(s)
						if (column == 1)
						{
							// The new value is the inverse of the cell's current check.
							boolean bValue = !(boolean) treeTable.getValueAt( row, column ) ;
							// Clicking a floor row sets all of its child layers. Ctrl-click shows
							// only the clicked layer and hides the rest, Alt-click hides it and
							// shows all others, and a plain click flips just that layer.
							if ( !clickedNode.isLeaf() )
							{
								clickedNode.setCheck( bValue );
								clickedNode.getChildren().forEach( node -> c.accept( node, bValue) );
							}								
							else if ( e.isControlDown() || e.isAltDown() )
							{									
								c.accept( clickedNode, e.isControlDown() );							
								Layer layer = getLayerForNode( clickedNode ) ;
								for ( Layer otherLayer : m_layernames.values() )
								{
									if ( otherLayer != layer )
									{
										otherLayer.setDisplayed( e.isAltDown() ); 
									}
								}
							}
							else
							{
								c.accept( clickedNode, bValue );
							}
							// Visibility is applied on the update thread, and the table is
							// re-enabled once the future completes.
							treeTable.setEnabled( false );
							treeTable.repaint();
							UpdateVisibleLayers().thenRun( () -> treeTable.setEnabled( true ) );
						}
						break;
				}
			}
			private Layer getLayerForNode( RvAlternateTableNode node )
			{
				String layerName = (String)node.getObjet() ;
				Layer layer = getLayerForName( layerName );
				return( layer );
			}
		}) ;
		return( activityLinkagePanel ) ;
	}

	/**
	 * The returned function recolors records in place when they are mutable and returns the same
	 * record.
	 */
	public static Function<IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> createTransformColorize( Color clr )
	{
		Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer = rec -> {
					colorize( rec, clr );
					return( rec );
				};
		return( transformer ) ;
	}
	/**
	 * Looks up the color by the record's id. An id outside the table is logged at debug level and
	 * leaves the record unchanged, as does a null slot.
	 */
	public static Function<IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> createTransformColorsByLoc( Color[] colorMap )
	{
		Function<IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> transformer = rec -> {
					try 
					{
						Color c = colorMap[rec.getId()] ;
						colorize( rec, c );
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						Rvlog.logger.debug( Rvlog.toString( e ) ) ;
					}
					return( rec );
		};
		return( transformer );
	}
	
	/**
	 * Parses the layer map into layers keyed by name and records the highest id in
	 * s_highestLayerId.
	 */
	public static Map<String, Layer> readLayerMap( File layerMapFile )
	{
		FileReader fileReader = null ;
		try
		{
			fileReader = new FileReader( layerMapFile ) ;
		}
		catch (FileNotFoundException e)
		{
			Rvlog.logger.debug( Rvlog.toString( e ) ) ;
		}
		BufferedReader bufferedReader = new BufferedReader( fileReader ) ;
		String line ;
		String[] lineSplit ;
		String layerName = "" ;
		int layerId = -1 ;
		Color color ;
		// Reset on every read, so the static maximum reflects only the last file read.
		s_highestLayerId = -1 ;
		try {
			Map<String, Layer> layernames = new HashMap<>() ;
			// Each line is name::id, optionally followed by ::color. Blank lines and lines
			// starting with * are skipped.
			while( (line = bufferedReader.readLine()) != null )
			{
				if (line.equals(""))
				{
					continue;
				}
				if (line.startsWith("*"))
				{
					continue;
				}
				color = null ;
				lineSplit = line.split("::") ;
				layerName = lineSplit[0] ;
				color = null ;
				try
				{
					layerId = Integer.parseInt(lineSplit[1].trim()) ;
					if (layerId > s_highestLayerId)
					{
						s_highestLayerId = layerId;
					}
					if(lineSplit.length >= 3)
					{
						color = RvUtilParsing.parseColor( lineSplit[2] );
					}
					else// get a random color if none given
					{
						Random rand = new Random() ;
						float r = rand.nextFloat() ;
						float g = rand.nextFloat() ;
						float b = rand.nextFloat() ;
						Color randomColor = new Color(r,g,b) ;
						color = randomColor ;
					}
				}
				catch (NumberFormatException e)
				{
					color = null ;
				}
				catch (IllegalArgumentException e)
				{
					color = null ;
					Rvlog.logger.debug( Rvlog.toString( e ) ) ;
				}
				// A repeated name only replaces the color of the layer first read for it; that
				// layer's id stays the same.
				if( layernames.containsKey( layerName) )
				{
					layernames.get( layerName ).setColor( color ) ;
				}
				else
				{
					layernames.put( layerName, new Layer( layerId, layerName, color ) ) ;
				}
			}
			return( layernames ) ;
		}
		catch (IOException e)
		{
			Rvlog.logger.debug( Rvlog.toString( e ) ) ;
		}
		// Reached only when reading fails with an IOException.
		return( null ) ;
	}
	
	/**
	 * Installs transformer as the octree's display transform and rebuilds displayed nodes on the
	 * worker thread. It returns a future completed when that finishes, or an already completed one
	 * when there is no octree.
	 */
	private synchronized CompletableFuture<Void> updateOctreeColors( Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer )
	{
		if ( getOctree()==null )
		{
			return CompletableFuture.completedFuture( null );
		}
		if ( m_currentUpdateThread != null && m_currentUpdateThread.isAlive() )
		{
			m_currentUpdateThread.interrupt() ;
		}
		CompletableFuture<Void> ret = new CompletableFuture<>() ;
		m_currentUpdateThread = new Thread( () -> {
			// A null transformer clears the display transform. The displayed nodes of every 3D
			// canvas are then rebuilt.
			getOctree().setCurrentDisplayPointTransformer( transformer );
			Iterable<RvCanvas3D> canvasses = RvAppState.getCurrent()!=null ? RvAppState.getCurrent().getCanvassesForType( RvAppState.FrameType.VIEW3D ) : null;
			getOctree().updateAllDisplayedNodesBranchGroups( canvasses );
			ret.complete( null  ) ;
		} );
		m_currentUpdateThread.start();
		return( ret ) ;
	}
	/**
	 * Builds a table indexed by layer id, sized from s_highestLayerId. A layer whose id does not
	 * fit is logged and left out, and unused slots stay null.
	 */
	private Color[] getColorLayers()
	{
		Color[] colorMap = new Color[s_highestLayerId + 1];
		for(Layer l : m_layernames.values())
		{
			try
			{
				colorMap[l.layerId] = l.getColor(); 
			}
			catch(Exception e) {
				Rvlog.logger.error( Rvlog.toString( e )); }
		}
		return colorMap;
	}	
	/**
	 * Scales the color by the record's intensity and packs it as opaque ARGB, masking each channel
	 * to 8 bits; red 200 at intensity 0.5 gives 100. Records that are not mutable are left
	 * unchanged but still return true; only a null color returns false.
	 */
	private static boolean colorize(IRvSpatialIndexingRecord rec, Color c) {
		if( c == null ) return false;
		float intensity = rec.getIntensity();
		int newColor = 0xFF000000
			| (0xFF & (int)(c.getRed() * intensity)) << 16 
			| (0xFF & (int)(c.getGreen() * intensity)) << 8 
			| (0xFF & (int)(c.getBlue() * intensity)) << 0;
		if( rec instanceof IRvMutableSpatialIndexingRecord )
			((IRvMutableSpatialIndexingRecord)rec).setColor( newColor );
		return true;
	}		
	/**
	 * Applies the layers' visibility to the octree's default display context
	 */
	private synchronized CompletableFuture<Void> UpdateVisibleLayers()
	{
		if ( getOctree() != null )
		{
			CompletableFuture<Void> ret = new CompletableFuture<>() ;
			// isAllVisible lets the predicate be dropped entirely when no layer is hidden.
			boolean isAllRemoved = true ;
			boolean isAllVisible = true ;
			// The filter is sized one past the highest layer id, so ids need not be contiguous.
			// With ids 1, 2 and 5 this gives len 6 and slots 0..5; unused slots stay false, and
			// a layer without a valid id (-1) has no slot.
			int len = m_layernames.values().stream().mapToInt( l -> l.layerId ).max().orElse( -1 ) + 1 ;
			boolean[] filter = new boolean[len] ;
			for( Layer l : m_layernames.values() )
			{
				int id = l.layerId ;
				boolean displayed = l.displayed ;
				if( displayed )
					isAllRemoved = false ;
				else
					isAllVisible = false ;
				if( id >= 0 )
					filter[id] = displayed ;
			}
			Predicate<IRvSpatialIndexingRecord> predicate ;
			if( isAllVisible )
				predicate = null ;
			else
				predicate = rec -> ( rec.getId() < 0 || rec.getId() >= len ) ? false : filter[rec.getId()] ;
			Iterable<RvCanvas3D> canvasses = RvAppState.getCurrent()!=null ? RvAppState.getCurrent().getCanvassesForType( RvAppState.FrameType.VIEW3D ) : null;
			if ( m_currentUpdateThread != null && m_currentUpdateThread.isAlive() )
			{
				m_currentUpdateThread.interrupt();
			}
			m_currentUpdateThread = new Thread( () -> {
					// The predicate is set on the octree's default context, and each canvas with a
					// panel is told its contexts changed. The future completes even when there is
					// no default context.
					if ( getOctree().defaultContext() != null)
					{
						getOctree().defaultContext().setLayerPredicate( predicate );
						for( RvCanvas3D canvas : canvasses )
						{
							if( canvas.panel() != null )
								canvas.panel().onOctreeContextsChanged();
						}
					}
					ret.complete( null );
				});
			m_currentUpdateThread.start() ;
			return( ret );
		}		
		else
		{
			return( CompletableFuture.completedFuture( null ) );
		}
	}
	/**
	 * Pulls records from each candidate node into recordsInside, adding non-empty results. It
	 * spreads task progress evenly from its current value to progressWhenDone across the nodes.
	 */
	private void getSpatialIndexingRecords( List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, Predicate<IRvSpatialIndexingRecord> layerPredicate, Set<RvOctreeNode> nodeLists, List<IRvSpatialIndexingRecord> recordsInside, RvTask task, int progressWhenDone, Function<? super IRvSpatialIndexingRecord,IRvSpatialIndexingRecord> mapper, Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes, int granularity ) 
	{
		int progressAtStart = task!=null ? task.getProgress() : 0 ;
		// Example: progress 20, progressWhenDone 60 and 4 nodes give a delta of 40, so progress
		// reads 30, 40, 50 and then 60.
		float deltaProgress = progressWhenDone - progressAtStart ;
		int i=0 ;
		for( RvOctreeNode node : nodeLists )
		{
			StopWatch stopWatch = new StopWatch() ;
			List<IRvSpatialIndexingRecord> ptTmp = ( (RvPointCloudOctreeNode)node ).getPoints( granularity, true, mapper, false, false, null, temporarilyLoadedNodes, insideTheseVolumes, intersectMode, outsideTheseVolumes, conditionOnMask, layerPredicate );
			// Nodes that take over one second to yield points are logged with their id, time and
			// point count.
			if ( stopWatch.getElapsed() > 1000 )
			{
				Rvlog.logger.error( "Getting points from node " + node.getNodeIntegerGlobalId() + " took " + stopWatch.getElapsed() + " ms (nb points = " + (ptTmp!=null ? ptTmp.size() : 0)  +")" );
			}
			if ( !RvUtil.isNullOrEmpty( ptTmp ) )
			{
				recordsInside.addAll( ptTmp );
			}
			i++ ;
			if (task!=null) task.getNotif().setPercent( (int)( progressAtStart + i*deltaProgress/nodeLists.size() ) ) ;
		}
		if (task!=null) task.getNotif().setPercent( progressWhenDone );
	}

}
