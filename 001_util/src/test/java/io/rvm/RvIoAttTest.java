package io.rvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import io.files.RvImportOperation;

class RvIoAttTest
{
  @Test
  void importedGroupsTakeTheirNamesUnderTheFatherGroup(@TempDir Path dir) throws Exception
  {
    Path att = Files.writeString(dir.resolve("plant.att"), String.join("\n",
        "CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&",
        "NEW Header Information", "MDB:= PLANT", "END",
        "NEW SITE-1", "TYPE:= SITE",
        "NEW PIPE-100", "TYPE:= PIPE", "END",
        "NEW ZONE-2", "TYPE:= ZONE",
        "NEW PIPE-200", "TYPE:= PIPE", "END",
        "END",
        "END", ""));
    RvDEItemGroup fatherGroup = new RvDEItemGroup(null);
    fatherGroup.setName("Imports", false);
    RvImportOperation op = new RvImportOperation(att.toFile());
    op.setFatherGroupNode(RvGroupStructureNode.createGroupStructure(null, false, false, null, fatherGroup));

    RvDEItemGroup plant = RvIoAtt.loadAtt(op);

    // the father keeps its name and gets the file's group, named after the file
    assertEquals("Imports", fatherGroup.name());
    assertEquals(List.of(plant), fatherGroup.children());
    assertEquals("plant", plant.name());
    RvDEItemGroup header = plant.children().get(0);
    assertEquals("PLANT", header.name());
    RvDEItemGroup site = header.children().get(0);
    assertEquals("SITE-1", site.name());
    assertEquals(1, site.items().size());
    assertEquals("ZONE-2", site.children().get(0).name());
    assertEquals(1, site.children().get(0).items().size());
  }
}
