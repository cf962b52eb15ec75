/*
 * Writes minimal E57 files by hand, lets E57Appender store a scan pose in the XML section, and
 * reads the section back to check it. Data sits in 1024-byte pages whose last 4 bytes hold a
 * CRC-32C of the rest, so the helpers add the checksums when writing and verify and strip them
 * when reading. The header page gives the total length, the XML offset and the XML length. The
 * tests check the pose as a quaternion plus a translation, that a second update replaces the
 * first, and that unsuitable files are refused.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32C;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import tuples.Matrices;
import tuples.Vectors;

class E57AppenderTest
{
  /**
   * Physical page size; only PAGE - 4 = 1020 bytes of each page carry data.
   */
  private static final int PAGE = 1024;

  /**
   * Computes CRC-32C over the first 1020 bytes and stores it big-endian in the last four,
   * overwriting whatever was there.
   */
  private static void checksum(byte[] page)
  {
    CRC32C crc = new CRC32C();
    crc.update(page, 0, PAGE - 4);
    ByteBuffer.wrap(page, PAGE - 4, 4).order(ByteOrder.BIG_ENDIAN).putInt((int) crc.getValue());
  }

  /** an E57 made of the header page, then the XML section from page 1 on */
  private static Path writeE57(Path dir, String xml) throws Exception
  {
    byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
    // Ceiling division by 1020 data bytes per page: 1020 bytes give (1020 + 1019) / 1020 = 1 page,
    // and 1021 bytes give 2.
    int xmlPages = (xmlBytes.length + PAGE - 5) / (PAGE - 4);
    byte[] file = new byte[(1 + xmlPages) * PAGE];
    ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
    // Little-endian header fields in order: 8-byte signature, major 1, minor 0, file length at
    // offset 16, XML offset (page 1) at 24, XML length at 32, then the page size.
    h.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0)
        .putLong(file.length).putLong(PAGE).putLong(xmlBytes.length).putLong(PAGE);
    for (int i = 0; i < xmlBytes.length; i++)
      file[PAGE + (i / (PAGE - 4)) * PAGE + i % (PAGE - 4)] = xmlBytes[i];
    byte[] page = new byte[PAGE];
    // Every page, the header page included, gets its checksum; each page goes through one buffer
    // so the checksum routine sees one page at a time.
    for (int p = 0; p < file.length / PAGE; p++)
    {
      System.arraycopy(file, p * PAGE, page, 0, PAGE);
      checksum(page);
      System.arraycopy(page, 0, file, p * PAGE, PAGE);
    }
    return Files.write(dir.resolve("scan.e57"), file);
  }

  /** the XML section read back by hand: checksums verified, then removed */
  private static Element readXml(Path e57) throws Exception
  {
    byte[] file = Files.readAllBytes(e57);
    // A valid file is made of whole pages only.
    assertEquals(0, file.length % PAGE);
    ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
    // Reads the same header offsets the writer uses: 16 for the file length, 24 and 32 for the XML
    // offset and length.
    assertEquals(file.length, h.getLong(16));
    long xmlOffset = h.getLong(24), xmlLength = h.getLong(32);
    ByteArrayOutputStream logical = new ByteArrayOutputStream();
    for (int p = 0; p < file.length / PAGE; p++)
    {
      byte[] page = java.util.Arrays.copyOfRange(file, p * PAGE, (p + 1) * PAGE);
      byte[] stored = java.util.Arrays.copyOfRange(page, PAGE - 4, PAGE);
      // Recomputes the checksum on the copy and compares it with the stored one; the message names
      // the first page that disagrees.
      checksum(page);
      assertEquals(ByteBuffer.wrap(page, PAGE - 4, 4).getInt(), ByteBuffer.wrap(stored).getInt(), "checksum of page " + p);
      // Pages from the XML offset on are joined without their checksums. The result is then cut to
      // the XML logical length, which drops the zero padding of the last page.
      if (p * PAGE >= xmlOffset)
        logical.write(page, 0, PAGE - 4);
    }
    byte[] xml = java.util.Arrays.copyOf(logical.toByteArray(), (int) xmlLength);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
  }

  private static double value(Element parent, String tag, String child)
  {
    // Takes the first element with the given tag under parent, then that element's first child
    // with the given name; if either is absent, a NullPointerException follows.
    Element e = (Element) ((Element) parent.getElementsByTagName(tag).item(0)).getElementsByTagName(child).item(0);
    return Double.parseDouble(e.getTextContent());
  }

  @Test
  void scanPoseIsWrittenIntoTheFile(@TempDir Path dir) throws Exception
  {
    // long enough that the XML spans several pages
    String pad = "<description type=\"String\">scan of the boiler room</description>".repeat(40);
    // Forty copies of the description push the XML past 1020 bytes, so the reader must join pages
    // and skip checksums between them.
    Path e57 = writeE57(dir, "<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\"><vectorChild type=\"Structure\">"
        + "<name type=\"String\">st1</name>" + pad + "</vectorChild></data3D></e57Root>");

    // a quarter turn about z and a shift (1, 2, 3)
    Matrices.Mat4d pose = new Matrices.Mat4d(new double[]{0, -1, 0, 1, 1, 0, 0, 2, 0, 0, 1, 3, 0, 0, 0, 1});
    // The matrix is row-major: the last column is the translation (1, 2, 3), and the rotation maps
    // x onto y, a positive quarter turn about z.
    assertTrue(new E57Appender(e57).updatePoseElement(pose));

    Element root = readXml(e57);
    Element vectorChild = (Element) root.getElementsByTagName("vectorChild").item(0);
    Element poseElt = (Element) vectorChild.getElementsByTagName("pose").item(0);
    double s = Math.sqrt(0.5);
    assertEquals(0, value(poseElt, "rotation", "x"), 1e-6);
    assertEquals(0, value(poseElt, "rotation", "y"), 1e-6);
    // A quarter turn about z gives the quaternion x = y = 0 and z = w = sqrt(0.5). Since q and -q
    // are the same rotation, only the absolute values are compared here and the signs are only
    // required to agree.
    assertEquals(s, Math.abs(value(poseElt, "rotation", "z")), 1e-6);
    assertEquals(s, Math.abs(value(poseElt, "rotation", "w")), 1e-6);
    assertTrue(value(poseElt, "rotation", "z") * value(poseElt, "rotation", "w") > 0);
    assertEquals(1, value(poseElt, "translation", "x"), 1e-9);
    assertEquals(2, value(poseElt, "translation", "y"), 1e-9);
    assertEquals(3, value(poseElt, "translation", "z"), 1e-9);
    // The existing name child of vectorChild survives the rewrite of the XML.
    assertEquals("st1", vectorChild.getElementsByTagName("name").item(0).getTextContent());

    // updating again replaces the pose instead of adding one
    assertTrue(new E57Appender(e57).updatePoseElement(new Matrices.Mat4d(new double[]{1, 0, 0, 5, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1})));
    root = readXml(e57);
    // After the second update there is still exactly one pose element.
    assertEquals(1, root.getElementsByTagName("pose").getLength());
    assertEquals(5, value(root, "translation", "x"), 1e-9);
    // An identity rotation gives a quaternion with |w| = 1.
    assertEquals(1, Math.abs(value(root, "rotation", "w")), 1e-6);
  }

  @Test
  void filesThatAreNotE57AreRefused(@TempDir Path dir) throws Exception
  {
    // Two pages of zeros carry no E57 signature, and the update returns false instead of throwing.
    Path notE57 = Files.write(dir.resolve("x.e57"), new byte[2 * PAGE]);
    assertFalse(new E57Appender(notE57).updatePoseElement(new Matrices.Mat4d(new double[16])));
    // no data3D to hold a pose
    Path empty = writeE57(dir, "<e57Root type=\"Structure\"/>");
    // The XML has no data3D element, so there is nowhere to put the pose.
    assertFalse(new E57Appender(empty).updatePoseElement(new Matrices.Mat4d(new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1})));
  }
}
