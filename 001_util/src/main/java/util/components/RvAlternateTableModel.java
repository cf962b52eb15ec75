/*
 * Adapts a tree of RvAlternateTableNode objects to a SwingX tree table with a text name column and
 * a Boolean check column. Structure queries cast each node and read its isLeaf flag and children
 * list. Column names come from the instance's own array when one was given, else from the shared
 * static defaults. getValueAt builds the name text from the object each node wraps.
 */
package util.components;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

import util.components.treeTable.IRvTableDisplayable;

@SuppressWarnings({"unused"})
public class RvAlternateTableModel extends  AbstractTreeTableModel {

    /** Names of the columns. */
    protected static String[] cNames = { "Nom","Associé" };

    /** root */
    private RvAlternateTableNode m_rootEntry;

    /** Column names of this instance, or null to use cNames. */
    private String[] m_colonnes;


    public RvAlternateTableNode getRootEntry() {
        return m_rootEntry;
    }

    public RvAlternateTableModel(RvAlternateTableNode rootEntry, String[] colonnes) {
        this(rootEntry);
        // Non-null names here apply to this instance only; others keep using cNames.
        if ( colonnes != null )
            m_colonnes = colonnes;
    }

    public RvAlternateTableModel(RvAlternateTableNode rootEntry) {
        super( rootEntry);
        m_rootEntry = rootEntry;
    }

    public int getChildCount(Object node) {
        // A leaf reports zero children without reading its children list.
        if (! ((RvAlternateTableNode) node).isLeaf() ) {
            return ((RvAlternateTableNode) node).getChildren().size();
        }
        return 0;
    }

    public Object getChild(Object node, int i) {
        return ((RvAlternateTableNode) node).getChildren().get(i);
    }

    public boolean isLeaf(Object node) {
        return ((RvAlternateTableNode) node).isLeaf();
    }

    public int getColumnCount() {
        // The count follows whichever names array is active, so the defaults give 2;
        // getColumnClass types only columns 0 and 1 and returns null past them.
        return (m_colonnes != null ? m_colonnes : cNames).length;
    }

    public String getColumnName(int column) {
        return (m_colonnes != null ? m_colonnes : cNames)[column];
    }


    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return Boolean.class;
        }
        return null;
    }


    public Object getValueAt(Object node, int column) {

        RvAlternateTableNode modelNode = (RvAlternateTableNode) node;

        String name = "";
        // Displayable objects supply the name by invoking "name", a String is shown as is, and any
        // other object leaves the name empty.
        if ( modelNode.getObjet() instanceof IRvTableDisplayable){
            IRvTableDisplayable obj = (IRvTableDisplayable)modelNode.getObjet();
            name = (String) obj.invoke("name");
        }
        else if ( modelNode.getObjet() instanceof String){
            name =(String) modelNode.getObjet();
        }

        switch (column) {
            case 0:
                return name;
            case 1:
                // The check column reads the node's own check flag.
                return modelNode.isCheck();
        }
        return null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return 0;
    }

}
