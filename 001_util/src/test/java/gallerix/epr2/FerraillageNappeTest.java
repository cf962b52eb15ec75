package gallerix.epr2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import octree.MadeCloudProject;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import util.geom.RvCartesianSystem;
import util.indexation.RvOctreeSpatialIndexingHelper;

/** As-built detection of a nappe of rebars in a made cloud of its bars. */
class FerraillageNappeTest {

	@Test
	void nappeOfBarsGivesOneSegmentPerBar(@TempDir Path dir) throws Exception {
		// 3 bars along X and 4 along Y, 6 mm, 1 m long, the Y ones laid on the X ones, points 1 mm apart
		MadeCloudProject proj = new MadeCloudProject(dir);
		float r = 0.003f;
		for (int i = 0; i < 7; i++) {
			boolean alongX = i < 3;
			float pos = alongX ? -0.3f + 0.3f * i : -0.4f + 0.8f * (i - 3) / 3, z = alongX ? -r : r;
			for (int k = -500; k <= 500; k++)
				for (int a = 0; a < 18; a++) {
					float c = r * (float) Math.cos(a * Math.PI / 9), s = r * (float) Math.sin(a * Math.PI / 9);
					if (alongX) proj.add(k * 0.001f, pos + c, z + s, 0xff808080);
					else proj.add(pos + c, k * 0.001f, z + s, 0xff808080);
				}
		}
		proj.load();
		RvPointCloudOctree octree = proj.getMainCampaignOctree();
		// the project's spatial index on its octree, as an indexed project has it
		new RvOctreeSpatialIndexingHelper(proj, dir, "", "", false) {
			@Override public RvPointCloudOctree getOctree() { return octree; }
		};
		try {
			FerraillageNappe nappe = new FerraillageNappe(new RvOctreeContext(octree, "cage"), FerraillageCage.NAPPE_INF_INDEX, "nappe");
			// as FerraillageCage.identifyNappesAndCouches for an autodetection
			nappe.calculateGridAndIdentifyCouches(new RvCartesianSystem(), 1.01, 1.01, false, false, true);
			List<Integer> alongU = new ArrayList<>(), alongV = new ArrayList<>();
			nappe.forAllSegmentPositions(RvCartesianSystem.AxisIndex.U, alongU::add);
			nappe.forAllSegmentPositions(RvCartesianSystem.AxisIndex.V, alongV::add);
			// a grid column (U) per bar along Y, a row (V) per bar along X
			assertEquals(4, alongU.size(), alongU.toString());
			assertEquals(3, alongV.size(), alongV.toString());
		} finally {
			proj.close();
		}
	}
}
