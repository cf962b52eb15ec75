package io.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import converter.ImportFileObject;
import converter.ImportOptions;
import converter.ptx.PTXConverterTest;

import io.LocSourceType;

import java.nio.file.Files;
import java.nio.file.Path;

import octree.RvPointCloudOctree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import util.indexation.RvOctreeSerializer;

class MySurvey_SIOCGeneratorTest
{
  @Test
  void projectStationsBecomeOctree(@TempDir Path dir) throws Exception
  {
    // a project whose STRUCTURE holds one station: a 64 x 32 PTX scan of a sphere of radius 5 around (10, 20, 30)
    Path structure = Files.createDirectories(dir.resolve("project/STRUCTURE"));
    new ImportFileObject(null, PTXConverterTest.writeScan(dir).toFile(), LocSourceType.PTX, "st1", 7, 0, "")
        .doConversion(structure, "scanner", new ImportOptions(), false, RvTask.NULL());

    Path sioc = dir.resolve("project/SIOC");
    assertNull(MySurvey_SIOCGenerator.run(new String[] { "--input", structure.toString(), "--output", sioc.toString() }));

    // the octree reads back: the station's points, around its position (-10, 30, 20) in the program's axes
    RvPointCloudOctree octree = new RvOctreeSerializer<>(RvPointCloudOctree.class, sioc).buildOctreeFromFolder();
    assertTrue(octree.calcTotalPoints() > 10 * 64, "points " + octree.calcTotalPoints());
    assertTrue(octree.getRoot().getBoundingBox(false).contains_raw(-10, 30, 20));

    // a missing input folder is refused, and nothing is written
    assertNotNull(MySurvey_SIOCGenerator.run(new String[] { "--input", dir.resolve("none").toString(), "--output", dir.resolve("out").toString() }));
    assertFalse(Files.exists(dir.resolve("out")));
  }
}
