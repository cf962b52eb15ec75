/*
 * Lists sphere measurements, with radius, diameter and area taken from circle properties and then
 * surface area and volume, above the inherited item fields.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircleItem.CircleProperty;
import object.obj3d.volumes.RvSphereItem.SphereProperty;

import properties.RvConstraints.Mig;
import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvSphereItem extends PM_RvDEItem {

	
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();
		// Radius, diameter and the uv-labelled area are read through circle properties, not sphere
		// properties.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelradius") , CircleProperty.RADIUS, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labeldiameter") , CircleProperty.DIAMETER, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurfaceuv") , CircleProperty.AREA, provider, migLabel));

		// Surface area and volume come from the sphere's own properties and follow the
		// circle-based fields.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurface") , SphereProperty.AREA, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelvolume") , SphereProperty.VOLUME, provider, migLabel));

		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
	
	
}
