package io.octree;

import app.appstate.RvAppState;

import io.files.CloudFileFormat;
import io.files.E57Reader;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.RvOctreeCreationWorkOrder;
import io.workorder.SourceType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import tasks.RvTask;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.RvOctreeSerializer;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;

/**
 * Implementation of the point cloud octree class for spatial indexing.
 *
 */
public class RvPointCloudIndexingOctree extends RvPointCloudOctree
{
  private final SpatialIndexingParams m_params;
  private final AtomicInteger m_totalNodes;

  public RvPointCloudIndexingOctree(RvBoundingBox bb, SpatialIndexingParams params) {
    super(RvIndexingOctreeNode.getFactory());
    m_gridSize = params.gridSize;
    m_params = params;
    m_totalNodes = new AtomicInteger(0);
    m_groupFormat = params.m_rootRecordFormat.getGroupFormat();
    m_sourceType = params.m_sourceType;

    // initRoot errors are only logged, so the octree can exist without a valid root.
    try { // hijack initRoot to create a virtual node with the correct sized grid
      initRoot(bb);
    } catch (Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
    }
  }

  public RvPointCloudIndexingOctree() {
    super(RvIndexingOctreeNode.getFactory());
    m_params = new SpatialIndexingParams();
    m_totalNodes = new AtomicInteger(0);
  }

  @Override
  public RvIndexingOctreeNode createNode(RvBoundingBox bb) {
    RvIndexingOctreeNode node = (RvIndexingOctreeNode) super.createNode(bb);
    Path indexationDir = m_params.indexationDir;
    int num = m_totalNodes.incrementAndGet();
    // Integer division groups nodes into folders of filesPerDir; with filesPerDir 1000, nodes 1 to
    // 999 go to group_0 and node 1000 to group_1. The folder is fixed when the node is created.
    Path subPath = indexationDir.resolve("group_"+num/m_params.filesPerDir);
    node.setWritingFolder(subPath);
    return node;
  }

  public void createOctreeIndexation(StringBuilder octreeIndexation, String path, int startdepthOfFileConcatanation, int concatenateStep,
      RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int nodeCpt, HashMap<String, Set<RvPointCloudOctreeNode>> finalFileMap,
      String indexationFolderPath) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Call this method in a ttc.
   * Creates the flat octree from a cloud and a spec, and converts it to an SIOC.
   * This needs to be called while the app is not closed, but can be called while the session is considered "ended" or "reset", as it only works on the disk.
   * @param pathToFile Cloud path
   * @param format Cloud format
   * @param tmpFolder
   * @param siocFolder
   * @param imposedBoundingBox
   * @param task
   * @param progressToReach
   * @param notif
   * @return whether the SIOC was successfully created
   */
  public static boolean createSIOCsync(Path pathToFile, CloudFileFormat format, Path tmpFolder, Path siocFolder, RvBoundingBox imposedBoundingBox,
      RvTask task, int progressToReach, IRvNotifProgress notif) {
    
    if(pathToFile.toFile().exists() == false) {
      return false;
    }
    SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
    switch (format) {
    case PTS: case XYZ: params.m_sourceType = SourceType.SourceTypeImport.PTS; break;
    case E57: params.m_sourceType = SourceType.SourceTypeImport.E57; params.readerListE57 = RvUtil.listOf(E57Reader.initReader(pathToFile, false)); break;
    default:break;
    }
    // Formats not matched above keep the default source type and are rejected here.
    if (params.m_sourceType == SourceType.SourceTypeImport.UNDEFINED) {
      Rvlog.logger.error("Unsupported cloud import format "+format);
      if(notif != null) { notif.setText(format.getName() + " import format not supported"); notif.setPercent(0f); }
      return false;
    }
    params.sourcePath = pathToFile;
    // Fixed granularity and no decimation for this path, overriding the defaults.
    params.limitGranularity = 1e-3f;
    params.bDecimation = false;
    params.indexationDir = tmpFolder;
    params.imposedBoundingBox = imposedBoundingBox;

    boolean success = false;

    try { success = createSIOCsync(params, siocFolder, task, progressToReach, notif);
    } catch (InterruptedException e) { Rvlog.logger.error("error in createSIOCsync"); Rvlog.logger.error(Rvlog.toString(e)); Thread.currentThread().interrupt();
    } catch (ExecutionException|IOException e) { Rvlog.logger.error("error in createSIOCsync"); Rvlog.logger.error(Rvlog.toString(e));
    }

    return success;
  }

  /**
   * Creates the flat octree from a cloud and a spec, and converts it to an SIOC.
   * This needs to be called while the app is not closed, but can be called while the session is considered "ended" or "reset", as it only works on the disk.
   * @param params Cloud specs (limit granularity, version, etc... ) (possibly default)
   * @param pathTopDest Destination folder of the SIOC.
   * @param task
   * @param progressToReach
   * @param notif
   * @return whether the SIOC was successfully created
   * @throws ExecutionException 
   * @throws InterruptedException 
   * @throws IOException 
   */
  public static boolean createSIOCsync(SpatialIndexingParams params, Path pathTopDest, RvTask task,
      int progressToReach, IRvNotifProgress notif) throws InterruptedException, ExecutionException, IOException {
    Path flatFolder = params.indexationDir;
    
    RvOctreeCreationWorkOrder wo = new RvOctreeCreationWorkOrder(params);
    Consumer<String> stepReport = t -> System.out.print(t + "\r");
    RvBiProgressReporter progressReport = new RvBiProgressReporter();

    // Progress is mapped from the task's current value up to progressToReach, so the two stages
    // together fill only that range.
    float progressAtStart = task!=null ? task.getProgress() : 0;

    java.util.function.Consumer<Float> indexingProgressReport = p -> {
      float readProg = progressReport.getRead0to1();
      float writProg = progressReport.getWrit0to1();
      // Construction fills the first 80% of the range: with both fractions at 1, .4*(1+1) is 0.8.
      float progressSoFar = progressAtStart + .4f*(readProg+writProg)*(progressToReach - progressAtStart);
      if (task != null) task.getNotif().setPercent((int) progressSoFar);
      if(notif != null) notif.setPercent(progressSoFar);
    };

    // Failures are turned into a returned exception, so the future completes normally and get()
    // yields null on success.
    CompletableFuture<Exception> octreeConstruction = wo.doAsync(progressReport, stepReport).exceptionally(x -> { Rvlog.logger.error(""); Rvlog.logger.error(Rvlog.toString(x)); return new Exception(x); });

    Exception e = null;
    while (!octreeConstruction.isDone()) {
      try {
        Thread.sleep(1000);
        // This average is passed in but the reporter ignores it and reads progressReport instead.
        float p = .5f*(wo.getReadProgress()+wo.getWriteProgress());
        indexingProgressReport.accept(p);
      } catch (InterruptedException ex) { e = new InterruptedException("User aborted the octree generation."); octreeConstruction.cancel(true); Thread.currentThread().interrupt(); break; }
    }
    
    // Not reached after an interrupt, so get() is called only once the future is done.
    if (e==null) e = octreeConstruction.get(); // if the construction ended, set the final e. null on success, exception on failure

    if (e == null) {
      RvOctreeSerializer<RvPointCloudIndexingOctree> serSrcFlat = new RvOctreeSerializer<RvPointCloudIndexingOctree>(RvPointCloudIndexingOctree.class, flatFolder);
      serSrcFlat.buildOctreeFromFolder();
      
      RvOctreeConcatWorkOrder woConcat = new RvOctreeConcatWorkOrder(serSrcFlat, pathTopDest);

      Consumer<Float> concatProgressReport = $ -> {
        // Concatenation fills the last 20%: at $ = 0.5 the progress is 90% of the way to
        // progressToReach.
        float progressSoFar = progressAtStart + (.8f + .2f*$)*(progressToReach - progressAtStart);
        if (task != null) task.getNotif().setPercent((int) progressSoFar);
        if(notif != null) notif.setPercent(progressSoFar);
      };

      boolean bConcatOk = woConcat.runConcat(concatProgressReport, stepReport);
      
      // Must run after concatenation, since the concat work order reads through these files.
      serSrcFlat.getOctree().releaseAllRAFS(); // ensuring file locks are released.
		
			return bConcatOk;
		}	
		else {
      Rvlog.logger.error("Flat construction failed\n"+Rvlog.toString(e));
      RvNotificationsManager notifManager = RvAppState.getCurrent().getNotificationManager();
      IRvNotification notifNew = notifManager.createNotification(RvTranslation.getString("PointCloud.ttc.Import.failed", e.getMessage()));
      // The progress notification, when there is one, is swapped for a failure message;
      // without one the failure message is added.
      if (notif != null) notifManager.replaceNotification(notif, notifNew); else notifManager.addNotification(notifNew);
      notifManager.makeNotificationHover(notifNew);
			return false;
		}
	}

}
