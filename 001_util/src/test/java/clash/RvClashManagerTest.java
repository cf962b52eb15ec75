package clash;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import object.obj3d.volumes.RvGenericBoxItem;
import octree.MadeCloudProject;
import octree.RvPointCloudOctreeNode;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/** Clash detection of box items against a point cloud, on the OpenCL device (identifyCollisions_LEGACY). */
class RvClashManagerTest {

	private static int countFlagged(RvClashManager man, RvPointCloudOctreeNode node, boolean bExpectedNearBox) {
		float[] flags = node.getFlagArray();
		int i = 0, flagged = 0;
		for (IRvSpatialIndexingRecord rec : node) {
			// distance to the unit box centred on (0.5, 0, 0), in the plane of the points
			double dx = Math.max(Math.abs(rec.getX() - 0.5) - 0.5, 0), dz = Math.max(Math.abs(rec.getZ()) - 0.5, 0);
			double d = Math.hypot(dx, dz);
			boolean bFlagged = man.flagCollided(flags[i++]);
			if (bFlagged) flagged++;
			if (Math.abs(d - man.getThreshold()) > 1e-3)
				assertEquals(bExpectedNearBox && d < man.getThreshold(), bFlagged, rec.getX() + " " + rec.getZ());
		}
		return flagged;
	}

	@Test
	void boxInTheCloudFlagsItsPointsAndBoxClearOfItNone(@TempDir Path dir) throws Exception {
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		// 41 x 41 points 0.1 m apart on the plane y = 0
		MadeCloudProject proj = new MadeCloudProject(dir);
		for (int i = -20; i <= 20; i++)
			for (int k = -20; k <= 20; k++)
				proj.add(i * 0.1f, 0f, k * 0.1f, 0xff808080);
		RvPointCloudOctreeNode root = proj.load();

		RvClashManager man = RvClashManager.getInstance();
		try {
			// clear of the cloud: 2 m above it, still in the octree's box
			RvGenericBoxItem high = proj.box(0.5f, 2.5f, 0, 1, 1, 1);
			ClashContainer clear = man.createClashContainer(high, high, false);
			man.toggleInList(clear, false);
			assertTrue(man.onUpdateCanvasses(List.of(), man.getParticipatingItemList()));
			assertEquals(0, countFlagged(man, root, false));
			man.toggleInList(clear, false);

			// across the cloud: the points within the threshold of its faces are flagged, inside as well
			RvGenericBoxItem low = proj.box(0.5f, 0, 0, 1, 1, 1);
			ClashContainer across = man.createClashContainer(low, low, false);
			man.toggleInList(across, false);
			assertTrue(man.onUpdateCanvasses(List.of(), man.getParticipatingItemList()));
			assertTrue(countFlagged(man, root, true) > 11 * 11);
			man.toggleInList(across, false);
		} finally {
			proj.close();
		}
	}
}
