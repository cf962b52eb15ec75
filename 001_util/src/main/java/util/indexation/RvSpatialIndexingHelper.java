/*
 * Provides an abstract base for point-cloud spatial indexes: it keeps a name-to-layer map,
 * declares abstract point queries and picking, and builds shared query helpers on top of them.
 * Region queries are driven by RvPointSearchParameters. The leaf-node and voxel helpers require at
 * least one isolation volume. When this instance is an RvOctreeSpatialIndexingHelper they call its
 * overloads, otherwise the abstract getSpatialIndexingRecords, and they then transform the results
 * from getProject() into the parameters' destination project. The neighbour searches wrap a pivot
 * and radius in a sphere clipping volume and reuse those helpers.
 */
package util.indexation;

import algo.IRvRegion;

import app.IPayload;
import app.project.RvProject;

import demolition.ClippingContainer;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.apache.poi.ss.formula.eval.NotImplementedException;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvCanvas3D;

import lorranix.RegionContainer;

/**
 * Subclasses supply the project, the record queries and picking, while the shared methods below
 * branch on whether this instance is an RvOctreeSpatialIndexingHelper.
 */
public abstract class RvSpatialIndexingHelper implements IPayload {
	public static final String	cloudInfoFileName	= "info.xml";

	public enum PointSelectionPolicy {
		CLOSEST, CLOSEST_ANGULAR
	}

	public enum PointCloudTypeEnum {
		SPATIALINDEX, OCTREE
	};

	/**
	 * Static and mutable, so one value is shared by every helper in the process rather than held
	 * per instance.
	 */
	public static PointCloudTypeEnum pointCloudType = PointCloudTypeEnum.SPATIALINDEX;
	public String get_cellPrefix() { return m_cellPrefix; }
	/**
	 * Protected so subclasses can replace the default "cell" value that get_cellPrefix returns.
	 */
	protected String m_cellPrefix = "cell";

	public static final int INSIDE = 1;
	public static final int OUTSIDE = 2;
	public static final int STORE_AS_BYTES = 1;
	public static final int STORE_AS_POINTS = 2;
	public static final int STORE_AS_RECORDS = 3;


	protected static final String[] formats = { ".cub", ".cubx", ".oc", ".pc", ".pcx", ".pl", ".plx" };
	/** un dictionnaire de layerName -> Layer */
	protected Map<String, Layer> m_layernames;
	{ m_layernames = new HashMap<>(); }

	/**
	 * Returns null when no layer is registered under the name, whereas getIndexForLayerName maps
	 * that case to -1.
	 */
	protected Layer getLayerForName(String name) {
		return m_layernames.get(name);
	}

	public abstract RvProject getProject();

	/**
	 * Observers are called on the thread that runs the setter, and only when a setter really
	 * changes a value.
	 */
	public static class Layer extends Observable {
		/**
		 * Identity fields are final and package-private; the id is what writeLayerMapInFolder
		 * writes next to the name.
		 */
		final int	layerId;
		final String layerName;
		private Color layerColor;
		boolean displayed = true;

		public boolean isDisplayed() { return displayed; }

		/**
		 * Setting the current value again is silent, so observers never see a no-op notification.
		 */
		public void setDisplayed(boolean b) {
			if (displayed != b) {
				displayed = b;
				notifyChanged();
			}
		}

		/**
		 * Synchronized so concurrent calls to this method do not interleave their read and write
		 * of displayed.
		 */
		public synchronized void toggleDisplayed() { setDisplayed(!displayed); }

		/**
		 * Package-private shortcut with no colour, so getColor returns null until setColor is
		 * called.
		 */
		Layer(int id, String name) { this(id, name, null); }
		public Layer(int id, String name, Color c) {
			layerId = id;
			layerName = name;
			layerColor = c;
		}

		public Color getColor() { return layerColor; }
		/**
		 * Worked cases: null to null leaves changed false, null to red notifies, red to red is
		 * equal and stays silent, and red to null notifies because Color.equals(null) is false.
		 */
		public void setColor(Color color) {
			boolean changed = false;
			if (layerColor == null) {
				layerColor = color;
				changed = color != null;
			} else if (!layerColor.equals(color)) {
				layerColor = color;
				changed = true;
			}

			if (changed) {
				notifyChanged();
			}
		}

		private void notifyChanged() {
			// setChanged must come first, since Observable.notifyObservers returns without calling
			// observers unless the changed flag is set.
			setChanged();
			notifyObservers();
		}
	}

	@Deprecated
	public RvProject getRelatedProject() { return getProject(); }

	public abstract void cleanBufferedData();

	public abstract String acquisitionKey();

	public abstract boolean isVisitingModeAvailable();

	@Deprecated
	public abstract RvPointCloudOctree getOctree();

	/**
	 * The non-octree branches of the helpers below depend entirely on this subclass query.
	 */
	public abstract List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(@NotNull RvPointSearchParameters params);

	/** Returns the point picked along the parametrized ray.*/
	public abstract IRvSpatialIndexingRecord getPickedPoint(Points.Point3d origin, Vectors.Vector3d direction, double near, double far,
															float tolerance, int maxCount, RvLocator locator,
															boolean onlyDisplayed, List<RegionContainer> insideVolumes,
															IRvRegion.IntersectMode intersectMode,
															List<RegionContainer> outsideVolumes,
															Predicate<IRvSpatialIndexingRecord> acceptPredicate,
															Predicate<IRvSpatialIndexingRecord> rejectPredicate);

	/**
	 * Instance overload that writes this helper's own layer map.
	 */
	public boolean writeLayerMapInFolder (Path folderPath) throws IOException { return writeLayerMapInFolder(folderPath, m_layernames); }
	/**
	 * Returns false when the folder can neither be found nor created, or the file cannot be
	 * created. Errors while writing propagate as IOException.
	 */
	public static boolean writeLayerMapInFolder (Path folderPath, Map<String, RvSpatialIndexingHelper.Layer> layernames) throws IOException {
		File dossier = folderPath.toFile();
		// An existing directory is reused; otherwise mkdirs creates it together with any missing
		// parents.
		if ((dossier.exists() && dossier.isDirectory()) || dossier.mkdirs()) {
			File layerMapFile = folderPath.resolve( "_layerMap.txt" ).toFile();

			// FileWriter opened without append truncates an existing file, so the map is rewritten
			// rather than extended.
			if (layerMapFile.exists() || layerMapFile.createNewFile()) {
				try (BufferedWriter writer = new BufferedWriter( new FileWriter( layerMapFile ) )) {
					List<String> layerList = new ArrayList<>(layernames.keySet());
					// Sorting by name makes the output independent of HashMap order; for example
					// {"b"→2, "a"→5} gives the lines "a ;5" then "b ;2".
					Collections.sort( layerList );
					for (String layerName : layerList) {
						Layer layer = layernames.get( layerName );
						Integer id = layer.layerId;
						writer.write( layerName + " ;" + id + "\n" );
					}
				}
				// The writer has been closed by try-with-resources before true is returned.
				return true;
			}
		}
		return false;
	}

	/**
	 * Unknown names yield -1 through a throwaway default layer, and null is looked up like any
	 * other key because HashMap accepts null keys.
	 */
	public int getIndexForLayerName(String layerName) {
		Layer orDefault = m_layernames.getOrDefault( layerName, new Layer( -1, "" ) );
		return orDefault.layerId;
	}

	public boolean loadHeavy(@Nullable Consumer<Float> progressHandler) { throw new NotImplementedException("loadHeavy"); }


	/**
	 * Returns without doing anything, not even the progress update, when the parameters carry no
	 * isolation volumes.
	 */
	public void forEachVoxelPoint(@NotNull Consumer<IRvSpatialIndexingRecord> whatToDo,
								  @NotNull RvPointSearchParameters pointSearchParams, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed,
								  RvCanvas3D inThisCanvas,
								  double voxelApproxSize, int nbDepthLevelsToConsider,
								  boolean bParallelWhenPossible) {
		List<RegionContainer> insideTheseVolumes = pointSearchParams.getIsolationVolumes();
		int progressWhenDone = pointSearchParams.getProgressWhenDone();
		final RvTask task = pointSearchParams.getTask();

		if (RvUtil.isNullOrEmpty(insideTheseVolumes)) { return; }

		// Octree helpers stream records through forEachVoxelRecord and receive the loading,
		// display, canvas and parallel flags, which the other branch does not use.
		if (this instanceof RvOctreeSpatialIndexingHelper) {
			RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) this;
			octreeSpatialIndex.forEachVoxelRecord(whatToDo,
					pointSearchParams, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, voxelApproxSize, nbDepthLevelsToConsider, bParallelWhenPossible);
		}
		else {
			Rvlog.logger.debug( "This code probably needs optimization" );
			// Builds the whole list before calling whatToDo. getVoxelPoints already sets progress,
			// so the update below repeats it.
			List<IRvSpatialIndexingRecord> records = getVoxelPoints( pointSearchParams, voxelApproxSize, nbDepthLevelsToConsider );
			if (!RvUtil.isNullOrEmpty( records )) {
				for (IRvSpatialIndexingRecord rec : records) {
					whatToDo.accept( rec );
				}
			}
		}

		// Progress is reported once at the end with the caller-chosen value, not incrementally.
		if (task != null) {
			task.getNotif().setPercent(progressWhenDone);
		}
	}

	/**
	 * Same contract as forEachVoxelPoint, but selects records by their distance in levels from the
	 * leaf nodes instead of by voxel size.
	 */
	public void forEachLeafNodePoint(@NotNull Consumer<IRvSpatialIndexingRecord> whatToDo,
									 @NotNull RvPointSearchParameters pointSearchParams, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed,
									 RvCanvas3D inThisCanvas, int nbParentsFromLeafNode,
									 boolean bParallelWhenPossible) {
		List<RegionContainer> insideTheseVolumes = pointSearchParams.getIsolationVolumes();
		int progressWhenDone = pointSearchParams.getProgressWhenDone();
		final RvTask task = pointSearchParams.getTask();

		if (RvUtil.isNullOrEmpty( insideTheseVolumes )) return;

		if (this instanceof RvOctreeSpatialIndexingHelper) {
			RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) this;
			octreeSpatialIndex.forEachLeafNodeRecord( whatToDo, pointSearchParams, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, nbParentsFromLeafNode, bParallelWhenPossible );
		} else {
			// This branch does not pass bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas or
			// bParallelWhenPossible to anything.
			Rvlog.logger.debug( "This code probably needs optimization" );
			List<IRvSpatialIndexingRecord> records = getLeafNodePoints( pointSearchParams, nbParentsFromLeafNode );
			if (!RvUtil.isNullOrEmpty( records )) {
				for (IRvSpatialIndexingRecord rec : records) {
					whatToDo.accept( rec );
				}
			}
		}
		if (task != null) {
			task.getNotif().setPercent( progressWhenDone );
		}
	}

	/**
	 * Returns null, after reporting progress, when no isolation volume is given, so callers must
	 * tell that apart from an empty list.
	 */
	public List<IRvSpatialIndexingRecord> getLeafNodePoints(@NotNull RvPointSearchParameters params, int nbParentsFromLeafNode) {
		final RvTask task = params.getTask();
		int progressWhenDone = params.getProgressWhenDone();

		if (RvUtil.isNullOrEmpty( params.getIsolationVolumes() )) {
			if (task != null) {
				task.getNotif().setPercent( progressWhenDone );
			}
			return null;
		}

		List<IRvSpatialIndexingRecord> tousLesPointsCandidats;
		if (this instanceof RvOctreeSpatialIndexingHelper) {
			RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) this;
			// Only the octree overload receives nbParentsFromLeafNode; the generic query below
			// does not take it.
			tousLesPointsCandidats = octreeSpatialIndex.getSpatialIndexingRecords(params, nbParentsFromLeafNode);
		} else {
			tousLesPointsCandidats = getSpatialIndexingRecords(params);
		}

		// Converts coordinates from this helper's project into the requested destination project
		// before the list is returned.
		tousLesPointsCandidats = RvUtilPointCloud.getTransformedPoints(tousLesPointsCandidats, getProject(), params.getDestinationProject());

		if (task != null) {
			task.getNotif().setPercent( progressWhenDone );
		}

		return tousLesPointsCandidats;
	}

	/**
	 * Mirrors getLeafNodePoints but, in the octree case, selects by approximate voxel size and
	 * depth levels.
	 */
	public List<IRvSpatialIndexingRecord> getVoxelPoints(@NotNull RvPointSearchParameters params,
			double voxelApproxSize, int nbDepthLevelsToConsider) {
		final RvTask task = params.getTask();
		int progressWhenDone = params.getProgressWhenDone();

		if (RvUtil.isNullOrEmpty( params.getIsolationVolumes() )) {
			if (task != null) {
				task.getNotif().setPercent( progressWhenDone );
			}
			return null;
		}

		List<IRvSpatialIndexingRecord> tousLesPointsCandidats;
		if (this instanceof RvOctreeSpatialIndexingHelper) {
			RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) this;
			// voxelApproxSize and nbDepthLevelsToConsider reach the query only on this branch.
			tousLesPointsCandidats = octreeSpatialIndex.getSpatialIndexingRecords(params, voxelApproxSize, nbDepthLevelsToConsider);
		} else {
			tousLesPointsCandidats = getSpatialIndexingRecords(params);
		}

		tousLesPointsCandidats = RvUtilPointCloud.getTransformedPoints(tousLesPointsCandidats, getProject(), params.getDestinationProject());
		if (task != null) {
			task.getNotif().setPercent( progressWhenDone );
		}

		return tousLesPointsCandidats;
	}

	/**
	 * Finds points within searchRadius of pivot. Both the pivot and the results are expressed in
	 * project's coordinates.
	 */
	public List<IRvSpatialIndexingRecord> getNeighborPoints(@NotNull Points.Point3d pivot, RvProject project,
			double searchRadius, List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, int nbParentsFromLeafNode,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, int granularity ) {

		RvSphereItem insideThat = new RvSphereItem(null, project);
		insideThat.setCenter( pivot, project, false);
		insideThat.setRadius( searchRadius, false );
		insideThat.doneCreating_DUM();

		// The caller's volumes are copied into a fresh list, so appending the sphere leaves the
		// caller's list untouched.
		List<RegionContainer> insideTheseVolumesWithThisSphere = new ArrayList<>();
		if (insideTheseVolumes != null) insideTheseVolumesWithThisSphere.addAll( insideTheseVolumes );
		// The sphere is always appended, so the isolation list is never empty and
		// getLeafNodePoints never takes its null-return branch here.
		insideTheseVolumesWithThisSphere.add( new ClippingContainer(insideThat, insideThat.getRelatedProject()) );

		// A null task means no progress is reported. The load-node map is handed through so that
		// octree nodes loaded during the search can be recorded in the caller's map.
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject( project )
				.setIsolationVolumes( insideTheseVolumesWithThisSphere )
				.setExclusionVolumes( outsideTheseVolumes )
				.setConditionOnMask( conditionOnMask )
				.setGranularity( granularity )
				.setTask( null, 0 )
				.setMapper( mapper )
				.setLoadNodeMap( temporarilyLoadedOctreeNodes );
		return getLeafNodePoints(pointSearchParams, nbParentsFromLeafNode);
	}

	/** Returns some 3D points found within searchRadius from the pivot, expressed in the given project's coordinates. </br>
	 * @param pivot the 3D point around which to search the points
	 * @param searchRadius radius to consider around the given pivot.
	 * @param project the project in which the pivot and the resulting points are expressed.
	 * @param conditionOnMask filter for points according to included layers.
	 * @param mapper can be used to filter the final content of the resulting points or to enrich them with
	 *               additional info, such as the layer to which they should be attributed, or whatever else.
	 * @param insideTheseVolumes  Points will only be considered inside accepted volumes. Can be null.
	 * @param outsideTheseVolumes Points in rejected volumes will always be ignored.
	 * @param temporarilyLoadedOctreeNodes a container in which the newly loaded Octree nodes will be temporarily saved.
	 * @param voxelApproxSize the approximate voxel size
	 * @param nbDepthLevelsToConsider the maximum number of levels above the leaf nodes that should be considered
	 * @param granularity energy proportion or fraction of points to return
	 * */
	public List<IRvSpatialIndexingRecord> getNeighborPoints_Adaptive(@NotNull Points.Point3d pivot, RvProject project,
				double searchRadius, List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
				Predicate<IRvSpatialIndexingRecord> conditionOnMask,
				Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
				Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
				double voxelApproxSize, int nbDepthLevelsToConsider, int granularity ) {

		// Same sphere construction as getNeighborPoints; a null insideTheseVolumes leaves the
		// sphere as the only isolation volume.
		RvSphereItem insideThat = new RvSphereItem(null, project);
		insideThat.setCenter( pivot, project, false );
		insideThat.setRadius( searchRadius, false );
		insideThat.doneCreating_DUM();

		List<RegionContainer> insideTheseVolumesWithThisSphere = new ArrayList<>();
		if (insideTheseVolumes != null) insideTheseVolumesWithThisSphere.addAll( insideTheseVolumes );
		insideTheseVolumesWithThisSphere.add( new ClippingContainer(insideThat, insideThat.getRelatedProject()) );

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject( project )
				.setIsolationVolumes( insideTheseVolumesWithThisSphere )
				.setExclusionVolumes( outsideTheseVolumes )
				.setConditionOnMask( conditionOnMask )
				.setGranularity( granularity )
				.setTask( null, 0 )
				.setMapper( mapper )
				.setLoadNodeMap( temporarilyLoadedOctreeNodes );
		// Routes through getVoxelPoints, so voxelApproxSize and nbDepthLevelsToConsider only
		// matter when this helper is an octree one.
		return getVoxelPoints(pointSearchParams, voxelApproxSize, nbDepthLevelsToConsider);
	}

}
