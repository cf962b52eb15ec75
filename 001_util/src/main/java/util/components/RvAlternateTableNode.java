package util.components;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tree node for RvAlternateTableModel: it wraps an object, holds a checked flag, a fixed leaf flag
 * and a mutable list of children.
 */
public class RvAlternateTableNode {

    private Object object;
    /**
     * whether the node is checked
     */
    private boolean isCheck = false;
    /**
     * isLeaf
     */
    private boolean isLeaf;
    /**
     * children related entries.
     */
    private ArrayList<RvAlternateTableNode> children = new ArrayList<RvAlternateTableNode>();


    private Color m_checkColor;

    public RvAlternateTableNode(Object objet, boolean isCheck, boolean isLeaf) {
        this.object = objet;
        this.isLeaf = isLeaf;
        this.isCheck = isCheck;
    }

    /**
     * Returns the live list, so callers that add to it change the tree directly.
     */
    public List<RvAlternateTableNode> getChildren() {
        return children;
    }

    public Object getObjet() {
        return object;
    }

    public void setCheck(boolean d) {
        this.isCheck = d;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheckColor(Color checkColor) {
        m_checkColor = checkColor;
    }

    public boolean isLeaf() {
        return isLeaf;
    }


    /**
     * Does this node contain child for object.
     *
     * @param object the object to search, may be <code>null</code>
     * @return the found child (or <code>null</code>)
     */

    public RvAlternateTableNode contains(Object object) {
        // A null search never matches, even if a child wraps null.
        if (object == null) return null;
        // +++ loop children
        for (RvAlternateTableNode child : children) {
            // Comparison uses equals on the child's object, so a child whose object is null throws
            // NullPointerException here. The first match wins when objects are duplicated.
            if (child.getObjet().equals(object)) {
                return child;
            }
        }
        return null;
    }

}
