package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.VirtualUniverse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import view.keyplan.RvPanelKeyPlan;

@ExtendWith(app.appstate.AppStateReset.class)
class RvCanvas3DTest {

	@Test
	void redrawOfAKeyPlanNotYetSizedLeavesItsCanvasToAwt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvCanvas3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		List<String> errors = new CopyOnWriteArrayList<>();
		VirtualUniverse.addRenderingErrorListener(e -> errors.add(e.getErrorMessage()));
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// the key plan of a point-of-view panel opened without a station is never given a size
			frame.getContentPane().setLayout(null);
			RvPanelKeyPlan keyPlan = new RvPanelKeyPlan(appState, null, null);
			frame.getContentPane().add(keyPlan);
			frame.setBounds(0, 0, 300, 300);
			frame.setVisible(true);
			keyPlan.siteLevelPanel().forcePanelToRedraw();
		});
		Thread.sleep(3000);
		SwingUtilities.invokeAndWait(frame::dispose);
		assertEquals(List.of(), errors);
	}
}
