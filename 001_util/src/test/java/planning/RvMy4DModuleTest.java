package planning;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.RvSelectionManager;
import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import octree.MadeCloudProject;
import system.MySurveyConfiguration;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfTime;

/** With the shipped launch file the planning window has its Gantt; an imported planning plays on. */
@ExtendWith(AppStateReset.class)
class RvMy4DModuleTest {

	@Test
	void shippedLaunchFileGivesTheGanttAndAnImportedPlanningPlays(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		preferences.Translation.init();
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		Path data = conf.get_APPLICATION_DATAPATH();
		Method launch = MySurvey_Core.class.getDeclaredMethod("load_forClasspath", String.class);
		launch.setAccessible(true);
		launch.invoke(new MySurvey_Core(conf), data.resolve("LAUNCH.txt").toString());
		MySurveyAppState appState = new MySurveyAppState();
		appState.init(data.resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null);
		RvConfigurationManager params = new RvConfigurationManager();
		params.readXML(data.resolve("config_planning.xml").toUri().toURL());
		RvMy4D.set(params);
		MadeCloudProject project = new MadeCloudProject(dir);
		project.add(0, 0, 0, 0xff0000).load();
		RvSelectionManager.getCurrent().setActiveProject(project);

		// a business and its 4 tasks, tab-separated as the planning export writes them
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		long day = 86_400_000L, t0 = System.currentTimeMillis();
		StringBuilder plan = new StringBuilder("N°_propre\tNº_unique_des_successeurs\tNom_Tâche\tDurée\tType\tDate_Début\tDate_Fin\t"
				+ "Début_au_plus_tôt\tFin_au_plus_tôt\tDébut_au_plus_tard\tFin_au_plus_tard\tType_contrainte\tWBS\u00a0\tTexte1\n");
		for (int i = 0; i <= 4; i++) {
			String s = f.format(new Date(t0 + Math.max(0, i - 1) * 3 * day)), e = f.format(new Date(t0 + (i == 0 ? 4 : i) * 3 * day));
			plan.append(String.join("\t", "" + i, i > 0 && i < 4 ? "" + (i + 1) : "", "T" + i, "3j", "Tâche", s, e, s, e, s, e, "ASAP", i == 0 ? "1" : "1." + i, "oui")).append('\n');
		}
		Path file = Files.writeString(dir.resolve("planning.txt"), plan);

		RvMy4DModule[] module = new RvMy4DModule[1];
		Method load = RvMy4DModule.class.getDeclaredMethod("loadPlanning", String.class);
		load.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			module[0] = new RvMy4DModule(appState, params);
			try {
				assertTrue((boolean) load.invoke(module[0], file.toString())); // the planning import button
			} catch (ReflectiveOperationException e) {
				fail(e);
			}
		});
		assertEquals(0, module[0].getTabbedPaneIdHashMap().get("Planning"));
		assertEquals(5, module[0].getMy4DPlanning().getTaskHashMap().size());

		// the media player button, then play at 24 hours a second
		RvAnimationManager player = module[0].getAnimationManager();
		RvMy4DPlanning planning = module[0].getMy4DPlanning();
		SwingUtilities.invokeAndWait(() -> {
			player.setAnimationManagerBounds(planning.getActifScenarios(), planning.getFirstScenarioStartDate(), planning.getLastScenarioEndDate());
			player.setMediaPlayerTimeUnit(UnitOfTime.HOURS);
			player.setMediaPlayerSpeedCoeff(24);
			player.play();
		});
		Thread.sleep(1000);
		RvPanelTaskPlanning gantt = module[0].getPanelPlanning();
		SwingUtilities.invokeAndWait(player::stop);
		assertTrue(gantt.m_currentgamePlayDate.getTimeInMillis() - gantt.m_startgamePlayDate.getTimeInMillis() > 3_600_000L);
	}
}
