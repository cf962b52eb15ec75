package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import panels.Panel_AdminModuleLicence;

/** LicenseTextWatcher: the validate button of the licence panel is enabled only for a License4j key. */
class LicenseTextWatcherTest {

	@Test
	void onlyWellFormedKeyEnablesButton() {
		Panel_AdminModuleLicence panel = new Panel_AdminModuleLicence(null);
		LicenseTextWatcher watcher = new LicenseTextWatcher(panel);
		for (String key : new String[] { "", panel.getPlaceholder(), "ABCDEF-GHIJKL-MNOPQR-STUVWX-YZ0123-456789", "not a key" }) {
			panel.getLicenseField().setText(key);
			panel.getOkButton().setEnabled(true);
			watcher.updateEnabledState();
			assertFalse(panel.getOkButton().isEnabled(), key);
		}
		panel.getLicenseField().setText("ABCDE-12345-FGHIJ-67890-KLMNO");
		panel.getOkButton().setEnabled(false);
		watcher.updateEnabledState();
		assertEquals(TextAnalysisPanel.getSharedText() == null, panel.getOkButton().isEnabled());
	}
}
