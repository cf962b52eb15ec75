package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import util.components.dialogs.RvSingleSliderPanel;

/** The display parameters' performance tab, on a fresh home. */
@ExtendWith(AppStateReset.class)
class PanelPerformance360Test {

	private static final PerformanceRepresentation START = new PerformanceRepresentation(QualityDB.NONE, Quality.VERY_LOW, true, 9, 6);
	private static final PerformanceRepresentation SAVED = new PerformanceRepresentation(QualityDB.MEDIUM, Quality.LOW, false, 8, 5);

	private MySurveyAppState appState;
	private PanelPerformance360 tab;

	/** The start on a fresh home, then the tab as Dialog_DisplayParameters makes it, set to MEDIUM/LOW/8/5 and saved. */
	private void openTabAndSave(Path home) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.set_HOSTUSER_SETTINGSPATH(home.toString());
		START.apply(false); // the values the program starts with
		PerformanceRepresentation.init(Files.createDirectories(conf.get_OS_USER_APPLICATION_DATAPATH()));
		appState = new MySurveyAppState();
		MySurvey_Core core = new MySurvey_Core(conf);
		appState.setCore(core);
		Field state = MySurvey_Core.class.getDeclaredField("m_appState"); // as the start's init gives it
		state.setAccessible(true);
		state.set(core, appState);
		tab = new PanelPerformance360(core);
		slider("m_sliderDB").setValue(1);
		slider("m_sliderPhoto").setValue(1);
		slider("m_sliderNumTilesScan").setValue(8);
		slider("m_sliderNumTilesUHD").setValue(5);
		button("m_saveBtn").doClick();
	}

	private RvSingleSliderPanel slider(String name) throws Exception {
		Field f = PanelPerformance360.class.getDeclaredField(name);
		f.setAccessible(true);
		return (RvSingleSliderPanel) f.get(tab);
	}

	private JButton button(String name) throws Exception {
		Field f = PanelPerformance360.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JButton) f.get(tab);
	}

	@Test
	void aSliderMovedInQuickModeLeavesTheSavedValues(@TempDir Path home) throws Exception {
		openTabAndSave(home);
		appState.toggleQuickmode(); // Ctrl+B with the tab still open
		slider("m_sliderNumTilesScan").setValue(7);
		appState.toggleQuickmode();
		assertEquals(SAVED, PerformanceRepresentation.getCurrentClone());
		assertEquals(SAVED, PerformanceRepresentation.getUserClone()); // what an export writes
	}

	/** The mipmap sliders in use, as PerformanceRepresentation.apply uses the limits: UHD from image quality LOW, scan from MEDIUM. */
	private String enabledMipmapSliders() throws Exception {
		return (slider("m_sliderNumTilesUHD").isEnabled() ? "UHD" : "") + (slider("m_sliderNumTilesScan").isEnabled() ? " scan" : "");
	}

	@Test
	void theMipmapSlidersFollowTheImageQuality(@TempDir Path home) throws Exception {
		openTabAndSave(home);
		tab = new PanelPerformance360(appState.getCore()); // opened again at the saved LOW
		assertEquals("UHD", enabledMipmapSliders());
		slider("m_sliderPhoto").setValue(2);
		assertEquals("UHD scan", enabledMipmapSliders());
		slider("m_sliderPhoto").setValue(0);
		assertEquals("", enabledMipmapSliders());
		slider("m_sliderPhoto").setValue(1);
		assertEquals("UHD", enabledMipmapSliders());
		slider("m_sliderPhoto").setValue(2);
		button("m_resetBtn").doClick(); // back to the starting VERY_LOW
		assertEquals("", enabledMipmapSliders());
	}

	@Test
	void resetRunsTheStartingValues(@TempDir Path home) throws Exception {
		openTabAndSave(home);
		button("m_resetBtn").doClick();
		assertEquals(START, PerformanceRepresentation.getCurrentClone()); // as the sliders and performance.conf
	}
}
