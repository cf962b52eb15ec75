/*
 * Chooses the property-panel rows for a line item from its shape flags, read by casting the
 * provider to RvLineItem. Rectangles get U and V lengths. The length row is labeled as a perimeter
 * for surfaces, as a linear length otherwise, and left out in volume mode. Surfaces also get an
 * area row, every line gets the vertex table, and segments get a components row, with the parent's
 * fields after all of these. The transformation section is suppressed by returning null.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvLineItem extends PM_RvDEItem {

    public PM_RvLineItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        // The vertex table gets a fresh default layout instead of the shared label layout used by
        // the other rows.
        final RvConstraints.Mig migTable = new RvConstraints.Mig();
        final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor>   subs = new ArrayList<>();
        if( ((RvLineItem)provider).isRectangle() ) {
            subs.add (new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labellengthU"), RvLineItem.LineProperty.LENGTH_U, provider, migLabel));
            subs.add (new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labellengthV"), RvLineItem.LineProperty.LENGTH_V, provider, migLabel));
        }
        
        final String             sLength;
        // vPropCols is never assigned again, so the table receives a null column list.
        List<IProperty>          vPropCols = null;
        // isVolume is tested before isSurface. An item flagged as both gets no length row but
        // still gets the area row below, for example volume=true and surface=true gives sLength
        // null, length skipped, area added.
        if( ((RvLineItem)provider).isVolume() )
            sLength = null; // Polyline in volume mode
        else if( ((RvLineItem)provider).isSurface() )
            sLength = "PM_RvDEItem.ttc.labelperimeter";
        else
            sLength = "PM_RvDEItem.ttc.labellinearlength";
        if( sLength != null )
            subs.add(new PM_FieldDescriptor(new RvTranslation(sLength), RvLineItem.LineProperty.LENGTH, provider, migLabel));
        if( ((RvLineItem)provider).isSurface() )
            subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurface"), RvLineItem.LineProperty.AREA, provider, migLabel));
        // The table is added for every line with a null title, after the measurement rows and
        // before the optional components row.
        subs.add(new PM_TableFieldDescriptor(null, RvLineItem.LineProperty.VERTEX_TABLE, provider, vPropCols, migTable));
        if( ((RvLineItem)provider).isSegment() )
            subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLineItem.ttc.labelcomponents"), RvLineItem.LineProperty.COMPONENTS, provider, migLabel));
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }

    @Override
    public IFieldDescriptor getTransformationFields(final IProperty.EditableState bCenter, final IProperty.EditableState bEuler, final IRvPropertyProvider provider) {
        // Returning null means no position or orientation section is offered for lines, or for
        // subclasses that do not override this.
        return null;
    }
    
}
