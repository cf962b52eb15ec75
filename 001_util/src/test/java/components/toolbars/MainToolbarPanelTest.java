package components.toolbars;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

@ExtendWith(app.appstate.AppStateReset.class)
class MainToolbarPanelTest {

	@Test
	void theTouchScreenQuitButtonShowsInA1280PixelWindow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		assertTrue(Feature.TOUCH_SCREEN.isAvailable());
		MySurveyAppState appState = new MySurveyAppState();
		MySurvey_Core core = new MySurvey_Core(MySurveyConfiguration.getcurrent());
		appState.setCore(core);
		appState.configurationManager().readXML(MainToolbarPanelTest.class.getResource("/PROGRAMDATA/config.xml"));
		Field state = MySurvey_Core.class.getDeclaredField("m_appState");
		state.setAccessible(true);
		state.set(core, appState);
		// the touch-screen toolbars as the main window lays them out, at their preferred width
		MainToolbarPanel panel = new MainToolbarPanel(core);
		SwingUtilities.invokeAndWait(() -> {
			panel.createToolbars();
			panel.setSize(panel.getPreferredSize());
			panel.doLayout();
		});
		Component quit = panel.getComponent(panel.getComponentCount() - 1);
		assertTrue(quit.getX() + quit.getWidth() <= 1280, "quit button ends at " + (quit.getX() + quit.getWidth()));
	}
}
