package converter.e57;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import converter.ImportFileObject;
import converter.ImportOptions;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resource.RvDepthBufferPano;

import tasks.RvTask;

import util.RvMutable;

public class E57ConverterTest
{
  static final int PAGE = 1024, LOGICAL = PAGE - 4;

  /**
   * A gridded scan of cols x rows points on a sphere of radius 5 around the scanner, one point in the middle of each pixel of
   * its cols x cols/2 panorama:
   * the header page, then one compressed vector section holding one data packet, then the XML section.
   * Checksums are left at zero (the reader does not verify them).
   */
  public static Path writeE57(Path dir, int cols, int rows) throws Exception
  {
    int n = cols * rows;
    ByteBuffer x = le(8 * n), y = le(8 * n), z = le(8 * n), in = le(4 * n), r = le(2 * n), c = le(2 * n);
    for (int col = 0; col < cols; col++)
      for (int row = 0; row < rows; row++)
      {
        double th = 2 * Math.PI * (col + 0.5) / cols, ph = Math.PI * (row + 0.5 - rows / 2.0) / cols;
        x.putDouble(5 * Math.cos(ph) * Math.cos(th)); y.putDouble(5 * Math.cos(ph) * Math.sin(th)); z.putDouble(5 * Math.sin(ph));
        in.putFloat(0.5f); r.putShort((short) row); c.putShort((short) col);
      }
    ByteBuffer[] streams = { x, y, z, in, r, c };
    int packetLength = 6 + 2 * streams.length + 32 * n;
    ByteBuffer section = le(32 + packetLength);
    section.put((byte) 1).put(new byte[7]).putLong(32 + packetLength).putLong(PAGE + 32).putLong(0);
    section.put((byte) 1).put((byte) 0).putShort((short) (packetLength - 1)).putShort((short) streams.length);
    for (ByteBuffer s : streams) section.putShort((short) s.capacity());
    for (ByteBuffer s : streams) section.put(s.array());

    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e57Root type=\"Structure\">"
        + "<data3D type=\"Vector\"><vectorChild type=\"Structure\"><guid type=\"String\">42</guid><name type=\"String\">scan1</name>"
        + "<indexBounds type=\"Structure\"><rowMinimum type=\"Integer\">0</rowMinimum><rowMaximum type=\"Integer\">" + (rows - 1)
        + "</rowMaximum><columnMinimum type=\"Integer\">0</columnMinimum><columnMaximum type=\"Integer\">" + (cols - 1) + "</columnMaximum></indexBounds>"
        + "<intensityLimits type=\"Structure\"><intensityMinimum type=\"Float\">0</intensityMinimum><intensityMaximum type=\"Float\">1</intensityMaximum></intensityLimits>"
        + "<points type=\"CompressedVector\" fileOffset=\"" + PAGE + "\" recordCount=\"" + n + "\"><prototype type=\"Structure\">"
        + "<cartesianX type=\"Float\"/><cartesianY type=\"Float\"/><cartesianZ type=\"Float\"/><intensity type=\"Float\" precision=\"single\"/>"
        + "<rowIndex type=\"Integer\" minimum=\"0\" maximum=\"65535\"/><columnIndex type=\"Integer\" minimum=\"0\" maximum=\"65535\"/>"
        + "</prototype><codecs type=\"Vector\"/></points></vectorChild></data3D><images2D type=\"Vector\"/></e57Root>";
    byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);

    // logical stream: header, padding to page 1, section, XML; then spread over pages of 1020 logical bytes
    int xmlLogical = LOGICAL + section.capacity();
    byte[] logical = new byte[xmlLogical + xmlBytes.length];
    System.arraycopy(section.array(), 0, logical, LOGICAL, section.capacity());
    System.arraycopy(xmlBytes, 0, logical, xmlLogical, xmlBytes.length);
    byte[] file = new byte[(logical.length + LOGICAL - 1) / LOGICAL * PAGE];
    le(48).put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong(file.length)
        .putLong(xmlLogical / LOGICAL * PAGE + xmlLogical % LOGICAL).putLong(xmlBytes.length).putLong(PAGE).flip().get(logical, 0, 48);
    for (int i = 0; i < logical.length; i++)
      file[i / LOGICAL * PAGE + i % LOGICAL] = logical[i];
    return Files.write(dir.resolve("scan.e57"), file);
  }

  private static ByteBuffer le(int size)
  {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Test
  void stationWritesItsImages(@TempDir Path dir) throws Exception
  {
    File e57 = writeE57(dir, 48, 16).toFile();
    ImportOptions options = new ImportOptions();
    List<ImportFileObject> files = ImportFileObject.importFile(e57, new RvMutable.Int(1), options, null, false, false, true, false, true, true);
    assertEquals(1, files.size());
    ImportFileObject station = files.get(0);
    station.doAnalyzeImportFile(options);
    Path out = Files.createDirectories(dir.resolve("out"));
    station.doConversion(out, "scanner", options, false, RvTask.NULL());

    Path img = out.resolve(station.getStationName()).resolve("IMG");
    try (var s = Files.list(img)) { assertTrue(s.anyMatch(p -> p.toString().endsWith(".jpg")), img.toString()); }
    // the station's depth buffer holds the 5 m of the scanned sphere
    RvDepthBufferPano depth = RvDepthBufferPano.create(ImageIO.read(img.resolve(station.getStationName() + " DEPTH.png").toFile()));
    assertEquals(48, depth.getWidth());
    assertEquals(5.0, depth.getDepth(20, 12), 0.05);
  }
}
