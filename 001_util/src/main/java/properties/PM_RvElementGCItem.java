/*
 * Abstract base for GC element property managers. It builds one untitled section holding the local
 * flag, the dimension descriptors, the theoretical centre and the actual centre, then appends the
 * superclass body fields. Subclasses can change the dimension part by overriding
 * getDimDescriptors.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvElementGCItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Property manager for RvElementGCItem
 */
public abstract class PM_RvElementGCItem extends PM_RvDEItem
{

    /**
     * Add body and GC fields for element
     * 
     * @param provider
     * @return
     */
    @Override
    public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
    {
        RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor> subs = new ArrayList<>();
        List<IFieldDescriptor> subSubs = new ArrayList<>();

        subSubs.add(new PM_FieldDescriptor(new RvTranslation("RvElementGCInfoPanel.ttc.local"),
                RvElementGCItem.GCProperty.LOCAL_GEN, provider, mig));

        // Dimensions come from the overridable method, so a subclass can replace or extend them
        // while keeping the surrounding order.
        subSubs.addAll(getDimDescriptors(provider));

        subSubs.add(new PM_FieldDescriptor(
                new RvTranslation("PM_RvCoupleRailItem.ttc.labelCenterTheoric"),
                RvElementGCItem.GCProperty.CENTER, provider, mig));

        subSubs.add(new PM_FieldDescriptor(
                new RvTranslation("PM_RvCoupleRailItem.ttc.labelCenterActual"),
                RvElementGCItem.GCProperty.CENTER_ACTUAL, provider, mig));

        // All GC fields are grouped into a single section with a null title, placed before the
        // inherited fields.
        subs.add(new PM_FieldSection(null, subSubs));

        subs.addAll(super.getBodyFields(provider));

        return subs;
    }

    @Override
    public IFieldDescriptor getTransformationFields(IProperty.EditableState bCenter, IProperty.EditableState bEuler,
            IRvPropertyProvider provider)
    {
        // GC elements return null here rather than a transformation descriptor.
        return null;
    }

    /**
     * Default -> No Window part of the dimensions
     * 
     * @param provider
     * @return
     */
    public List<IFieldDescriptor> getDimDescriptors(IRvPropertyProvider provider)
    {
        // By default this is a single DIMENSIONS field; a subclass may return more.
        RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor> subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelDims"),
                RvElementGCItem.GCProperty.DIMENSIONS, provider, mig));

        return subs;
    }

}
