package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySurvey_ImportTest
{
  @Test
  void chosenFilesAreConvertedAndShownInTheTable(@TempDir Path dir) throws Exception
  {
    // a 64 x 32 PTX scan, an empty E57, an E57 scan, a 2048 x 1024 panorama, and a PTX whose header cannot be read
    Path ptx = converter.ptx.PTXConverterTest.writeScan(dir);
    Path empty = Files.createFile(dir.resolve("empty.e57"));
    Path e57 = converter.e57.E57ConverterTest.writeE57(dir, 48, 16);
    Path pano = dir.resolve("pano1.jpg");
    ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", pano.toFile());
    Path bad = Files.writeString(dir.resolve("bad.ptx"), "64\n32\nnot a scan\n");
    Path out = dir.resolve("new/output");

    // the tool as launched, the files given after the options; its options dialog accepted as shown
    Thread tool = new Thread(() -> MySurvey_Import.main(new String[] { "--output", out.toString(), ptx.toString(), empty.toString(), e57.toString(), pano.toString(), bad.toString() }));
    tool.start();
    while (tool.isAlive())
    {
      for (Window w : Window.getWindows())
        if (w instanceof MySurvey_ImportOptions_Dialog && w.isShowing())
          SwingUtilities.invokeAndWait(() -> ((MySurvey_ImportOptions_Dialog) w).getRootPane().getDefaultButton().doClick());
      tool.join(100);
    }

    assertTrue(Files.isRegularFile(out.resolve("st1/st1.loc")));
    assertTrue(Files.isRegularFile(out.resolve("scan_scan1/scan_scan1.loc")));
    assertTrue(Files.isRegularFile(out.resolve("pano1/pano1.loc")));
    JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().startsWith("MySurvey_Import")).findFirst().get();
    JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
    int status = FileTableManager.Columns.STATUS.getIndex(), comment = FileTableManager.Columns.COMMENT.getIndex();
    assertEquals(5, table.getRowCount());
    assertEquals(100, table.getValueAt(0, status));
    assertEquals("Traitement terminé.", table.getValueAt(0, comment));
    assertEquals(ImportFileObject.ErrorType.READERROR.getIndex(), table.getValueAt(1, status));
    assertEquals(100, table.getValueAt(2, status));
    assertEquals(100, table.getValueAt(3, status));
    assertEquals(ImportFileObject.ErrorType.READERROR.getIndex(), table.getValueAt(4, status));
    frame.dispose();
  }
}
