package gpu.computing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Test helper: the OpenCL device ready (POCL's CPU device), as after a granted EXPERT licence, for
 * a test class; the licence tier it found and a released device afterwards.
 */
public class ExpertOpenCL implements BeforeAllCallback, AfterAllCallback {
	private LicenceVersion m_version;

	@Override
	public void beforeAll(ExtensionContext context) {
		m_version = RvFunctionManager.get_LicencedVersion();
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		if (!RvGPUManager.getInstance().isReady()) RvGPUManager.getInstance().release();
		assertTrue(RvGPUManager.getInstance().isReady());
	}

	@Override
	public void afterAll(ExtensionContext context) {
		RvGPUManager.getInstance().release();
		RvFunctionManager.set_versiontype(m_version);
	}
}
