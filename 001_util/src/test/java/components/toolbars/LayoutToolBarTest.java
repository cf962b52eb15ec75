package components.toolbars;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import dockingframes.DF_3DView;
import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

@ExtendWith(app.appstate.AppStateReset.class)
class LayoutToolBarTest {

	/** At EXPERT, with the touch screen: a core with its app state, as the start's init gives it */
	private static MySurvey_Core touchScreenCore() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		assertTrue(Feature.TOUCH_SCREEN.isAvailable());
		MySurveyAppState appState = new MySurveyAppState();
		MySurvey_Core core = new MySurvey_Core(MySurveyConfiguration.getcurrent());
		appState.setCore(core);
		appState.configurationManager().readXML(LayoutToolBarTest.class.getResource("/PROGRAMDATA/config.xml"));
		Field state = MySurvey_Core.class.getDeclaredField("m_appState");
		state.setAccessible(true);
		state.set(core, appState);
		return core;
	}

	@Test
	void theTouchScreenToolbarHasTheThreeDViewButton() throws Exception {
		MySurvey_Core core = touchScreenCore();
		// its 3D view, as createDockWindows3D makes it
		Field views = MySurvey_Core.class.getDeclaredField("df_3DViews");
		views.setAccessible(true);
		LayoutToolBar[] bar = new LayoutToolBar[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				views.set(core, new DF_3DView[] { new DF_3DView(core, "MAIN_3D_VIEW", "3D", 0, "View3D") });
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			bar[0] = new LayoutToolBar(core, SwingConstants.HORIZONTAL);
		});
		Field button = LayoutToolBar.class.getDeclaredField("m_btnView3D");
		button.setAccessible(true);
		Object view3DButton = button.get(bar[0]);
		assertTrue(view3DButton != null && Arrays.asList(bar[0].getComponents()).contains(view3DButton));
	}

	@Test
	void withoutAThreeDViewTheToolbarStillGetsItsDisplaySettingsButton() throws Exception {
		MySurvey_Core core = touchScreenCore();
		// a launch without the touch screen, before any 3D view is made
		Feature.TOUCH_SCREEN.setAllowedExt(false);
		try {
			LayoutToolBar[] bar = new LayoutToolBar[1];
			SwingUtilities.invokeAndWait(() -> bar[0] = new LayoutToolBar(core, SwingConstants.HORIZONTAL));
			Field button = LayoutToolBar.class.getDeclaredField("m_btnParams");
			button.setAccessible(true);
			Object paramsButton = button.get(bar[0]);
			assertTrue(paramsButton != null && Arrays.asList(bar[0].getComponents()).contains(paramsButton));
		} finally {
			Feature.TOUCH_SCREEN.setAllowed(Feature.TOUCH_SCREEN.isAllowed());
		}
	}

	@Test
	void theTouchScreenQuitButtonShowsInA1280PixelWindow() throws Exception {
		MySurvey_Core core = touchScreenCore();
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
