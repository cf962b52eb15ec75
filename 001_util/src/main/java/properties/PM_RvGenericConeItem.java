/*
 * Builds the body fields for cone items as a flat list: bottom and top diameters, height, half
 * angle, X and Y offsets, then X and Y tilts at the bottom and at the top, followed by the
 * superclass body fields. All ten descriptors share one label constraint.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericConeItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvGenericConeItem extends PM_RvDEItem
{

    @Override
    public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
    {
        // A single label constraint object is reused for every cone descriptor.
        RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();


        List<IFieldDescriptor> subs = new ArrayList<>();

        // The list order is the display order: diameters, height, half angle, offsets, then tilts.
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DiamBas"),
                RvGenericConeItem.ConeProperty.DIA_BOTTOM, provider, migLabel));
 
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DiamHaut"),
                RvGenericConeItem.ConeProperty.DIA_TOP, provider, migLabel));
     
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.Hauteur"),
                RvGenericConeItem.ConeProperty.HEIGHT, provider, migLabel));
      
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DemiAngle"),
                RvGenericConeItem.ConeProperty.HALF_ANGLE, provider, migLabel));       
        
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DecX"),
                RvGenericConeItem.ConeProperty.X_OFFSET, provider, migLabel));
        
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DecY"),
                RvGenericConeItem.ConeProperty.Y_OFFSET, provider, migLabel));
        
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclXBas"),
                RvGenericConeItem.ConeProperty.X_TILT_BOTTOM, provider, migLabel));
        
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclYBas"),
                RvGenericConeItem.ConeProperty.Y_TILT_BOTTOM, provider, migLabel));
                
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclXHaut"),
                        RvGenericConeItem.ConeProperty.X_TILT_TOP, provider, migLabel));
        
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclYHaut"),
                        RvGenericConeItem.ConeProperty.Y_TILT_TOP, provider, migLabel));
        
        // The inherited body fields are appended after all ten cone fields.
        subs.addAll( super.getBodyFields(provider));
        
        return subs;
    }
}
