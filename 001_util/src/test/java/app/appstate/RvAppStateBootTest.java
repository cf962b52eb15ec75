package app.appstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;
import object.obj3d.volumes.RvSphereItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import properties.MySurveyPropertyComponent;
import properties.PM_HelperMS;
import properties.RvMeasureSpinner;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/** The boot of the app state reaches its cursors, so a sphere's property panel opens and edits the radius. */
@ExtendWith(AppStateReset.class)
class RvAppStateBootTest
{
  private static RvMeasureSpinner firstSpinner(Component c)
  {
    if (c instanceof RvMeasureSpinner)
      return (RvMeasureSpinner) c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        if (firstSpinner(child) != null)
          return firstSpinner(child);
    return null;
  }

  @Test
  void bootReachesTheCursorsAndASpherePanelEditsItsRadius(@TempDir Path dir) throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
    // the program's own config.xml, from its data folder
    system.MySurveyConfiguration conf = system.MySurveyConfiguration.getcurrent();
    conf.initialize_ApplicationPaths(main.launch.MySurvey_Application.class);
    Path config = conf.get_APPLICATION_DATAPATH().resolve("config.xml");

    // initGUIEnvironment (a parent dialog and JavaFX) is left out: the cursors don't need it, and JavaFX 21
    // cannot start in a test JVM where AWT has already loaded GTK 2
    MySurveyAppState appState = new MySurveyAppState();
    assertEquals(RvAppState.Status.INITIALIZED, appState.init(config.toString(), Rv_Resourceloader.getPathResDir(), null));
    assertNotNull(appState.getStandardCursors());

    // what MySurveyAppState.init does next: the property managers
    PM_HelperMS.plugFunction();
    new MySurveyPropertyComponent(appState);
    RvSphereItem sphere = new RvSphereItem(appState, null);
    sphere.setRadius(1.0, false);
    JComponent[] panel = new JComponent[1];
    SwingUtilities.invokeAndWait(() -> panel[0] = MySurveyPropertyComponent.createAndUpdatePropertyPanel(sphere));
    RvMeasureSpinner radius = firstSpinner(panel[0]);
    SwingUtilities.invokeAndWait(() -> radius.setValue(new RvMeasurement<>(UnitOfLength.CENTIMETER, 25.0)));
    assertEquals(0.25f, sphere.getRadius(false), 1e-6f);
  }
}
