/*
 * Shows the same body fields as a point item, copied into a new list, and inherits the point rule
 * that hides orientation.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

public class PM_RvPhotoItem extends PM_RvPointBaseItem {

    public PM_RvPhotoItem() { }

    @Override
    public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
        List<IFieldDescriptor>   subs = new ArrayList<>();
        subs.addAll(super.getBodyFields(provider));
        return subs;
    }    

}
