/*
 * Finds values in a Java 3D scene graph by the user data on its nodes. One lookup scans the direct
 * children of a transform group for a String equal to a name. The other two start at a node and
 * climb through getParent, returning null once they pass the root.
 */
package util.graphics;

import app.de.RvDENode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

import rv3D.Nullable;

/**
 * Java 3D general utility.
 */
public class RvUtilJava3D {

    /**
     * get Branch Group By Name
     *
     * @param name
     * @param parentTG
     * @return
     */
    public static BranchGroup getBranchGroupByName(String name, TransformGroup parentTG) {
        if (parentTG == null) {
            return null;
        }
        // Only direct children are checked, with no descent into subgroups, and the first match by
        // index wins.
        for (int i = 0; i < parentTG.numChildren(); i++) {
            Node aNode = parentTG.getChild(i);
            Object obj = aNode.getUserData();
            if (obj != null) {
                if (obj instanceof String) {
                    String str = (String) obj;
                    // A null name never matches, because equals(null) is false, so the method
                    // returns null.
                    if (str.equals(name)) {
                        // The cast presumes that the child with this name is a BranchGroup.
                        return (BranchGroup) aNode;
                    }
                }
            }
        }
        return null;
    }

    public static Object getFirstUserDataFound(Node aNode) {
        if (aNode == null) {
            return null;
        }
        Node currNode = aNode;
        boolean bDone = false;
        // When the parent is null, bDone is set, so the next pass returns null instead of reading
        // a null node.
        do {
            if (bDone) {
                return null;
            }
            if (currNode.getUserData() != null) {
                return currNode.getUserData();
            }
            currNode = currNode.getParent();
            if (currNode == null) {
                bDone = true;
            }
        } while (true);
    }

    @Nullable
    public static RvDENode getFirstUserDataFoundOfTypeDENode(@Nullable Node aNode) {
        Object userData = null;
        RvDENode deItem = null;
        // The starting node is checked first. User data of any other type is passed over, whereas
        // getFirstUserDataFound stops at the first non-null user data.
        for (Node currNode = aNode; currNode != null; currNode = currNode.getParent()) {
            userData = currNode.getUserData();
            if (userData instanceof RvDENode) {
                deItem = (RvDENode) userData;
                return deItem;
            }
        }
        return null;
    }
}
