package pov.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import demolition.DemoContainer;
import demolition.RvDemoManager;
import octree.MadeCloudProject;
import octree.RvEyeBasedNodeScorer;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import tuples.Matrices;
import tuples.Points;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.picking.RvDepthPixel;

/**
 * A station's panorama patched on the OpenCL device as RvDemolisher does it (mask, projection,
 * drawing): a pillar in front of a wall is cut out by a demolition volume, and the wall behind it
 * shows in its place.
 */
class RvProjectorTest {

	/** The projector of a station standing at E, as RvDemolisher. */
	static class Station extends RvProjector {
		private final RvProject m_project;
		Station(RvProject project) { m_project = project; }
		@Override protected RvProject getRelatedProject() { return m_project; }
		@Override protected int getMyLocatorID() { return 0; }
		@Override public boolean isVirtual() { return false; }
	}

	static final double[] E = { 0.5, 0.2, -0.4 };
	static final int W = 1024, H = 512;

	/** Distance from E along the direction of the pixel to the wall z = -3, or to the pillar when it is nearer and asked for. */
	static double distance(int col, int row, boolean bPillar) {
		double tx = 2 * Math.PI * (W - 1.0 - col) / W, ty = -Math.PI / 2 + Math.PI * (H - 1.0 - row) / H;
		double[] d = { -Math.cos(tx) * Math.cos(ty), Math.sin(ty), Math.sin(tx) * Math.cos(ty) };
		double t = d[2] < 0 ? (-3 - E[2]) / d[2] : Double.POSITIVE_INFINITY;
		if (bPillar) {
			double[] lo = { 0.35, -1.5, -2.15 }, hi = { 0.65, 1.5, -1.85 };
			double t0 = 0, t1 = Double.POSITIVE_INFINITY;
			for (int a = 0; a < 3; a++) {
				double ta = (lo[a] - E[a]) / d[a], tb = (hi[a] - E[a]) / d[a];
				t0 = Math.max(t0, Math.min(ta, tb));
				t1 = Math.min(t1, Math.max(ta, tb));
			}
			if (t0 <= t1) t = Math.min(t, t0);
		}
		return t;
	}

	@Test
	void volumeAroundAPillarShowsTheWallBehindIt(@TempDir Path dir) throws Exception {
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		// a red wall z = -3 and a green pillar in front of it, points 1 cm apart
		MadeCloudProject proj = new MadeCloudProject(dir);
		for (float u = -0.2f; u <= 1.2f; u += 0.01f)
			for (float v = -1.5f; v <= 2.5f; v += 0.01f)
				proj.add(u, v, -3, 0xffff0000);
		for (float v = -1.5f; v <= 1.5f; v += 0.01f)
			for (float u = 0.35f; u <= 0.65f; u += 0.01f) {
				proj.add(u, v, -1.85f, 0xff00ff00).add(u, v, -2.15f, 0xff00ff00);
				proj.add(0.35f, v, u - 2.5f, 0xff00ff00).add(0.65f, v, u - 2.5f, 0xff00ff00);
			}
		proj.load();
		// the station's depth buffer: wall and pillar seen from E
		BufferedImage src = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		for (int row = 0; row < H; row++)
			for (int col = 0; col < W; col++) {
				double t = distance(col, row, true);
				int mm = t < 100 ? (int) (1000 * t) : 0;
				src.setRGB(col, row, mm == 0 ? 0 : 0xFF000000 | (mm / 65536 * 100) << 16 | (mm % 65536 / 256) << 8 | (mm % 256));
			}
		RvDemoManager demo = RvDemoManager.getInstance();
		DemoContainer volume = new DemoContainer(proj.box(0.5f, 0, -2, 0.5f, 0.5f, 3.2f), proj, RvDemoManager.DEMO_STATUS.AS_IS);
		demo.toggleInList(volume, false);
		demo.setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.DEMO_PATCH);
		try {
			Station station = new Station(proj);
			station.setStationIndex(0);
			assertTrue(demo.createVolBuffers());
			Matrices.Mat4d mtxImageToCommon = new Matrices.Mat4d();
			mtxImageToCommon.setIdentity();
			mtxImageToCommon.m03 = E[0]; mtxImageToCommon.m13 = E[1]; mtxImageToCommon.m23 = E[2];
			BufferedImage dbPatch = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
			BufferedImage imgPatch = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
			notifications.IRvNotifProgress notif = new notifications.ConsoleNotification();
			RvProjector.ProjectionResult res = station.init(mtxImageToCommon, new RvProjector.ProjectionResult(imgPatch, dbPatch, null, ErrorCodes.UNKNOWN));
			assertTrue(res.isSuccess());
			assertEquals(ErrorCodes.SUCCESS, station.getFlagMaskOCL(RvDepthBufferPano.create(src), notif));
			assertTrue(station.getGPUManager().receiveBuffer(station.m_rvbDepthFlags, true));
			float[] flags = new float[W * H];
			station.m_rvbDepthFlags.getBuffer().get(flags).rewind();
			RvEyeBasedNodeScorer scorer = new RvEyeBasedNodeScorer(new Points.Point3d(E[0], E[1], E[2]), null, station.getPixelSize1MeterAway());
			res = station.projectOctreesToCanvasOCL(new RvProjectionOperation(scorer, station.getOctreeContexts(false), 0), notif, 100000, res);
			assertTrue(res.isSuccess());
			assertEquals(ErrorCodes.SUCCESS, station.drawPixelRecords(dbPatch, imgPatch, notif));

			int pillarPixels = 0, wallShown = 0;
			for (int row = 0; row < H; row++)
				for (int col = 0; col < W; col++) {
					float flag = flags[row * W + col];
					boolean bFlagged = flag != 0 && !Float.isInfinite(flag);
					boolean bPillar = distance(col, row, true) < distance(col, row, false) - 0.01;
					int depth = dbPatch.getRGB(col, row);
					String at = col + "," + row;
					if (bPillar) pillarPixels++;
					// the pillar's pixels are masked, the patch is empty outside the mask
					if (bPillar) assertTrue(bFlagged, at);
					if (!bFlagged) {
						assertEquals(0, depth, at);
						assertEquals(0, imgPatch.getRGB(col, row), at);
						continue;
					}
					// a masked pixel shows the wall behind, in its colour, or nothing: never the pillar
					float d = RvDepthPixel.getPixelDistance(depth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
					if (d > 0) {
						assertEquals(distance(col, row, false), d, 0.02, at);
						assertEquals(0xffff0000, imgPatch.getRGB(col, row), at);
						wallShown++;
					}
				}
			assertTrue(pillarPixels > 5000, "pillar pixels " + pillarPixels);
			assertTrue(wallShown > pillarPixels / 3, wallShown + " of " + pillarPixels);
		} finally {
			demo.clearProjectionOverride();
			demo.toggleInList(volume, false);
			proj.close();
		}
	}
}
