package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.points.RvVectorItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Shows a vector's direction and magnitude as labelled fields above the body fields of point
 * items. Both fields share one label layout from RvUtilComponent.
 */
public class PM_RvVectorItem extends PM_RvPointBaseItem {

	public PM_RvVectorItem() {
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvVectorItem.ttc.labelDirection"),
				RvVectorItem.VectorProperty.DIRECTION_UNIT, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvVectorItem.ttc.labelMagnitude"), RvVectorItem.VectorProperty.MAGNITUDE,
				provider, mig));
		// Inherited point fields are appended after the two vector fields, so direction and
		// magnitude always appear first.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

}
