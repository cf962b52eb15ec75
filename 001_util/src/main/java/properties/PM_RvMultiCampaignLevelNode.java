/*
 * Reuses the multi-campaign panel layout for a level node but drops the loaded-flag column,
 * leaving color, display name and active flag in the campaign table. The footer, principle and
 * header-toggle overrides return the same empty results as the parent.
 */
package properties;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PM_RvMultiCampaignLevelNode extends PM_RvMultiCampaign {

	static private AtomicBoolean s_bHTML = new AtomicBoolean(false);

	@Override
	protected List<IProperty> getPropertyList() {
		// The parent's addCampaignsFields picks up this list through the overridden
		// getPropertyList, so only the table columns differ.
		List<IProperty> vProps = new ArrayList<>();
		vProps.add(RvProject.ProjectProperty.COLOR);
		vProps.add(RvProject.ProjectProperty.DISPLAY_NAME);
		vProps.add(RvProject.ProjectProperty.IS_ACTIVE);
		return vProps;
	}

	@Override
	public IFieldDescriptor getFooterFields(final IRvPropertyProvider provider) {
		return null;
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(final IRvPropertyProvider provider) {
		return new ArrayList<>();
	}
	
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return new ArrayList<>();
	}

}
