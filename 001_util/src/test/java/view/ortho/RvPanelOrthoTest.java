package view.ortho;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import view.keyplan.RvPanelKeyPlan;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanelOrthoTest {

	@Test
	void stationChangesLeaveTheSharedPoolFreeWhenAKeyPlanIsHidden() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		assertTrue(appState.configurationManager().readXML(RvPanelOrthoTest.class.getResource("/PROGRAMDATA/config.xml")));
		RvPanelKeyPlan[] keyPlan = new RvPanelKeyPlan[1];
		JFrame frame = new JFrame();
		// the key plan of a point-of-view view under 500 px, hidden in its shown window; shown a level without a map,
		// it keeps its fit pending
		SwingUtilities.invokeAndWait(() -> {
			keyPlan[0] = new RvPanelKeyPlan(appState, null, null);
			keyPlan[0].setVisible(false);
			frame.add(keyPlan[0]);
			frame.setSize(400, 400);
			frame.setVisible(true);
			keyPlan[0].siteLevelPanel().tryToAutoFitCameraToMap();
		});
		assertTrue(keyPlan[0].siteLevelPanel().hasPendingZoom());
		// each reload of a station in a view tells every panel, which centres and zooms on the shared pool
		for (int i = 0; i <= ForkJoinPool.getCommonPoolParallelism(); i++)
			appState.fireEventLocatorChangedInPanel(null, null, null);
		// the loading of the next station runs on that pool
		assertTrue(CompletableFuture.supplyAsync(() -> true).get(10, TimeUnit.SECONDS));
		frame.dispose();
	}
}
