package unnamed;

import app.project.RvProject;
import app.site.RvSiteStructure;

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
}
