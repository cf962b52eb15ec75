package octree;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import object.obj3d.volumes.RvGenericBoxItem;
import tuples.Matrices;
import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.RvSpatialIndexingPointFormats;

/**
 * Test helper: a loaded project, in the project manager, whose main octree is a single node of
 * made points (x, y, z, colour) inside the cube [-5, 5].
 */
public class MadeCloudProject extends RvProject implements AutoCloseable {
	private final RvPointCloudOctree m_octree = new RvPointCloudOctree();
	private final IRvSpatialIndexingFormat m_format = RvPointCloudOctree.flattenRecordMeta(
			RvSpatialIndexingPointFormats.createFastRangedMeta(false, 0, false, 3), 0, RvSpatialIndexingPointFormats.OCTREE_V1.class)[0];
	private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
	private final DataOutputStream m_out = new DataOutputStream(m_bytes);
	private final IRvMutableSpatialIndexingRecord.Default m_rec = new IRvMutableSpatialIndexingRecord.Default();
	private int m_numPoints;
	private RvSiteStructure m_siteStructure;

	public MadeCloudProject(Path dir) {
		super("made cloud", dir);
		m_octree.setProject(this);
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(-5, -5, -5);
		bb.add(5, 5, 5);
		m_octree.initRoot(bb);
	}

	public MadeCloudProject add(float x, float y, float z, int color) throws IOException {
		m_rec.setCoord(x, y, z);
		m_rec.setColor(color);
		m_format.writeRecord(m_out, m_rec);
		m_numPoints++;
		return this;
	}

	/** Gives the points to the octree's root and adds the project to the project manager. */
	public RvPointCloudOctreeNode load() throws IOException {
		RvPointCloudOctreeNode root = m_octree.getRoot();
		root.setFormat(m_format);
		root.setDataBytes(m_bytes.toByteArray());
		root.setNbEigenPoints(m_numPoints);
		root.lockInRam(true);
		root.setFile(Files.write(getPath().resolve("points.bin"), m_bytes.toByteArray()));
		RvProjectManager.getCurrent().addProject(this, false);
		return root;
	}

	/** A box item of this project, centred on (x, y, z), lu along X, lv along Z, h along Y. */
	public RvGenericBoxItem box(float x, float y, float z, float lu, float lv, float h) {
		RvGenericBoxItem box = new RvGenericBoxItem(null, this);
		box.set_DUM(lu, lv, h, true);
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();
		mtx.m03 = x;
		mtx.m13 = y;
		mtx.m23 = z;
		box.setTransformationMatrix_DUM(mtx);
		box.calculateInnerFields();
		box.setFullyCreated(true);
		return box;
	}

	@Override public RvPointCloudOctree getMainCampaignOctree() { return m_octree; }
	@Override public boolean hasOctree() { return true; }
	@Override public boolean isLoaded() { return true; }

	@Override
	public RvSiteStructure getSiteStructure() {
		if (m_siteStructure == null) m_siteStructure = new RvSiteStructure(this);
		return m_siteStructure;
	}

	@Override
	public void close() {
		RvProjectManager.getCurrent().removeProject(this, false);
	}
}
