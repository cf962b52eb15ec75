package io.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import converter.ImportFileObject;
import converter.ImportOptions;
import converter.ptx.PTXConverterTest;

import io.LocSourceType;
import io.octree.RvIndexingOctreeNode;
import io.octree.RvPointCloudIndexingOctree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.indexation.AttributePoint;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvRangedPointRecordAttribute;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

class RvOctreeCreationWorkOrderTest
{
  @Test
  void ptxStationIsIndexedIntoOctree(@TempDir Path dir) throws Exception
  {
    // a 64 x 32 PTX scan of a sphere of radius 5 around a scanner standing at (10, 20, 30)
    Path ptx = PTXConverterTest.writeScan(dir);
    new ImportFileObject(null, ptx.toFile(), LocSourceType.PTX, "st1", 7, 0, "")
        .doConversion(Files.createDirectories(dir.resolve("out")), "scanner", new ImportOptions(), false, RvTask.NULL());

    SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
    params.sourcePath = dir.resolve("out");
    params.indexationDir = dir.resolve("idx"); // a new folder
    params.m_sourceType = SourceType.SourceTypeImport.LOCATORS;
    // the factory leaves the locator distance at 0, which keeps no point: the caller sets it, as main() does
    params.setDefaultMaxDistance(50);
    params.parallelThreads = 2;

    RvOctreeCreationWorkOrder wo = new RvOctreeCreationWorkOrder(params);
    assertNull(wo.doSync(null, s -> {}));
    // the work order made the indexation folder before writing its header and layer map there
    assertTrue(Files.isRegularFile(dir.resolve("idx/_layerMap.txt")));

    // the simplified locator box is the station grown by 50 m on each side, made a cube of at least 100 m
    RvBoundingBox bb = wo.getFlatSerializer().m_BB;
    assertTrue(bb.lengthX() >= 100 && bb.lengthX() < 400, bb.toString());
    assertEquals(bb.lengthX(), bb.lengthZ(), 1e-6);
    // the sphere's points were read and written: at least the 10 rows x 64 columns between -20 and +20 degrees
    // of latitude, which lie face on to the scanner, reach the octree files
    assertTrue(wo.getWriteProgress() > 100f * 10 * 64 / (64 * 32), "write progress " + wo.getWriteProgress());
  }

  @Test
  void loggerThreadEndsAfterBuildWhoseWorkerStartsLate(@TempDir Path dir) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 1000; i++)
      sb.append(String.format(Locale.ROOT, "%d %d %d 0.5 200 100 50\n", i % 10, i / 10 % 10, i / 100));
    Path xyz = Files.writeString(dir.resolve("cloud.xyz"), sb.toString());
    // the worker's start is logged slowly (2 s), so the logger thread's wait for it runs long enough to be compiled
    AbstractAppender slow = new AbstractAppender("slow", null, null, true, Property.EMPTY_ARRAY)
    {
      @Override
      public void append(LogEvent event)
      {
        if (event.getMessage().getFormattedMessage().startsWith("The MG ByteWorker is starting"))
          try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      }
    };
    slow.start();
    Logger root = (Logger) Rvlog.logger;
    Level level = root.getLevel();
    root.addAppender(slow);
    root.setLevel(Level.DEBUG);
    try
    {
      assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), xyz, dir.resolve("sioc"), null, 100));
    }
    finally
    {
      root.removeAppender(slow);
      root.setLevel(level);
    }
    // the logger and memory threads of the build see it end and stop, within the logger's 1 s pause
    List<String> left = List.of();
    for (int i = 0; i < 50 && !(left = workOrderThreads()).isEmpty(); i++)
      Thread.sleep(100);
    assertEquals(List.of(), left);
  }

  @Test
  void compactCoordsKeepTheRequestedPrecisionAtEveryDepth(@TempDir Path dir)
  {
    SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
    params.indexationDir = dir;
    params.fPosPrecision = 0.001f;
    RvOctreeSerializer<RvPointCloudIndexingOctree> ser = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, null, params);
    // a 100 m cube at 1 mm needs 100000 bins, so 17 bits per axis at the root
    ser.m_BB = new RvBoundingBox();
    ser.m_BB.add(new Points.Point3f(0, 0, 0));
    ser.m_BB.add(new Points.Point3f(100, 100, 100));
    ser.m_iLimitDepth = 3;
    ser.setCompactRangedFormat(RvSpatialIndexingPointFormats.createFastRangedMeta(false, 0, false, 1));

    for (int depth = 0; depth <= 3; depth++)
    {
      double binsMin = 100000.0 / (1 << depth);
      final int d = depth;
      RvRangedPointRecordAttribute coords = ser.getRangedMeta().getAttributes().stream()
          .filter(a -> a.getType() == AttributePoint.COORDS && a.getRange().contains(d)).findFirst().orElseThrow();
      int bits = coords.getByteSize() * 8 / 3;
      assertTrue((1L << bits) >= binsMin, "depth " + depth + ": " + coords);
    }
  }

  @Test
  void sourceThatFailsToLoadEndsTheReadingAsFailed(@TempDir Path dir) throws Exception
  {
    SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
    params.indexationDir = dir;
    RvBoundingBox bb = new RvBoundingBox();
    bb.add(new Points.Point3f(0, 0, 0));
    bb.add(new Points.Point3f(1, 1, 1));
    ExecutorService reader = Executors.newSingleThreadExecutor();
    MachineGunByteWorker worker = new MachineGunByteWorker(reader, 100, new ConcurrentLinkedDeque<>(), new ArrayList<>(), params,
        new RvIndexingOctreeNode(bb));
    // a source whose data cannot be loaded (a station file gone missing, say)
    IRvSpatialIndexingProvider source = new IRvSpatialIndexingProvider()
    {
      public boolean isLoaded() { return false; }
      public boolean canLoad() { return true; }
      public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(false); }
      public long size() { return 10; }
      public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) { return Collections.emptyIterator(); }
      public String name() { return "missing station"; }
    };
    try
    {
      assertFalse(worker.start(new ArrayDeque<>(List.of(source)), 10, 10, 1).get(20, TimeUnit.SECONDS));
      assertTrue(worker.isStopped());
    }
    finally
    {
      reader.shutdownNow();
    }
  }

  private static List<String> workOrderThreads()
  {
    return Thread.getAllStackTraces().entrySet().stream()
        .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(RvOctreeCreationWorkOrder.class.getName())))
        .map(t -> t.getKey().getName() + " at " + t.getValue()[0]).toList();
  }
}
