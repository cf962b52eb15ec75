package unnamed;

import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import tuples.Points;
import util.RvTranslation;
import util.indexation.IRvSpatialIndexingRecord;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Builds a mesh of the dense voxels of a point map (as 001 Voxellisation.POC_VOXEL_GRID): the points of the
 * nodes one level below the voxel depth go into a voxel grid, and the voxels with more than 80% of their
 * 3x3x3 stencil filled add their faces to a mesh item put in the active group of the project.
 */
class AnalysisTask extends Task {
	private final MapFile map;
	private final double voxelSize;
	private final Project2 project;

	AnalysisTask(CellPanel panel, MapFile map, double voxelSize, Project2 project) {
		super(panel);
		this.map = map;
		this.voxelSize = voxelSize;
		this.project = project;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		CellPanel.begin(progressDialog, RvTranslation.getString("POC_VOXEL_GRID"), 0.0);
		setProgress(0);
		int voxelDepth = map.getRoot().getDepth(voxelSize);
		RvVoxelGrid grid = new RvVoxelGrid(100, voxelSize, null);
		map.getRoot().walkDescendants(n -> {
			if (!(n instanceof TileNode) || n.getDepth() > voxelDepth + 1) return false;
			if (n.getDepth() == voxelDepth + 1) {
				List<CloudPoint> points = ((TileNode) n).mapAll(p -> p);
				if (points != null) {
					grid.addPoints(points.stream().map(p -> (IRvSpatialIndexingRecord) new IRvSpatialIndexingRecord.Coord3D(p.getPosition()))
							.collect(Collectors.toList()));
				}
			}
			return true;
		});
		grid.compile();
		setProgress(50);

		int halfStencilSize = 1;
		int weightThreshold = (int) (0.8 * Math.pow(2 * halfStencilSize + 1, 3));
		grid.compileCellWeights(halfStencilSize);
		setProgress(75);

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup indexedGroup = new RvIndexedGroup("");
		prim.indexedGroups.add(indexedGroup);
		prim.tabNormalsLocal = IRvVoxel.canonicalAxisSystem;
		List<Points.Point3d> vertices = new ArrayList<>();
		grid.forAllVoxels(voxel -> {
			if (voxel.getUserData() instanceof RvVoxelGrid.CellWeight
					&& ((RvVoxelGrid.CellWeight) voxel.getUserData()).nbNeighborVoxels() > weightThreshold) {
				voxel.addMyGeometryToPrimIndexedMesh(indexedGroup, vertices, null, false, null, grid);
			}
		});
		prim.tabVerticesLocal = vertices.isEmpty() ? null : vertices.toArray(new Points.Point3d[vertices.size()]);
		prim.compile();

		if (prim.tabVerticesLocal != null) {
			RvGroupStructureNode parentGsNode = project.getDE().getActiveGroup(true).getGroupStructureNode();
			RvDEItem gridItem = prim.createDEItem(true, RvAppState.getCurrent(), RvProjectManager.getRelatedProject(parentGsNode, RvProject.class), true, false);
			gridItem.name("VOXEL GRID", false);
			RvDE de = parentGsNode.getRelatedDE();
			de.processAddItem(gridItem, parentGsNode, new RvElementStatusFlag(true, false, false), false, -1, null);
			parentGsNode.structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, gridItem);
		}
		setProgress(100);
		CellPanel.end(progressDialog);
		return null;
	}
}
