package inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.appstate.AppStateReset;
import app.project.MySurveyProject;

import io.files.IFileFormat;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import main.MySurveyAppState;

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Dialog_ExportTest
{
  /** The user ticks the export of a point cloud, picks a file and confirms: the cloud file is not written, so the export is not reported as done. */
  @Test
  void aCloudExportThatWritesNoFileIsReportedAsFailed(@TempDir Path dir) throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    MySurveyProject project = AppStateReset.startOnNewProject(dir);
    RvPointItem cloud = new RvPointItem(MySurveyAppState.getCurrent(), project)
    {
      @Override public String type() { return "Point cloud"; }
    };
    File chosen = dir.resolve("cloud.pts").toFile();
    String[] popupTitle = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      Dialog_Export dlg = new Dialog_Export(null, cloud)
      {
        @Override protected File promptForExportLocation(Path dirExport, String sFileName, IFileFormat fmt) { return chosen; }
      };
      // the result popup is answered by closing it, once its title is read
      Timer closer = new Timer(100, e -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog d && d != dlg && d.isShowing())
          {
            popupTitle[0] = d.getTitle();
            d.dispose();
          }
      });
      closer.start();
      try
      {
        Field tick = Dialog_Export.class.getDeclaredField("m_cbExportClouds");
        tick.setAccessible(true);
        ((JCheckBox) tick.get(dlg)).doClick();
        dlg.getRootPane().getDefaultButton().doClick();
      }
      catch (ReflectiveOperationException e)
      {
        throw new AssertionError(e);
      }
      finally
      {
        closer.stop();
      }
    });
    assertEquals("Error", popupTitle[0], "the popup tells of " + (chosen.exists() ? "a written file" : "no file"));
  }
}
