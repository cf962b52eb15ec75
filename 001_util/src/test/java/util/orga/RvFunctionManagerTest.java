package util.orga;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RvFunctionManagerTest {

	@Test
	void recheckKeepsTheLicencesExternalSettings() {
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		Feature.TOUCH_SCREEN.setAllowedExt(false);
		Feature.RFTAG.setAllowedExt(true);

		RvFunctionManager.recheck_features();

		assertFalse(Feature.TOUCH_SCREEN.isAvailable());
		assertTrue(Feature.RFTAG.isAvailable());
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
	}
}
