/*
 * Lists five rows for a point-cloud octree (name, acquisition key, root directory, point count and
 * colorized flag) before the base fields, reading the RvOctreeContext property keys. Header
 * toggles are chosen by eight positional editable states, where only the second and fifth are
 * ENABLED. The footer is suppressed by returning null, and a static header layout constraint is
 * declared.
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
public class PM_RvPointCloudOctree extends PM_Base {

    public PM_RvPointCloudOctree() { }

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
        // Moving an ENABLED value to another position changes which header toggle is shown.
        return getHeaderToggleFields(provider, IProperty.EditableState.HIDDEN, IProperty.EditableState.ENABLED, IProperty.EditableState.HIDDEN,
            IProperty.EditableState.HIDDEN, IProperty.EditableState.ENABLED, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN);
    }

    @Override
    public IFieldDescriptor getFooterFields(final IRvPropertyProvider provider) {
        // Returning null leaves this panel without footer fields, unlike PM_RvOctreeContext, which
        // keeps the inherited footer.
        return null;
    }

    /**
     * Single-column layout with zero insets, filling the width with no vertical gap, built once
     * when the class loads.
     */
    static RvConstraints s_migHeader = new RvConstraints.Mig()
            .gen("wrap 1, ins 0, fillx, gapy 0")
            .horiz("[grow,fill]")
            .vert("")
            .child("");

    

}
