/*
 * Stores points in a fixed-depth octree over the half-open cube [pivot, pivot+size) on each axis,
 * keeping only which finest-level cell each point falls into. processPoint walks from the root
 * node down one octant per level and creates missing child nodes along the way. At the deepest
 * level it does not make a node: it records the three-character octant address in the parent
 * through addPoint. getPoints and nbPointsInside delegate to the root node, and merge replays
 * another tree's points through processPoint.
 */
package algo.octree;

import java.util.ArrayList;

import tuples.Points;

public class RvBaseOctree_Boolean {

	/**
	 * The root node has no locationKey and starts with an empty child list; processPoint adds
	 * children only when a point reaches them.
	 */
	public RvBaseOctreeNode_Boolean rootNode;
	/**
	 * Number of subdivision levels; with depth d, nodes exist for the first d-1 levels and the
	 * last level exists only as an address.
	 */
	public short octreeDepth;
	public float[] pivot;
	public float size;
	/**
	 * getPivotKey reads this as three '#'-separated integers; the constructor leaves it null.
	 */
	public String id; // uniquement pivot
	public Object userData;

	/**
	 * The double inputs are narrowed to float, so every later bounds test and octant test runs at
	 * float precision.
	 */
	public RvBaseOctree_Boolean(double[] pivot, double size, short octreeDepth) {
		this.rootNode = null;
		this.octreeDepth = 0;
		this.pivot = new float[3];
		this.size = 0;
		this.id = null;
		this.userData = null;
		rootNode = new RvBaseOctreeNode_Boolean();
		rootNode.children = new ArrayList<RvBaseOctreeNode_Boolean>();
		this.pivot[0] = (float)pivot[0];
		this.pivot[1] = (float)pivot[1];
		this.pivot[2] = (float)pivot[2];
		this.size = (float)size;
		this.octreeDepth = octreeDepth;
	}

	/**
	 * Returns null when no id is set; an id with fewer than three '#' parts or a non-integer part
	 * makes this throw.
	 */
	public int[] getPivotKey() {
		if (id == null) {
			return null;
		}
		String[] tmpSplit = id.split("#");
		int pivotX = Integer.parseInt(tmpSplit[0]);
		int pivotY = Integer.parseInt(tmpSplit[1]);
		int pivotZ = Integer.parseInt(tmpSplit[2]);

		return new int[] { pivotX, pivotY, pivotZ };
	}

	/**
	 * Each axis is half-open: a coordinate equal to pivot is inside, and one equal to pivot+size
	 * is outside.
	 */
	public boolean containsPoint(double x, double y, double z) {
		float dx = (float)(x - pivot[0]);
		if (dx < 0  ||  dx >= size) {
			return false;
		}

		float dy = (float)(y - pivot[1]);
		if (dy < 0  ||  dy >= size) {
			return false;
		}

		float dz = (float)(z - pivot[2]);
		if (dz < 0  ||  dz >= size) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false, storing nothing, for a point outside the cube. Returns true for any point
	 * inside, including when octreeDepth is 0 and nothing is recorded.
	 */
	public boolean processPoint(double x, double y, double z) {
		// Examen du cube initial
		float dx = (float)(x - pivot[0]);
		if (dx < 0  ||  dx >= size) {
			return false;
		}

		float dy = (float)(y - pivot[1]);
		if (dy < 0  ||  dy >= size) {
			return false;
		}

		float dz = (float)(z - pivot[2]);
		if (dz < 0  ||  dz >= size) {
			return false;
		}

		RvBaseOctreeNode_Boolean relatedNode = rootNode;
		float x0DuNiveau = pivot[0];
		float y0DuNiveau = pivot[1];
		float z0DuNiveau = pivot[2];
		float cellSizeThisLevel = size;

		String addressThisLevel = null;

		// Example with pivot (0,0,0), size 8, depth 3 and point (5,1,7): level 0 gives "101" and
		// origin (4,0,4) with size 4; level 1 gives "001" and origin (4,0,6); level 2 gives "111",
		// which is recorded in the "001" node.
		for (int j = 0; j < octreeDepth; ++j)
		{
			float cellSizeDuChild = (float)(0.5 * cellSizeThisLevel);

			float dxThisLevel = (float) (x - x0DuNiveau);
			float dyThisLevel = (float) (y - y0DuNiveau);
			float dzThisLevel = (float) (z - z0DuNiveau);
			// The characters are x, y, z in that order; each is 1 when the offset from this cell's
			// origin reaches half the cell size.
			addressThisLevel = (dxThisLevel < cellSizeDuChild ? "0" : "1") + (dyThisLevel < cellSizeDuChild ? "0" : "1") + (dzThisLevel < cellSizeDuChild ? "0" : "1");

			// The last level is stored as an address in its parent, no child node is created
			if (j == octreeDepth - 1) {
				break;
			}
			// (1) Search child
			RvBaseOctreeNode_Boolean relatedChild = null;
			// A node holds at most eight children, one per address, so this linear search is
			// short.
			for (RvBaseOctreeNode_Boolean child : relatedNode.children) {
				if (child.locationKey.equals(addressThisLevel)) {
					relatedChild = child;
					break;
				}
			}

			// (2) If not found, create it
			if (relatedChild == null)
			{
				relatedChild = new RvBaseOctreeNode_Boolean();
				relatedChild.children = new ArrayList<RvBaseOctreeNode_Boolean>();
				relatedChild.locationKey = addressThisLevel;

				relatedNode.children.add(relatedChild);
			}
			relatedNode = relatedChild;


			// (3) x0, y0, z0 Update for next level
			float x0DuChild = x0DuNiveau;
			float y0DuChild = y0DuNiveau;
			float z0DuChild = z0DuNiveau;

			String addressChild = addressThisLevel;

			// Moves the origin by half a cell along each axis whose address character is 1, so the
			// next level measures offsets inside the chosen octant.
			switch (addressChild)
			{
			case ("000"):
				// Child origin unchanged
				// NOP!
				break;
			case ("100"):
				x0DuChild += cellSizeDuChild;
				break;
			case ("010"):
				y0DuChild += cellSizeDuChild;
				break;
			case ("110"):
				x0DuChild += cellSizeDuChild;
				y0DuChild += cellSizeDuChild;
				break;
			case ("001"):
				z0DuChild += cellSizeDuChild;
				break;
			case ("101"):
				x0DuChild += cellSizeDuChild;
				z0DuChild += cellSizeDuChild;
				break;
			case ("011"):
				y0DuChild += cellSizeDuChild;
				z0DuChild += cellSizeDuChild;
				break;
			case ("111"):
				x0DuChild += cellSizeDuChild;
				y0DuChild += cellSizeDuChild;
				z0DuChild += cellSizeDuChild;
				break;
			}
			x0DuNiveau = x0DuChild;
			y0DuNiveau = y0DuChild;
			z0DuNiveau = z0DuChild;

			cellSizeThisLevel = cellSizeDuChild;
		}

		// Both values are non-null only after at least one loop pass, so a depth-0 tree stores
		// nothing.
		if (addressThisLevel != null  &&  relatedNode != null) {
			// Update related leaf accordingly
			relatedNode.addPoint(addressThisLevel);
		}

		return true;
	}

	public int nbPointsInside() {
		if (rootNode == null) {
			return 0;
		}

		return rootNode.nbPointsInside();
	}

	public ArrayList<Points.Point3f> getPoints() {
		if (rootNode == null) {
			return null;
		}

		return rootNode.getPoints(pivot[0], pivot[1], pivot[2], size);
	}

	/**
	 * Points of cellToMerge that fall outside this tree's cube are dropped without notice, because
	 * processPoint's false result is ignored.
	 */
	public void merge(RvBaseOctree_Boolean cellToMerge) {
		ArrayList<Points.Point3f> pts = cellToMerge.getPoints();

		if (pts == null) {
			return;
		}

		for (Points.Point3f P : pts) {
			processPoint(P.x, P.y, P.z);
		}
	}
}
