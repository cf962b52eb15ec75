/*
 * Lists five rows for an octree context (name, acquisition key, root directory, point count and
 * colorized flag) before the fields inherited from the base class. It also fixes which header
 * toggles appear. The toggles are chosen by passing eight editable states to the parent's
 * overload, where only the second and fifth are ENABLED and the rest are HIDDEN. A static header
 * layout constraint is declared alongside.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeContext;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Property Manager for Octree context.
 * 
 */
public class PM_RvOctreeContext extends PM_Base {

    public PM_RvOctreeContext() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor> subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.NAME"), RvOctreeContext.PointCloudOctreeProperty.NAME, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.ACQUISITION_KEY"), RvOctreeContext.PointCloudOctreeProperty.ACQUISITION_KEY, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.ROOT_DIR"), RvOctreeContext.PointCloudOctreeProperty.ROOT_DIR, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.NB_POINTS"), RvOctreeContext.PointCloudOctreeProperty.NB_POINTS, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.COLORIZE"), RvOctreeContext.PointCloudOctreeProperty.COLORIZED, provider, migLabel));
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }

    @Override
    public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
        // The states are positional, so moving an ENABLED value to another argument changes which
        // header toggle is shown.
        return getHeaderToggleFields(provider, IProperty.EditableState.HIDDEN, IProperty.EditableState.ENABLED, IProperty.EditableState.HIDDEN,
            IProperty.EditableState.HIDDEN, IProperty.EditableState.ENABLED, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN);
    }

    /**
     * Single-column layout with zero insets, filling the width with no vertical gap between rows.
     * Being static, it is built once when the class loads.
     */
    static RvConstraints s_migHeader = new RvConstraints.Mig()
            .gen("wrap 1, ins 0, fillx, gapy 0")
            .horiz("[grow,fill]")
            .vert("")
            .child("");

    

}
