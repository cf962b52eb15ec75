package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import notifications.ConsoleNotification;
import octree.MadeCloudProject;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;
import resource.RvDepthBuffer;
import tuples.Matrices;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.picking.RvDepthPixel;

/** A virtual station computed on the OpenCL device from the cloud of a room, where no station stands. */
class RvVirtualStationTest {

	static final double[] E = { 0.5, 0.2, -0.4 };
	static final double[] LO = { -2, -1.5, -2 }, HI = { 2, 1.5, 2 };
	/** wall colours: x = -2, x = 2, y = -1.5, y = 1.5, z = -2, z = 2 */
	static final int[] COLORS = { 0xff0000ff, 0xffffff00, 0xff808080, 0xffffffff, 0xffff0000, 0xff00ff00 };

	@Test
	void virtualStationInARoomShowsItsWalls(@TempDir Path dir) throws Exception {
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		// the six walls of the room [-2, 2] x [-1.5, 1.5] x [-2, 2], points 2 cm apart
		MadeCloudProject proj = new MadeCloudProject(dir);
		float s = 0.02f;
		for (int a = 0; a < 3; a++) {
			int b = (a + 1) % 3, c = (a + 2) % 3;
			for (float u = (float) LO[b]; u <= HI[b] + 1e-3; u += s)
				for (float v = (float) LO[c]; v <= HI[c] + 1e-3; v += s)
					for (int side = 0; side < 2; side++) {
						float[] p = new float[3];
						p[a] = (float) (side == 0 ? LO[a] : HI[a]);
						p[b] = u;
						p[c] = v;
						proj.add(p[0], p[1], p[2], COLORS[2 * a + side]);
					}
		}
		proj.load();
		// as RvVirtualStationBuilder: a projector at E, station index -1
		Matrices.Mat4d mtxFrustumToCommon = new Matrices.Mat4d();
		mtxFrustumToCommon.setIdentity();
		mtxFrustumToCommon.m03 = E[0]; mtxFrustumToCommon.m13 = E[1]; mtxFrustumToCommon.m23 = E[2];
		RvVirtualProjector projector = new RvVirtualProjector(mtxFrustumToCommon, proj);
		projector.setStationIndex(-1);
		try {
			RvProjector.ProjectionResult res = RvDemoManager.getInstance().createVirtualStationHere(projector, RvDepthBuffer.ImageSize._2K, new ConsoleNotification());
			assertEquals(ErrorCodes.SUCCESS, res.code());
			BufferedImage depth = res.depth(), image = res.irgb();
			int W = depth.getWidth(), H = depth.getHeight(), filled = 0, samples = 0;
			for (int row = 0; row < H; row += 5)
				for (int col = 0; col < W; col += 5) {
					samples++;
					float d = RvDepthPixel.getPixelDistance(depth.getRGB(col, row), RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
					if (d <= 0) continue;
					filled++;
					// the wall met by the pixel's direction from E: its distance and colour
					double tx = 2 * Math.PI * (W - 1.0 - col) / W, ty = -Math.PI / 2 + Math.PI * (H - 1.0 - row) / H;
					double[] dv = { -Math.cos(tx) * Math.cos(ty), Math.sin(ty), Math.sin(tx) * Math.cos(ty) };
					double t = Double.POSITIVE_INFINITY;
					int wall = -1;
					for (int a = 0; a < 3; a++) {
						double ta = ((dv[a] > 0 ? HI[a] : LO[a]) - E[a]) / dv[a];
						if (ta < t) { t = ta; wall = 2 * a + (dv[a] > 0 ? 1 : 0); }
					}
					assertEquals(t, d, 0.01 + 0.01 * t, col + "," + row);
					// pixels near an edge of the room may take the neighbouring wall
					if (image.getRGB(col, row) != COLORS[wall])
						assertTrue(nearEdge(t, dv), col + "," + row);
				}
			assertTrue(filled > samples / 20, filled + " of " + samples);
		} finally {
			proj.close();
		}
	}

	private static boolean nearEdge(double t, double[] dv) {
		int onFaces = 0;
		for (int a = 0; a < 3; a++) {
			double p = E[a] + t * dv[a];
			if (Math.abs(p - LO[a]) < 0.05 || Math.abs(p - HI[a]) < 0.05) onFaces++;
		}
		return onFaces >= 2;
	}
}
