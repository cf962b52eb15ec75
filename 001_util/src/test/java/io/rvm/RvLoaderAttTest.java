/*
 * Builds a node tree from a text attribute file and checks every node's name and attributes. The
 * file's first line sets the format: NEW opens a node, END closes it, ":=" splits a name from its
 * value and "&end&" splits several pairs written on one line. A NEW line met before the open
 * node's END makes a child, so both pipes land under SITE-1.
 */
package io.rvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.RvTransformableOBS;

class RvLoaderAttTest
{
  @Test
  void attributeFileBuildsTheModelTree(@TempDir Path dir) throws Exception
  {
    // The header block is closed by its own END, yet SITE-1 still comes back as the header's only
    // child, so top-level nodes hang under the header, which acts as the root.
    Path att = Files.writeString(dir.resolve("plant.att"), String.join("\n",
        "CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&",
        "NEW Header Information",
        "MDB:= PLANT",
        "END",
        "NEW SITE-1",
        "TYPE:= SITE",
        "NEW PIPE-100",
        "TYPE:= PIPE &end& BORE:= 100mm &end& NOVALUE",
        "END",
        "NEW PIPE-200",
        "TYPE:= PIPE",
        "END",
        "END", ""));
    RvLoaderAtt loader = new RvLoaderAtt(null);
    loader.load(att.toFile());

    // After load, getRootNode returns the header node and not a separate root.
    RvTransformableOBS header = loader.getRootNode();
    // the header node takes its id from the MDB attribute
    assertEquals("Header Information", header.getFullName());
    assertEquals("PLANT", header.getTextAttribute("MDB"));

    assertEquals(1, header.children().size());
    RvTransformableOBS site = (RvTransformableOBS) header.getChild(0);
    assertEquals("SITE-1", site.getFullName());
    assertEquals("SITE", site.getTextAttribute("TYPE"));
    assertEquals(2, site.children().size());
    RvTransformableOBS pipe = (RvTransformableOBS) site.getChild(0);
    assertEquals("PIPE-100", pipe.getFullName());
    assertEquals("PIPE", pipe.getTextAttribute("TYPE"));
    assertEquals("100mm", pipe.getTextAttribute("BORE"));
    // a pair without ":=" is dropped (an absent attribute reads as "")
    assertEquals("", pipe.getTextAttribute("NOVALUE"));
    assertEquals("PIPE-200", ((RvTransformableOBS) site.getChild(1)).getFullName());
  }
}
