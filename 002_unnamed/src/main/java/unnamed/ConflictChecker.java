package unnamed;

import java.nio.file.Path;

import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import pov.RvLocator;

/**
 * The site structure of a project (its stations and nodes), which resolves the items that files refer to:
 * the structure of app.site.RvSiteStructure.
 */
public class ConflictChecker extends RvSiteStructure {

	public ConflictChecker(RvProject project) {
		super(project);
	}

	/** Turns the cache of loaded stations on or off for all structures. */
	public static void configure(boolean locatorCacheEnabled) {
		setLocatorCacheEnabled(locatorCacheEnabled);
	}

	/** The point as text, as the structure shows coordinates. */
	public static String formatPoint3(tuples.Points.Point3f p) {
		return CollectionUtil.formatPoint(p.x, p.y, p.z);
	}

	/**
	 * The structure as a tree of data sets, built anew: one per node, named as the node, showing its
	 * site level file in the project's data folder; null without a root.
	 */
	public DataSet getDataRoot() {
		RvSiteStructureNode root = getRoot();
		return root == null ? null : toDataSet(root, getPathToDataDir(false));
	}

	private static DataSet toDataSet(RvSiteStructureNode node, Path dataDir) {
		DataSet set = new DataSet(node.name(), dataDir);
		set.setDisplayText(node.userName());
		set.setFileName(node.siteLevelFileName());
		node.forAllChildren(child -> set.getChildren().add(toDataSet(child, dataDir)), false);
		return set;
	}

	/** The station of the structure with the id, null if it has none such. */
	public BaseItem find(long id) {
		RvLocator locator = getLocatorById((int) id);
		return locator instanceof BaseItem ? (BaseItem) locator : null;
	}

	private final java.util.Map<Long, tuples.Vectors.Vector3d> offsets = new java.util.HashMap<>();

	/** The offset the coordinates of the item were written with; null for none. */
	public tuples.Vectors.Vector3d getOffset(long itemId) {
		return offsets.get(itemId);
	}

	public void setOffset(long itemId, tuples.Vectors.Vector3d offset) {
		offsets.put(itemId, offset);
	}

	/** The point written "x y z" (as formatPoint3 writes it), moved by the offset when one is given; the origin when it can't be read. */
	public static tuples.Points.Point3d parsePoint3(String text, tuples.Vectors.Vector3d offset) {
		tuples.Points.Point3d p = new tuples.Points.Point3d();
		String[] parts = text == null ? new String[0] : text.trim().split("[\\s;,]+");
		try {
			if (parts.length >= 3) {
				p.set(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
			}
		} catch (NumberFormatException e) {
			p.set(0, 0, 0);
		}
		if (offset != null) {
			p.add(offset);
		}
		return p;
	}

	/** The station of the structure with the name (as a station of 002 when it is a plain locator), null if it has none such. */
	public BaseItem findItem(String name) {
		RvLocator locator = getLocator(name);
		return locator == null || locator instanceof BaseItem ? (BaseItem) locator : new BaseItem(locator);
	}

	/** The level of the structure at the point (data coordinates) as a data set, as getDataRoot shows it; null when none holds it. */
	public DataSet check(tuples.Points.Point3f posInDataSystem) {
		RvSiteStructureNode node = detectSiteLevel(posInDataSystem);
		return node == null ? null : toDataSet(node, getPathToDataDir(false));
	}
}
