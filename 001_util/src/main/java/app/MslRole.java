/*
 * Node role that accepts an MslPayload only while that payload has no node at all, and accepts any
 * non-null child role; every other payload or child is refused.
 */
package app;

import rv3D.Nullable;

/**
 * Basic role of the (Basic-)MslNode
 */
public class MslRole implements NodeRole {


    // ..Methods ====================================================================================================


    @Override
    public boolean acceptsPayload(@Nullable Object obj) {
        if (obj instanceof MslPayload) {
            MslPayload payload = (MslPayload) obj;

            // Any attached node fails this check, including the node now asking.
            if (payload.getNodeMsl() == null) {
                // This payload must not have a different node!
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean acceptsChild(@Nullable NodeRole childRole) {

        if (childRole != null) {

            return true;
        }

        return false;
    }
}
