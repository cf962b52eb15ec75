/*
 * Adds a single diameter row for tube items ahead of the line-item fields inherited from the
 * parent, reusing the shared diameter label key.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericTubeItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Property fields for generic tube items.
 *
 */
public class PM_RvGenericTubeItem extends PM_RvLineItem {

    public PM_RvGenericTubeItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();

        List<IFieldDescriptor>   subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labeldiameter"), RvGenericTubeItem.TubeProperty.DIAMETER, provider, migLabel));
        // The inherited method casts the provider to RvLineItem, so the provider must be one of
        // those.
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }
}
