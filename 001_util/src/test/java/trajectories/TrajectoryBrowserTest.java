package trajectories;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class TrajectoryBrowserTest {

	@Test
	void disposedWithTheMainFrameBeforeAnyElementIsChosen() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(TrajectoryBrowserTest.class.getResource("/PROGRAMDATA/config.xml"));
		JFrame frame = new JFrame();
		// the touch-screen start disposes the main frame, and with it its owned windows, to take
		// off its decorations
		SwingUtilities.invokeAndWait(() -> {
			new TrajectoryBrowser(frame);
			frame.pack();
			frame.dispose();
		});
	}
}
