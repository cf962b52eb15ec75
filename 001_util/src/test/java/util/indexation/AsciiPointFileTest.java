package util.indexation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.files.CloudFileFormat;
import tuples.Points.Point3d;

class AsciiPointFileTest
{
  @TempDir
  Path dir;

  @Test
  void pointsWrittenToPtsAreReadBack() throws Exception
  {
    List<IRvSpatialIndexingRecord> recs = List.of(
        new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(1.5, -2.25, 3), 0x00ff8000),
        new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(-4, 0.5, 0.125), 0x000000ff),
        new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(7, 8, 9), 0x00102030));
    Path pts = dir.resolve("cloud.pts");
    try (BufferedWriter w = Files.newBufferedWriter(pts))
    {
      w.write("3\r\n");
      RvPointCloudBaseSupportFields.appendRecordsAscii(w, recs, false);
    }
    IRvSpatialIndexingProvider prov = RvPointCloudBaseSupportFields.providerFrom(pts.toFile(), CloudFileFormat.PTS);
    List<IRvSpatialIndexingRecord> back = prov.stream(1, false).collect(Collectors.toList());
    assertEquals(3, back.size());
    for (int i = 0; i < 3; i++)
    {
      assertEquals(recs.get(i).getXD(), back.get(i).getXD(), 1e-5);
      assertEquals(recs.get(i).getYD(), back.get(i).getYD(), 1e-5);
      assertEquals(recs.get(i).getZD(), back.get(i).getZD(), 1e-5);
      assertEquals(recs.get(i).getColor() & 0xffffff, back.get(i).getColor() & 0xffffff);
    }
    // every second record only
    List<IRvSpatialIndexingRecord> half = prov.stream(2, false).collect(Collectors.toList());
    assertEquals(1, half.size());
    assertEquals(-4, half.get(0).getXD(), 1e-5);
  }

  @Test
  void intensityGivesGreyAndBadLinesAreRefused() throws Exception
  {
    // columns: -x z y intensity r g b; intensity 0.5 replaces the colour by grey 127
    File xyz = dir.resolve("grey.xyz").toFile();
    Files.writeString(xyz.toPath(), "-1 3 2 0.5 10 20 30\n");
    IRvSpatialIndexingProvider prov = RvPointCloudBaseSupportFields.providerFrom(xyz, CloudFileFormat.XYZ);
    assertEquals(1, prov.size());
    Iterator<IRvSpatialIndexingRecord> it = prov.iterator(1);
    assertTrue(it.hasNext());
    IRvSpatialIndexingRecord r = it.next();
    assertEquals(1, r.getXD(), 1e-6);
    assertEquals(2, r.getYD(), 1e-6);
    assertEquals(3, r.getZD(), 1e-6);
    assertEquals(0x7f7f7f, r.getColor() & 0xffffff);
    assertFalse(it.hasNext());
    // an intensity above 1 is clamped to full grey, not spilled into the colour bytes (was yellow)
    assertEquals(0xffffff, RvPointCloudBaseSupportFields.lineToRecord("-1 3 2 200 10 20 30").getColor() & 0xffffff);

    File bad = dir.resolve("bad.xyz").toFile();
    Files.writeString(bad.toPath(), "1 2 3 0 10 20\n");
    Iterator<IRvSpatialIndexingRecord> itBad = RvPointCloudBaseSupportFields.providerFrom(bad, CloudFileFormat.XYZ).iterator(1);
    assertThrows(RuntimeException.class, itBad::hasNext);
  }
}
