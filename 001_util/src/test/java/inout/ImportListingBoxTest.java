package inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;

import util.RvSystemDef;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

class ImportListingBoxTest
{
  @Test
  void boxListRowsBecomeBoxes(@TempDir Path dir) throws Exception
  {
    Path csv = Files.writeString(dir.resolve("boxes.csv"), "NAME;CENTER_X;CENTER_Y;CENTER_Z;LENGTH_U;LENGTH_V;LENGTH_W\n"
        + "b1;1;2;3;4;5;6\nb2;10;20;30;1;1;1\nb3;x;2;3;4;5;6\n");
    // a new project whose DE holds only its default group
    MySurveyProject project = RvProject.createBarebones("site", dir.resolve("p"), MySurveyProject.class);
    assertTrue(project.initialize(null, null, null, null, null));
    RvConfigurationManager node = new RvConfigurationManager();
    node.setConfigurationItem("GROUP", RvDEItemGroup.fromRecord(RvDE.createDefaultGroupRecord(1, 0)));
    node.setConfigurationItem("FATHERID", 0);
    project.getDE().load(new ArrayList<>(List.of(node)), new ArrayList<>(), "root", new RvSystemDef.SystemGroup[0], 0);

    RvMessageManager msg = new RvMessageManager();
    assertEquals(2, ImportListingBox.importBoxes(csv, project, null, msg));
    // the row with a bad number is reported, not imported
    assertTrue(msg.getAllMessagesAsString().contains("boxes.csv : row 3"), msg.getAllMessagesAsString());

    List<RvDEItem> items = project.getDE().getDefaultGroup().items();
    assertEquals(2, items.size());
    RvGenericBoxItem b1 = (RvGenericBoxItem) items.get(0);
    assertEquals("b1", b1.name());
    // centre (1, 2, 3) in the program's axes: x negated, y and z swapped
    Matrices.Mat4f m = b1.getTransformationMatrixByRef();
    assertEquals(-1, m.m03, 1e-6);
    assertEquals(3, m.m13, 1e-6);
    assertEquals(2, m.m23, 1e-6);
    assertEquals(4, b1.getDimensionU(false), 1e-6);
    assertEquals(5, b1.getDimensionV(false), 1e-6);
    assertEquals(6, b1.getHeight(false), 1e-6);
  }
}
