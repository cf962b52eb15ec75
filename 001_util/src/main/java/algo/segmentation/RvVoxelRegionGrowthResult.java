/*
 * Grows a region of voxels outward from one pivot voxel, breadth first, over an RvVoxelGrid, in
 * batches limited by point counts. The list of region cells doubles as the search queue, with
 * indexOfSearchCell as its read cursor and a map of taken voxel ids handed to the grid's neighbor
 * search. doRegionGrowth resumes from the cursor on each call, so repeated calls extend one region
 * until the queue runs dry; startGrowing and doRegionExpansionToReach drive it toward a point
 * target. Each expansion step fires an ON_GOING event to the listeners.
 */
package algo.segmentation;

import algo.IRvAlgoEventProvider;
import algo.IRvAlgoListener;
import algo.RvAlgoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;

public class RvVoxelRegionGrowthResult implements IRvAlgoEventProvider {
  private IRvVoxel fromThisStartingPoint = null;
  /**
   * Keyed by voxel id; it holds the pivot and is passed to grid.connectToUnvisitedNeighbors at
   * every step, so it must survive between doRegionGrowth calls and is emptied only by clear().
   */
  private final Map<String, IRvVoxel> processedCellManager = new HashMap<String, IRvVoxel>();
  /**
   * Cells are appended in discovery order, so cells before indexOfSearchCell have been expanded
   * and those after still wait in the queue.
   */
  private final List<IRvVoxel> centricOrganizedFormCells = new ArrayList<IRvVoxel>();
  /**
   * Only the cells added by the latest doRegionGrowth call; emptied at that call's start, so an
   * early null return leaves it empty.
   */
  private final List<IRvVoxel> newFormCells = new ArrayList<IRvVoxel>();
  /**
   * Never reset by clear(); only startGrowing resets it, so once the region is exhausted every other
   * growth call returns null.
   */
  private boolean allprocessed = false;
  private int indexOfSearchCell = 0;
  private final RvVoxelGrid grid;
  private final List<IRvAlgoListener> m_listeners = new CopyOnWriteArrayList<IRvAlgoListener>();
  /*----------------------------------------------------------------------------*/
  public List<IRvVoxel> getCells() {
    return centricOrganizedFormCells;
  }

  public boolean cannotGrowAnymore() {
    return allprocessed;
  }

  /*----------------------------------------------------------------------------*/
  @Override
  @NotNull
  public List<IRvAlgoListener> getListeners() {
    return m_listeners;
  }

  /*----------------------------------------------------------------------------*/
  public RvVoxelRegionGrowthResult(@NotNull RvVoxelGrid grid, IRvVoxel pivotCell) {
    this.grid = grid;
    fromThisStartingPoint = pivotCell;
    clear();
  }

  /*----------------------------------------------------------------------------*/
  public void clear() {
    processedCellManager.clear();
    centricOrganizedFormCells.clear();
    newFormCells.clear();
    indexOfSearchCell = 0;
  }

  /*----------------------------------------------------------------------------*/
  public List<IRvVoxel> doRegionExpansionToReach(int nbPointsToReach) {
    // Compares a point target with the current point count of the region.
    int nbPointsToAdd = nbPointsToReach
            - centricOrganizedFormCells.stream().mapToInt(IRvVoxel::nbPointsInside).sum();
    // Example: target 500 with 320 points already in the region gives a batch limit of 180; a
    // region already at or above 500 returns null without growing.
    if (nbPointsToAdd <= 0) return null;
    return doRegionGrowth(nbPointsToAdd, null, new AtomicBoolean(false));
  }

  /*----------------------------------------------------------------------------*/
  public List<IRvVoxel> doRegionGrowth(int nbMaxNewPointsAllowed,
      @Nullable Predicate<IRvVoxel> conditionOnVoxel,
      @NotNull AtomicBoolean cancellationFlag) {
    newFormCells.clear();
    if (allprocessed) return null;
    if (fromThisStartingPoint == null) return null;
    // A pivot that fails the condition means no voxel can join, so growth stops before the region
    // is seeded.
    if (conditionOnVoxel != null && !conditionOnVoxel.test(fromThisStartingPoint)) return null;
    int nbTotalVoxels = grid.getNumberOfVoxels();
    // Processing
    int nbNewPts = 0;
    boolean bDone = false;
    // A cursor at zero means nothing has been expanded yet, so the state is reset and the pivot
    // seeds both the region and this batch.
    if (indexOfSearchCell == 0) {
      clear();
      centricOrganizedFormCells.add(fromThisStartingPoint);
      processedCellManager.put(fromThisStartingPoint.getId(), fromThisStartingPoint);
      newFormCells.add(fromThisStartingPoint);
      nbNewPts += fromThisStartingPoint.nbPointsInside();
    }
    while (!bDone) {
      if (cancellationFlag.get()) return null;

      // Once the cursor passes the end of the list, every queued cell has been expanded and the
      // region is complete.
      IRvVoxel searchCell = indexOfSearchCell < centricOrganizedFormCells.size() ?
              centricOrganizedFormCells.get(indexOfSearchCell) : null;
      if (searchCell == null) {
        bDone = true;
        allprocessed = true;
      } else {
        List<IRvVoxel> newConnections =
                grid.connectToUnvisitedNeighbors(searchCell, conditionOnVoxel, processedCellManager);
        // New neighbors go to the end of the list, which makes the traversal breadth first around
        // the pivot.
        if (!RvUtil.isNullOrEmpty(newConnections)) {
          centricOrganizedFormCells.addAll(newConnections);
          newFormCells.addAll(newConnections);
          for (IRvVoxel cell : newConnections)
            nbNewPts += cell.nbPointsInside();
        }
      }
      indexOfSearchCell++;
      // A limit of -1 means no point limit. The check runs after a whole cell is expanded, so a
      // batch can overshoot: with limit 100, a pivot of 40 points and neighbors adding 70 gives
      // 110, and the batch stops there.
      if (nbMaxNewPointsAllowed != -1 && nbNewPts > nbMaxNewPointsAllowed)
        bDone = true;
      //
      fireEvent(new RvAlgoEvent(RvAlgoEvent.Type.ON_GOING)
              .setProgress((double) newFormCells.size() / Math.max(nbTotalVoxels, 1))
      );
    }
    //
    return newFormCells;
  }

  /*----------------------------------------------------------------------------*/
  public List<IRvSpatialIndexingRecord> startGrowingAndGetNeighbors(int regionGrowthNbPointsIncr,
          int nbNeighborsToReach) {
    // Returns the points of the whole region, pivot included, not only the added neighbors; null
    // when growth produced no cells.
    List<IRvVoxel> neighborCells = startGrowing(regionGrowthNbPointsIncr, nbNeighborsToReach, null, new AtomicBoolean(false));
    return RvUtil.isNullOrEmpty(neighborCells) ?
            null : getPoints();
  }

  public List<IRvSpatialIndexingRecord> startGrowingAndGetNeighbors(int nbNeighborsToReach) {
    return startGrowingAndGetNeighbors(RvAlgoSettings.regionGrowthNbPointsIncr, nbNeighborsToReach);
  }

  /**
   * Resets the region and cursor, then calls doRegionGrowth in batches of regionGrowthNbPointsIncr
   * points until the summed batch points reach nbNeighborsToReach, the region is exhausted, or the
   * flag is set.
   */
  public List<IRvVoxel> startGrowing(int regionGrowthNbPointsIncr, int nbNeighborsToReach,
          @Nullable Predicate<IRvVoxel> conditionOnVoxel,
          @NotNull AtomicBoolean cancellationFlag) {
    clear();
    allprocessed = false;
    int nbPts = 0;
    boolean bDone = false;
    while (!bDone) {
      if (cancellationFlag.get()) {
        bDone = true;
        break;
      }
      //
      List<IRvVoxel> grownCells = doRegionGrowth(regionGrowthNbPointsIncr, conditionOnVoxel, cancellationFlag);
      // A null result means the growth cannot start or was cancelled
      if (allprocessed || grownCells == null) {
        bDone = true;
        break;
      }
      //
      if (newFormCells != null)
        for (IRvVoxel cell : newFormCells)
          nbPts += cell.nbPointsInside();
      if (nbPts >= nbNeighborsToReach) {
        bDone = true;
      }
    }
    return centricOrganizedFormCells;
  }

  /*----------------------------------------------------------------------------*/
  public List<IRvSpatialIndexingRecord> getPoints() {
    // Flattens the points of every region cell in breadth-first order, skipping cells that report
    // no points.
    if (RvUtil.isNullOrEmpty(centricOrganizedFormCells))
      return null;
    List<IRvSpatialIndexingRecord> lesPointsRetenus = new ArrayList<IRvSpatialIndexingRecord>();
    for (IRvVoxel cell : centricOrganizedFormCells) {
      List<IRvSpatialIndexingRecord> cellPoints = cell.getPoints();
      if (cellPoints != null) lesPointsRetenus.addAll(cellPoints);
    }
    return lesPointsRetenus;
  }

  /*----------------------------------------------------------------------------*/
  public List<IRvSpatialIndexingRecord> getNewPoints() {
    // Same as getPoints but limited to the cells of the latest growth batch.
    if (RvUtil.isNullOrEmpty(newFormCells))
      return null;
    List<IRvSpatialIndexingRecord> lesPointsRetenus = new ArrayList<IRvSpatialIndexingRecord>();
    for (IRvVoxel cell : newFormCells) {
      List<IRvSpatialIndexingRecord> cellPoints = cell.getPoints();
      if (cellPoints != null) lesPointsRetenus.addAll(cellPoints);
    }
    return lesPointsRetenus;
  }
  /*----------------------------------------------------------------------------*/
}
