package app;

import rv3D.Nullable;

/**
 * The role of a Node.<br>
 * Rules that define the content and order of a node.
 */
public interface NodeRole {


    /**
     * @return True if yes, false if no
     */
    boolean acceptsPayload(@Nullable Object obj);

    /**
     * Override to restrict the accepted children.<br>
     * If no hierarchy is needed for a role, the child parameter can be ignored.
     *
     * @param childRole
     * @return True, if the new child is accepted
     */
    boolean acceptsChild(@Nullable NodeRole childRole);


}
