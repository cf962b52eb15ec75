package planning;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.project.MySurveyProject;
import main.MySurveyAppState;
import main.MySurvey_Core;
import object.obj3d.volumes.RvGenericBoxItem;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyBrowser;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;
import system.MySurveyConfiguration;
import tuples.Matrices;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

/** With the shipped config_planning.xml the 4D tables have columns and list an imported planning's rows with their values. */
@ExtendWith(AppStateReset.class)
class RvMy4DTablesTest {

	@Test
	void shippedTableStructuresListTasksVolumesInconsistenciesAndCoactivities(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		preferences.Translation.init();
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		Path data = conf.get_APPLICATION_DATAPATH();
		Method launch = MySurvey_Core.class.getDeclaredMethod("load_forClasspath", String.class);
		launch.setAccessible(true);
		launch.invoke(new MySurvey_Core(conf), data.resolve("LAUNCH.txt").toString()); // the planning modes
		RvConfigurationManager params = new RvConfigurationManager();
		params.readXML(data.resolve("config_planning.xml").toUri().toURL());
		RvMy4D.set(params);

		// a business and 3 activities, the second with its earliest dates the wrong way round
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		long day = 86_400_000L, t0 = System.currentTimeMillis();
		StringBuilder plan = new StringBuilder("N°_propre\tNº_unique_des_successeurs\tNom_Tâche\tDurée\tType\tDate_Début\tDate_Fin\t"
				+ "Début_au_plus_tôt\tFin_au_plus_tôt\tDébut_au_plus_tard\tFin_au_plus_tard\tType_contrainte\tWBS\u00a0\tTexte1\n");
		for (int i = 0; i <= 3; i++) {
			String s = f.format(new Date(t0 + Math.max(0, i - 1) * 2 * day)), e = f.format(new Date(t0 + (i == 0 ? 5 : i + 1) * 2 * day));
			plan.append(String.join("\t", "" + i, "", i == 0 ? "Gros oeuvre" : "T" + i, "4j", "Tâche", s, e, i == 2 ? e : s, i == 2 ? s : e, s, e, "ASAP", i == 0 ? "1" : "1." + i, "oui")).append('\n');
		}
		Path file = Files.writeString(dir.resolve("planning.txt"), plan);

		RvMy4DModule[] module = new RvMy4DModule[1];
		Method load = RvMy4DModule.class.getDeclaredMethod("loadPlanning", String.class);
		load.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			module[0] = new RvMy4DModule((MySurveyAppState) MySurveyAppState.getCurrent(), params);
			try {
				assertTrue((boolean) load.invoke(module[0], file.toString())); // the planning import button
			} catch (ReflectiveOperationException e) {
				fail(e);
			}
			// two overlapping boxes added to the 4D volume list, linked to T1 and T2
			RvMy4DPlanning planning = module[0].getMy4DPlanning();
			for (int i = 1; i <= 2; i++) {
				RvGenericBoxItem box = new RvGenericBoxItem(null, project);
				box.set_DUM(2, 2, 2, true);
				Matrices.Mat4f mtx = new Matrices.Mat4f();
				mtx.setIdentity();
				mtx.m03 = i * 0.5f;
				box.setTransformationMatrix_DUM(mtx);
				box.calculateInnerFields();
				box.setFullyCreated(true);
				box.name("Box" + i, true);
				planning.addVolume4D(box);
				RvMy4DVolume volume = planning.getVolumes().get(i - 1);
				RvMy4DActivityNode activity = planning.getTaskById("" + i);
				activity.addVolume_DUM(volume);
				volume.addActivity(activity, true);
				planning.acknowledgeVolumeModified(volume);
			}
		});
		Container coactivityTab = (Container) module[0].getTabPane().getComponentAt(module[0].getTabbedPaneIdHashMap().get("CoActivités"));
		RvTreeTable coactivities = (RvTreeTable) ((JScrollPane) coactivityTab.getComponent(1)).getViewport().getView();

		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Gros oeuvre", module[0].getTaskBrowser().getValueAt(0, 0));
			assertEquals("1", module[0].getTaskBrowser().getValueAt(0, 2)); // its WBS
			assertEquals("Box1", module[0].getVolumeBrowser().getValueAt(0, 0));
			assertEquals("Box", module[0].getVolumeBrowser().getValueAt(0, 1));
			assertEquals(2, module[0].getInconsistencyBrowser().getRowCount());
			assertEquals("T2", module[0].getInconsistencyBrowser().getValueAt(0, 3));
			assertEquals("T1", coactivities.getValueAt(0, 1));
			assertEquals("Box2", coactivities.getValueAt(0, 4));
		});
	}

	@Test
	void rightClickBelowTheRowsOfTheInconsistencyTableThrowsNothing() throws Exception {
		RvMy4DInconsistencyStructure structure = new RvMy4DPlanning(new MySurveyAppState()).getInconsistencyStructure();
		List<String> fields = List.of("getName", "getType", "getObject");
		RvMy4DInconsistencyBrowser browser = new RvMy4DInconsistencyBrowser(structure,
				new RvTreeTableModel(structure.toTreeTableUserObjectStructure(), fields, fields), null, null, false, 18, null, null, null, null);
		browser.setSize(300, 200);
		// no inconsistency, so no row and none selected under the click
		MouseEvent press = new MouseEvent(browser, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 50, 150, 1, true, MouseEvent.BUTTON3);
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> browser.mousePressed(press)));
	}
}
