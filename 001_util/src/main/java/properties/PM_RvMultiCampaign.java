/*
 * Builds the panel for a multi-campaign node: a name row and a campaign-count row, then a titled
 * section holding a table of campaigns, then the parent's body fields. The table columns come from
 * getPropertyList, which subclasses override to change the columns without touching the layout
 * code. The footer is suppressed, and the principle and header-toggle lists are empty.
 */
package properties;

import app.de.RvDEBase;
import app.project.RvMultiCampaign;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvMultiCampaign extends PM_Node {

	static private AtomicBoolean s_bHTML = new AtomicBoolean(false);

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final RvConstraints.Mig mig = RvUtilComponent.getMultiCampaignMig();
		final List<IFieldDescriptor> subs = new ArrayList<>();

		// An RvMultiCampaign provider gets the project name label, and any other provider gets the
		// level-node name label.
		RvTranslation sHeader = provider instanceof RvMultiCampaign
			? new RvTranslation("Project.ttc.labelName")
			: new RvTranslation("PM_RvMultiCampaignLevelNode.ttc.labelName");

		subs.add(new PM_FieldDescriptor(sHeader, RvDEBase.BaseProperty.NAME, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvMultiCampaign.ttc.nb_campaigns"), RvMultiCampaign.MultiCampaignProperty.NUM_CAMPAIGNS, provider, mig));

		// Called before the parent fields are added, so the campaign section sits between the
		// count row and the inherited rows.
		addCampaignsFields(provider, mig, subs);
		subs.addAll(super.getBodyFields(provider));

		return subs;
	}


	/**
	 * Wraps the campaign table in its own titled section and appends that section to the caller's
	 * list instead of returning it.
	 */
	private void addCampaignsFields(final IRvPropertyProvider provider, final RvConstraints.Mig mig, List<IFieldDescriptor> mainFieldList) {
		List<IFieldDescriptor> subs = new ArrayList<>();
		
		
		// The table has a null title, and its columns come from getPropertyList, which resolves to
		// a subclass override when one exists.
		subs.add(
			new PM_TableFieldDescriptor(
				null, 
				RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST, 
				provider, 
				getPropertyList(), 
				mig
			)
		);
		PM_FieldSection campSection = new PM_FieldSection(
                new RvTranslation("PM_RvMultiCampaign.ttc.campaigns_list"),
                subs
        );
		mainFieldList.add(campSection);

	}
	
	
	/**
	 * Table columns in order: color, display name, loaded flag, active flag. A new list is built
	 * on each call.
	 */
	protected List<IProperty> getPropertyList() {
		List<IProperty> vProps = new ArrayList<>();
		vProps.add(RvProject.ProjectProperty.COLOR);
		vProps.add(RvProject.ProjectProperty.DISPLAY_NAME);
		vProps.add(RvProject.ProjectProperty.IS_LOADED);
		vProps.add(RvProject.ProjectProperty.IS_ACTIVE);
		return vProps;
	}


	@Override
	public IFieldDescriptor getFooterFields(final IRvPropertyProvider provider) {
		// Returning null leaves the multi-campaign panel without footer fields.
		return null;
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(final IRvPropertyProvider provider) {
		// A new empty list on each call, so no principle fields are shown.
		return new ArrayList<>();
	}
	
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return new ArrayList<>();
	}

}
