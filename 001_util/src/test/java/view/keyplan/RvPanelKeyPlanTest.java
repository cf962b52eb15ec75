package view.keyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanelKeyPlanTest {

	@Test
	void keyPlanOfAPointOfViewIsBuiltFromTheShippedConfiguration() throws Exception {
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		assertTrue(appState.configurationManager().readXML(RvPanelKeyPlanTest.class.getResource("/PROGRAMDATA/config.xml")));
		RvPanelKeyPlan[] keyPlan = new RvPanelKeyPlan[1];
		// as RvPanel builds the key plan of a point-of-view panel
		SwingUtilities.invokeAndWait(() -> keyPlan[0] = new RvPanelKeyPlan(appState, null, null));
		// at the configured screen position, with the default size
		assertEquals(new Rectangle(0, 0, 500, 500), keyPlan[0].siteLevelPanel().getBounds());
	}
}
