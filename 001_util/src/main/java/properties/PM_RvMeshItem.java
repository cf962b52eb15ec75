/*
 * Shows a mesh's vertex and triangle counts ahead of the inherited body fields, and builds its own
 * transformation section around the pivot. getTransformationFields returns a collapsible pivot
 * section whose title and content depend on the two editable states passed in. The center pivot
 * field and the Euler-angle pivot field are each left out when their state is HIDDEN.
 */
package properties;

import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvMeshItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvMeshItem extends PM_RvDEItem {

    public PM_RvMeshItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
        List<IFieldDescriptor>   subs = new ArrayList<>();
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvMeshItem.ttc.labelVertices"), RvMeshItem.MeshProperty.NUM_VERTICES, provider, migLabel));
        subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvMeshItem.ttc.labelTriangles"), RvMeshItem.MeshProperty.NUM_TRIANGLES, provider, migLabel));
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }

    @Override
    public IFieldDescriptor getTransformationFields(final IProperty.EditableState bCenter, final IProperty.EditableState bEuler, final IRvPropertyProvider provider) {
        // descSuper stays null, so the outer section holds a null entry followed by the pivot
        // section and no transformation fields from the parent.
        IFieldDescriptor descSuper = null;
        // One-column layout with zero insets, wrapping after every child and growing each row to
        // fill the width.
        RvConstraints.Mig migTransform = new RvConstraints.Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][]");
        migTransform.child("");
        // The title mentions orientation only when Euler editing is ENABLED. For example, a
        // DISABLED bEuler selects the position-only key, yet the Euler field is still added
        // because it is not HIDDEN.
        String stringID = bEuler==IProperty.EditableState.ENABLED ? "PM_RvDEItem.ttc.posOriPivot" : "PM_RvDEItem.ttc.pos";
        PM_FieldSection sectionPivot = new PM_FieldSection(
            new RvTranslation(stringID), 3, migTransform,
            bCenter!=IProperty.EditableState.HIDDEN ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEElement.ElementProperty.CENTER_PIVOT, provider)             : null,
            bEuler!=IProperty.EditableState.HIDDEN  ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEElement.ElementProperty.EULER_ANGLES_PIVOT, provider) : null);
        // Whether the section can collapse follows the shared s_bTrans flag.
        sectionPivot.collapsable(s_bTrans);
        return new PM_FieldSection(descSuper, sectionPivot);
    }

}
