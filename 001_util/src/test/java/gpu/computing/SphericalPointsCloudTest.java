package gpu.computing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The IsInSphere kernel flags the same points as the CPU loop of SphericalPointsCloud's main. */
class SphericalPointsCloudTest {

	@Test
	void kernelFlagsExactlyThePointsInsideTheSphere() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SphericalPointsCloud.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// main prints the first 1000 flags of the CPU loop, then those the kernel wrote over them
		List<String> lines = out.toString().lines().filter(l -> l.matches("([01] )+")).collect(Collectors.toList());
		assertEquals(2, lines.size(), out.toString());
		assertEquals(lines.get(0), lines.get(1));
		assertTrue(lines.get(0).contains("1") && lines.get(0).contains("0"));
	}
}
