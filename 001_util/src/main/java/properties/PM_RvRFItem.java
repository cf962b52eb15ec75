package properties;

import java.util.ArrayList;
import java.util.List;

import tag.object.RvRFItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * RF item panel: its status (read-only, as HTML), then the inherited body fields.
 */
public class PM_RvRFItem extends PM_RvDEItem {

	public PM_RvRFItem() {
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvRFItem.status"), RvRFItem.RF_STATUS, provider, RvUtilComponent.getMigTall()));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
