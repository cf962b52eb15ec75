/*
 * Keeps a tree of regions for the demolition browsers and redraws it when campaigns change.
 * Containers passed to addVolumesToStructure put their regions under the root without duplicates,
 * and one ADD notification then covers the whole list. Each campaign callback that takes an
 * RvGenericEvent forwards the event to repaintStructure; the import, export and publish callbacks
 * do nothing. Only listeners registered under the RvDemoTreeBrowser key are returned as structure
 * listeners, and each node is built as an RvDemoRegionStructureNode.
 */
package lorranix;

import algo.IRvRegion;

import app.RvEvent;
import app.RvGenericEvent;

import demolition.IRvDemoCampaignListener;
import demolition.RvDemoManager;

import java.util.Arrays;
import java.util.List;

import util.browser.IRvStructureListener;
import util.logging.Rvlog;

/**
 * Regions of interest structure for demolition purposes.
 * 
 */
public class RvDemoRegionStructure extends RvRegionStructure implements
		IRvDemoCampaignListener {

	public RvDemoRegionStructure(RvDemoManager lorraNix) {
		super(lorraNix);
	}

	@Override
	public IRvStructureListener[] getListeners() {
		// Only listeners registered under the RvDemoTreeBrowser class key are returned, so
		// listeners of other types stay out of the array.
		return Arrays.asList(
				m_listeners.getListeners(RvDemoTreeBrowser.class)).toArray(
				new IRvStructureListener[0]);
	}

	@Override
	protected void addVolumesToStructure(List<? extends RegionContainer> vConts) {

		// A null list returns before any notification is sent.
		if (vConts == null) {
			return;
		}

		for (RegionContainer cont : vConts) {
			IRvRegion region = cont.getRegion();

			// Skipping regions already in the tree keeps a region that several containers share to
			// a single child.
			if (!contains(region)) {
				m_root.addChild(region);
			}
		}

		// The notification covers the whole list, even when every region was already present.
		entriesModified(vConts, RvVolListManager.CONTAINER_OP.ADD);
	}

	@Override
	public void dataImported(RvEvent e) {

	}

	@Override
	public void dataExported(RvEvent e) {

	}

	@Override
	public void campaignsPublished(RvEvent e) {

	}

	@Override
	public void campaignsModified(final RvGenericEvent e) {
		repaintStructure(e);
		Rvlog.logger.info("campaignsModified");
	}

	@Override
	public void campaignsRemoved(final RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	public void campaignsAdded(final RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	public void changedActiveCampaign(final RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	protected void startListening() {
		m_volListMan.addListener(RvDemoRegionStructure.class, this);
	}
	
	@Override
	protected RvDemoRegionStructureNode createNode(Object region) {
		// A null region passes this check and yields a node with no region.
		if (region != null && !(region instanceof IRvRegion)) {
			Rvlog.logger.error("createNode requires IRvRegion class type!");
			return null;
		}
		return new RvDemoRegionStructureNode(this, (IRvRegion) region);
	}
}
