/*
 * Callback contract for changes to the site structure: each method receives an
 * RvSiteStructureEvent, and which method is called tells the kind of change. The kinds cover DE
 * items and their groups and source locators, structure nodes with their POVs, display parameters
 * and user names, the selection of point cloud octrees, octree contexts and transient data, and
 * metadata sets. An implementation must provide all twenty methods, because none has a default
 * body.
 */
package app.site;

import java.util.EventListener;

public interface RvSiteStructureListener extends EventListener {

	public void DEItemAdded(RvSiteStructureEvent event);

	public void DEItemRemoved(RvSiteStructureEvent event);

	public void DEItemModified(RvSiteStructureEvent event);

	public void DEItemGroupModified(RvSiteStructureEvent event);

	public void DEItemSourceLocatorModified(RvSiteStructureEvent event);

	public void siteStructureNodeSelectionModified(RvSiteStructureEvent event);

	public void siteStructureNodeModified(RvSiteStructureEvent event);

	public void siteStructurePovModified(RvSiteStructureEvent event);

	public void siteStructureNodeUserNameModified(RvSiteStructureEvent event);

	public void siteStructureNodePovAdded(RvSiteStructureEvent event);

	public void siteStructureNodePovRemoved(RvSiteStructureEvent event);

	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent event);

	public void siteStructureNodeAdded(RvSiteStructureEvent event);

	public void siteStructureNodeRemoved(RvSiteStructureEvent event);

	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent event);

	public void octreeContextSelectionModified(RvSiteStructureEvent event);

	public void transientDataManagerSelectionModified(RvSiteStructureEvent event);

	public void transientDataSelectionModified(RvSiteStructureEvent event);

	public void structureModified(RvSiteStructureEvent event);

	public void metadataSetModified(RvSiteStructureEvent event);
}
