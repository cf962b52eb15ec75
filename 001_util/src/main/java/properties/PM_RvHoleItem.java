/*
 * Replaces the dimension descriptors of hole items with a single diameter field bound to the
 * DIAMETER_F property.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvHoleItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Property fields for hole items; only the diameter is shown as a dimension.
 *
 */
public class PM_RvHoleItem extends PM_RvElementGCItem {
    
    public PM_RvHoleItem() { }

    @Override
    public List<IFieldDescriptor> getDimDescriptors(final IRvPropertyProvider provider) {
        final RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
        // There is no call to the parent here, so this one-element list is the whole result rather
        // than an addition to inherited dimension fields.
        List<IFieldDescriptor>   subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labeldiameter"), RvHoleItem.HoleProperty.DIAMETER_F, provider, mig));
        return subs;
    }
    

}
