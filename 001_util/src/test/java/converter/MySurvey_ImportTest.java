package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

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
    // a 64 x 32 PTX scan, a 2048 x 1024 panorama, and a PTX whose header cannot be read
    StringBuilder sb = new StringBuilder("64\n32\n10 20 30\n1 0 0\n0 1 0\n0 0 1\n1 0 0 0\n0 1 0 0\n0 0 1 0\n10 20 30 1\n");
    for (int c = 0; c < 64; c++)
      for (int r = 0; r < 32; r++)
      {
        double th = 2 * Math.PI * c / 64, ph = Math.toRadians(-60 + 120.0 * r / 31);
        sb.append(String.format(Locale.ROOT, "%f %f %f 0.5 200 100 50\n",
            5 * Math.cos(ph) * Math.cos(th), 5 * Math.cos(ph) * Math.sin(th), 5 * Math.sin(ph)));
      }
    Path ptx = Files.writeString(dir.resolve("st1.ptx"), sb.toString());
    Path pano = dir.resolve("pano1.jpg");
    ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", pano.toFile());
    Path bad = Files.writeString(dir.resolve("bad.ptx"), "64\n32\nnot a scan\n");
    Path out = dir.resolve("new/output");

    // the tool as launched, the files given after the options; its options dialog accepted as shown
    Thread tool = new Thread(() -> MySurvey_Import.main(new String[] { "--output", out.toString(), ptx.toString(), pano.toString(), bad.toString() }));
    tool.start();
    while (tool.isAlive())
    {
      for (Window w : Window.getWindows())
        if (w instanceof MySurvey_ImportOptions_Dialog && w.isShowing())
          SwingUtilities.invokeAndWait(() -> ((MySurvey_ImportOptions_Dialog) w).getRootPane().getDefaultButton().doClick());
      tool.join(100);
    }

    assertTrue(Files.isRegularFile(out.resolve("st1/st1.loc")));
    assertTrue(Files.isRegularFile(out.resolve("pano1/pano1.loc")));
    JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().startsWith("MySurvey_Import")).findFirst().get();
    JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
    int status = FileTableManager.Columns.STATUS.getIndex(), comment = FileTableManager.Columns.COMMENT.getIndex();
    assertEquals(3, table.getRowCount());
    assertEquals(100, table.getValueAt(0, status));
    assertEquals("Traitement terminé.", table.getValueAt(0, comment));
    assertEquals(100, table.getValueAt(1, status));
    assertEquals(ImportFileObject.ErrorType.READERROR.getIndex(), table.getValueAt(2, status));
    frame.dispose();
  }
}
