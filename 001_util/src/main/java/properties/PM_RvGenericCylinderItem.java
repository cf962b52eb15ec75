/*
 * Builds the property-panel fields for a cylinder item. getBodyFields puts one untitled section of
 * cylinder rows first, then appends whatever the parent class contributes, so the cylinder rows
 * appear above the inherited ones. Each row pairs a translation key with a cylinder property read
 * through the given provider, and all rows share one label layout.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericCylinderItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Generic Cylinder Item is a cylinder that we want to see in the viewer.
 * 
 */
public class PM_RvGenericCylinderItem extends PM_RvDEItem {

    public PM_RvGenericCylinderItem() {
    }

    @Override
    public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
        final RvConstraints.Mig mig = RvUtilComponent.getMigLabel();

        List<IFieldDescriptor> subs = new ArrayList<>();
        // The section gets a null title, and its rows appear in this order: diameter, height under
        // the length label, base area under the surface-uv label, volume, bottom center and top
        // center.
        subs.add(new PM_FieldSection((RvTranslation) null,
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labeldiameter"),
                RvGenericCylinderItem.CylinderProperty.DIAMETER, provider, mig),
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labellength"),
                RvGenericCylinderItem.CylinderProperty.HEIGHT, provider, mig),
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurfaceuv"),
                RvGenericCylinderItem.CylinderProperty.AREA_BASE, provider, mig),
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelvolume"),
                RvGenericCylinderItem.CylinderProperty.VOLUME, provider, mig),
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.cylinderBottom"),
                RvGenericCylinderItem.CylinderProperty.CENTER_BOTTOM, provider, mig),
            new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.cylinderTop"),
                RvGenericCylinderItem.CylinderProperty.CENTER_TOP, provider, mig)));
        // The parent fields are appended after the section, so swapping these two steps would put
        // the inherited rows above the cylinder rows.
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }    

}
