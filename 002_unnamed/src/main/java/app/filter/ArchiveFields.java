package app.filter;

import java.util.ArrayList;
import java.util.List;

import demolition.DemoContainer;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import demolition.RvDemoManager.DEMO_STATUS;
import lorranix.RegionContainer;
import unnamed.Constraint;

/**
 * The demolition campaigns as the filter rules see them: one entry per campaign, the active one being the
 * project's. An entry gives the campaign's status and the status it gives a rule's region.
 */
public class ArchiveFields {

	private final RvDemoManager manager;

	private ArchiveFields(RvDemoManager manager) {
		this.manager = manager;
	}

	public static ArchiveFields current() {
		return new ArchiveFields(RvDemoManager.getInstance());
	}

	/** One entry per campaign, in the campaigns' order. */
	public List<Entry> getEntries() {
		List<Entry> list = new ArrayList<>();
		for (RvDemoCampaign campaign : manager.getCampaigns()) {
			list.add(new Entry(campaign));
		}
		return list;
	}

	/** The entry of the active campaign. */
	public Entry getProject() {
		return new Entry(manager.getActiveCampaign());
	}

	/** A campaign; a missing one has status NONE and gives NONE to every region. */
	public static class Entry {

		private final RvDemoCampaign campaign;

		Entry(RvDemoCampaign campaign) {
			this.campaign = campaign;
		}

		public DEMO_STATUS getMode() {
			return campaign == null ? DEMO_STATUS.NONE : campaign.getStatus();
		}

		/** The status the campaign gives the region of {@code rule}: that of its container with the same region. */
		public DEMO_STATUS resolve(Constraint rule) {
			if (campaign == null || rule.getRegion() == null) {
				return DEMO_STATUS.NONE;
			}
			for (RegionContainer container : campaign.getContainers()) {
				if (container instanceof DemoContainer && rule.getRegion().equals(container.getRegion())) {
					return ((DemoContainer) container).getStatus();
				}
			}
			return DEMO_STATUS.NONE;
		}
	}
}
