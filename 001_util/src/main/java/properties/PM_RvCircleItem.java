/*
 * Lists four rows for a circle item (radius, diameter, area, circumference), each bound to a
 * CircleProperty of the provider and labelled with a PM_RvDEItem translation key. The rows
 * inherited from PM_RvDEItem follow them.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircleItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvCircleItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		// One label constraint is shared by all four rows so their labels line up.
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelradius"), RvCircleItem.CircleProperty.RADIUS, provider,migLabel ) );
		subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labeldiameter"), RvCircleItem.CircleProperty.DIAMETER, provider,migLabel ) );
		subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelsurfaceuv"), RvCircleItem.CircleProperty.AREA, provider,migLabel ) );
		subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelCircumference"), RvCircleItem.CircleProperty.CIRCUMFERENCE, provider,migLabel ) );
		// The parent rows are appended last, so the circle measurements appear above them.
		subs.addAll( super.getBodyFields(provider) );
		return subs;
	}
}
