package main.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

/** Whether the process that left a lock file still runs. */
class RvUtilProcessTest {

	@Test
	void runningJavaProcessIsAliveOnLinux() {
		assumeTrue(System.getProperty("os.name").toLowerCase().contains("nux"), "checks the Linux command");
		assertTrue(RvUtilProcess.isStillAllive(String.valueOf(RvUtilProcess.getPID())));
	}
}
