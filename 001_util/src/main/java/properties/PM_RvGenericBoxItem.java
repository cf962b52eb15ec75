/*
 * Builds the body fields for box items: one untitled section with surface, volume and dimensions,
 * followed by the superclass body fields.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvGenericBoxItem extends PM_RvDEItem
{

    @Override
    public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
    {
        RvConstraints.Mig mig = RvUtilComponent.getMigLabel();

        List<IFieldDescriptor> subs = new ArrayList<>();

        // The section title is RvTranslation.EMPTY rather than null, and the three fields keep
        // this order.
        subs.add(new PM_FieldSection(RvTranslation.EMPTY, new IFieldDescriptor[] {

                new PM_FieldDescriptor(
                        new RvTranslation("PM_RvGenericExtrudedPolygonItem.ttc.surface"),
                        RvGenericBoxItem.BoxProperty.AREAUV, provider, mig),
                new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelvolume"),
                        RvGenericBoxItem.BoxProperty.VOLUME, provider, mig),
                new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelDims"),
                        RvGenericBoxItem.BoxProperty.DIMENSIONS, provider, mig)}));

        // The inherited fields are placed after the box section.
        subs.addAll(super.getBodyFields(provider));

        return subs;

    }

}
