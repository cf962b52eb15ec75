package unnamed;

import rv3D.Nullable;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

/** Utility class providing functionality for quickly finding objects in the Java3D scene graph.
 */
public class SceneNodeLookup
{

    /** Retrieves a branch group from a transform group node by searching the children
     * for the one whose user data equals the specified name.
     * 
     * @param name user data to look for
     * @param actors group whose children are searched
     * 
     * @return first matching child, or null if none matches
     */
    public static BranchGroup findChildByName(String name, TransformGroup actors)
    {

        if(actors == null)
            return null;

        for(int j = 0; j < actors.numChildren(); j++)
        {
            Node child = actors.getChild(j);
            Object userData = child.getUserData();
            if(userData != null)
            {
                if(userData instanceof String)
                {
                    String type = (String)userData;
                    if(type.equals(name))
                        return (BranchGroup)child;
                }
            }
        }
        return null;
    }

    /** Retrieves the user data of a scene graph node or of its nearest ancestor that has some
     * 
     * @param sourceNode start node
     * 
     * @return first user data found on the node or its ancestors, or null
     */
    public static Object findUserData(Node sourceNode)
    {
        if(sourceNode == null)
            return null;
        Node cur = sourceNode;
        while(true)
        {
            if(cur.getUserData() != null)
                return cur.getUserData();
            cur = cur.getParent();
            if(cur == null)
                return null;
        }
    }

    /** Looks up an entity stored as user data on the specified 'node' or one of its ancestors
     * 
     * @param node node to start the search at
     * 
     * @return null if no entity is found
     */
    @Nullable
    public static Entity findUserObject(@Nullable Node node)
    {
        Node parent = node;
        while(true)
        {
            if(parent == null)
                return null;
            Object userObject;
            if((userObject = parent.getUserData()) instanceof Entity)
                return (Entity)userObject;
            parent = parent.getParent();
        }
    }

}
