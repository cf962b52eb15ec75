package util.pointcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import octree.RvPointCloudOctree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import tasks.RvTask;
import util.indexation.RvOctreeSerializer;

@ExtendWith(app.appstate.AppStateReset.class)
class RvUtilPointCloudTest
{
  @Test
  void xyzFileBecomesOctreeAndFreesItsBuffers(@TempDir Path dir) throws Exception
  {
    // 3,000 points of a 10 m cube, one "x y z intensity r g b" line each
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3000; i++)
      sb.append(String.format(Locale.ROOT, "%d %d %d 0.5 200 100 50\n", i % 10, i / 10 % 10, i / 100 % 10));
    Path xyz = Files.writeString(dir.resolve("cloud.xyz"), sb.toString());

    assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), xyz, dir.resolve("sioc"), null, 100));

    RvPointCloudOctree oc = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir.resolve("sioc")).buildOctreeFromFolder();
    assertEquals(3000, oc.calcTotalPoints());

    // the build's pool of direct buffers (500 of 100,000 records) is let go, so the next builds of a session find room
    BufferPoolMXBean direct = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream().filter(b -> b.getName().equals("direct")).findFirst().get();
    for (int i = 0; i < 50 && direct.getMemoryUsed() > 64 << 20; i++)
    {
      System.gc();
      Thread.sleep(100);
    }
    assertTrue(direct.getMemoryUsed() < 64 << 20, direct.getMemoryUsed() + " bytes of direct buffers still held");
  }

  @Test
  void ptxIsRefusedAsOctreeSource(@TempDir Path dir) throws Exception
  {
    // PTX scans are imported as stations, not indexed from the file: refused before any indexing
    Path ptx = Files.writeString(dir.resolve("scan.ptx"), "1\n1\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n1 0 0 0\n0 1 0 0\n0 0 1 0\n0 0 0 1\n1 2 3 0.5 200 100 50\n");
    assertFalse(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), ptx, dir.resolve("sioc"), null, 100));
    assertFalse(Files.exists(dir.resolve("sioc/0_nodeList.mso")));
  }

  @Test
  void cloudFileThatCannotBeReadGivesFalse(@TempDir Path dir) throws Exception
  {
    new MySurveyAppState();
    // six columns: the reader takes seven (x y z intensity r g b)
    Path cloud = Files.writeString(dir.resolve("room.xyz"), "0 0 0 255 255 255\n1 0 0 255 255 255\n0 1 0 255 255 255\n");
    assertFalse(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, dir.resolve("SIOC"), RvTask.NULL(), 100));
  }
}
