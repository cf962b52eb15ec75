package clash;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import app.project.RvProjectManager;
import object.obj3d.volumes.RvGenericBoxItem;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import tuples.Matrices;
import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingPointFormats;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/** Clash detection of box items against a point cloud, on the OpenCL device (identifyCollisions_LEGACY). */
class RvClashManagerTest {

	/** A loaded project whose main octree is the one given. */
	static class CloudProject extends RvProject {
		RvPointCloudOctree m_octree;
		CloudProject(Path dir) { super("clash", dir); }
		@Override public RvPointCloudOctree getMainCampaignOctree() { return m_octree; }
		@Override public boolean hasOctree() { return true; }
		@Override public boolean isLoaded() { return true; }
	}

	private static RvGenericBoxItem box(RvProject proj, float x, float y, float z) {
		RvGenericBoxItem box = new RvGenericBoxItem(null, proj);
		box.set_DUM(1, 1, 1, true);
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();
		mtx.m03 = x; mtx.m13 = y; mtx.m23 = z;
		box.setTransformationMatrix_DUM(mtx);
		box.calculateInnerFields();
		box.setFullyCreated(true);
		return box;
	}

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
		CloudProject proj = new CloudProject(dir);
		// one node of 41 x 41 points 0.1 m apart on the plane y = 0
		RvPointCloudOctree octree = new RvPointCloudOctree();
		octree.setProject(proj);
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(-4, -4, -4);
		bb.add(4, 4, 4);
		octree.initRoot(bb);
		RvPointCloudOctreeNode root = octree.getRoot();
		IRvSpatialIndexingFormat format = RvPointCloudOctree.flattenRecordMeta(RvSpatialIndexingPointFormats.createFastRangedMeta(false, 0, false, 3),
				0, RvSpatialIndexingPointFormats.OCTREE_V1.class)[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = -20; i <= 20; i++)
			for (int k = -20; k <= 20; k++) {
				IRvMutableSpatialIndexingRecord.Default rec = new IRvMutableSpatialIndexingRecord.Default();
				rec.setCoord(i * 0.1f, 0f, k * 0.1f);
				rec.setColor(0xff808080);
				format.writeRecord(out, rec);
			}
		root.setFormat(format);
		root.setDataBytes(bytes.toByteArray());
		root.setNbEigenPoints(41 * 41);
		root.lockInRam(true);
		root.setFile(Files.write(dir.resolve("points.bin"), bytes.toByteArray()));
		proj.m_octree = octree;
		RvProjectManager.getCurrent().addProject(proj, false);

		RvClashManager man = RvClashManager.getInstance();
		try {
			// clear of the cloud: 2 m above it, still in the octree's box
			RvGenericBoxItem high = box(proj, 0.5f, 2.5f, 0);
			ClashContainer clear = man.createClashContainer(high, high, false);
			man.toggleInList(clear, false);
			assertTrue(man.onUpdateCanvasses(List.of(), man.getParticipatingItemList()));
			assertEquals(0, countFlagged(man, root, false));
			man.toggleInList(clear, false);

			// across the cloud: the points within the threshold of its faces are flagged, inside as well
			RvGenericBoxItem low = box(proj, 0.5f, 0, 0);
			ClashContainer across = man.createClashContainer(low, low, false);
			man.toggleInList(across, false);
			assertTrue(man.onUpdateCanvasses(List.of(), man.getParticipatingItemList()));
			assertTrue(countFlagged(man, root, true) > 11 * 11);
			man.toggleInList(across, false);
		} finally {
			RvProjectManager.getCurrent().removeProject(proj, false);
		}
	}
}
