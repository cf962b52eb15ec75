/*
 * Passes the parent's body fields through in a new list. It forces the orientation part of the
 * transformation fields to HIDDEN while keeping the caller's center state.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

public class PM_RvPointBaseItem extends PM_RvDEItem {

    public PM_RvPointBaseItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        List<IFieldDescriptor>   subs = new ArrayList<>();
        // The result is a new list, so callers can add to it without touching what the parent
        // returned.
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }

    @Override
    public IFieldDescriptor getTransformationFields(final IProperty.EditableState bCenter, final IProperty.EditableState bEuler, final IRvPropertyProvider provider) {
        // Orientation fields are always hidden for points
        return super.getTransformationFields(bCenter, IProperty.EditableState.HIDDEN, provider);
    }

}
