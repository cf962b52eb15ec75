/*
 * Tree node for one region, showing that region's state in each demolition campaign column. The
 * browser calls getState through reflection with the column's campaign index as text. getContainer
 * looks up the campaign with that index in the manager and finds the container that holds this
 * node's region.
 */
package lorranix;

import algo.IRvRegion;

import demolition.DemoContainer;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import rv3D.Reflect;

/**
 * A node of the browser data structure for item trees (components and data).
 * 
 */
public class RvDemoRegionStructureNode extends RvItemStructureNode {

	public RvDemoRegionStructureNode(RvDemoRegionStructure structure) {
		super(structure);
	}

	public RvDemoRegionStructureNode(RvDemoRegionStructure structure,
			IRvRegion region) {
		this(structure);
		m_region = region;
	}

	@Reflect
	public String getState(String sIndex) {

		// The text comes from the column field, so "getState#2" gives 2; text that is not a number
		// throws NumberFormatException.
		int iIndex = Integer.parseInt(sIndex);
		DemoContainer cont = getContainer(iIndex);
		if (cont == null) {
			// A missing campaign or container shows as an empty cell.
			return "";
		}

		return cont.getState(sIndex);
	}

	public DemoContainer getContainer(int iCamp) {
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(iCamp);
		if (camp == null) {
			return null;
		}
		return camp.findContainer(m_region);
	}
}
