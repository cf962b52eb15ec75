/*
 * Lists property fields for an extruded polygon item. Four rows come first: extrusion height,
 * area, surface (bound to AREAUV) and volume. Everything the line-item parent adds follows them,
 * such as lengths and the vertex table. Each row reads its value from the provider through a
 * property key and shares one label layout.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvGenericExtrudedPolygonItem extends PM_RvLineItem {

    public PM_RvGenericExtrudedPolygonItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor>   subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericExtrudedPolygonItem.ttc.extrusion"), RvGenericExtrudedPolygonItem.ExtPolygonProperty.HEIGHT, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericExtrudedPolygonItem.ttc.area"), RvGenericExtrudedPolygonItem.ExtPolygonProperty.AREA, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericExtrudedPolygonItem.ttc.surface"), RvGenericExtrudedPolygonItem.ExtPolygonProperty.AREAUV, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericExtrudedPolygonItem.ttc.volume"), RvGenericExtrudedPolygonItem.ExtPolygonProperty.VOLUME, provider, migLabel));
        // The parent's getBodyFields casts the provider to RvLineItem, so the provider passed here
        // must be one or a ClassCastException is thrown.
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }

}
