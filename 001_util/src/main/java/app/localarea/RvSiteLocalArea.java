/*
 * Models one node in a tree of site areas. Each node may be backed by a geometry item that is used
 * for point containment and for bounding-box proximity tests. addChild also sets the child's
 * parent link and its cached parent name, and path builds a slash-separated name by walking those
 * parent links upward. The owning structure's compile clears neighbour lists and refills them
 * through pairwise isRoughlyNeighbour checks. Two flattening methods return all descendants in
 * different orders.
 */
package app.localarea;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.gen.RvUtilDate;
import util.orga.RvMetadataSet;

public class RvSiteLocalArea {

    /**
     * When null, contains_raw and isRoughlyNeighbour both return false; the structure's root is
     * built this way.
     */
    private RvDEItem m_geometry = null;

    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    public String comments() {    return m_comment;    }
    public void setComments(String m_comment) {        this.m_comment = m_comment;    }
    private String m_comment = "";


    public String hyperlink() {        return m_hyperlink;    }
    public void setHyperlink(String m_hyperlink) {        this.m_hyperlink = m_hyperlink;    }
    private String m_hyperlink = "";


    public int creatorId() {        return m_creatorId;    }
    public void setCreatorId(int m_creatorId) {        this.m_creatorId = m_creatorId;    }
    private int m_creatorId = 0;

    public Date dateCreation() {return m_dateCreation;}
    /**
     * Formats the creation date with the given pattern, or returns a fixed placeholder text when
     * no date has been set.
     */
    public String dateCreationString(String spatern) {
        if (m_dateCreation==null)
            return "no creation date";
      return RvUtilDate.getDateTimeString(m_dateCreation,spatern);}
    public void setDateCreation(Date m_dateCreation) {          this.m_dateCreation = m_dateCreation;    }
    private Date m_dateCreation = null;

    public RvMetadataSet getMetadataSet() {        return m_metadataSet;    }
    public Object getMetadata(String key) {
      return   m_metadataSet.getMetadata(key);
    }
    public String getStringMetadata(String key) {
        return   m_metadataSet.getStringMetadata(key);
    }

    public RvDEItem getGeometry() {        return m_geometry;    }


    private RvSiteLocalAreaStructure m_structure = null;
    public RvSiteLocalAreaStructure structure() {        return m_structure;    }

    /**
     * Null until the first addNeighbor, so getNeighbors can return null rather than an empty list.
     */
    private List<RvSiteLocalArea> m_neighbors = null;

    public List<RvSiteLocalArea> getNeighbors() {        return m_neighbors;    }


    public void setStructure_DUM(RvSiteLocalAreaStructure struct){
        m_structure = struct;
    }

    /**
     * Unnamed or empty-named nodes below the root add no segment. Example: a root with a null name
     * gives "", its child "B" gives "" + "/" + "B" = "/B", and B's child "C" gives "/B/C".
     */
    public String path() {
        if (m_parent == null) {
            if (m_name == null) {
                return "";
            }
            return m_name;
        }
        else if (m_name == null || m_name.equals("")) {
            return m_parent.path();
        }
        else {
            return m_parent.path() + "/" + m_name;
        }
    }

    private String m_parentname = null;
    public String parentname() {        return m_parentname;    }

    private String m_name = null;
    public String name() {        return m_name;    }

    private RvSiteLocalArea m_parent = null;
    public RvSiteLocalArea parent() {        return m_parent;    }

    /**
     * Null until the first addChild, so children() can return null.
     */
    private List<RvSiteLocalArea> m_children = null;
    public List<RvSiteLocalArea> children() {        return m_children;    }

    public void setName(String val) {
        m_name = val;
    }

    public void setParentName(String val) {
        m_parentname = val;
    }

    /**
     * Dereferences node, so a null argument throws NullPointerException. The parent name is copied
     * at this point and is not refreshed if the parent is renamed later.
     */
    public void setParent(RvSiteLocalArea node) {
        m_parent = node;
        m_parentname = node.name();
    }

    /**
     * Null children are ignored, but duplicates are not checked, so adding the same child twice
     * lists it twice.
     */
    public void addChild(RvSiteLocalArea child) {
        if (child == null)
            return;

        if (m_children == null) {
            m_children = new ArrayList<>();
        }

        m_children.add(child);
        child.setParent(this);
    }

    public void addNeighbor(RvSiteLocalArea neighbor) {
        if (neighbor == null)
            return;

        if (m_neighbors == null) {
            m_neighbors = new ArrayList<>();
        }

        // contains relies on equals, which this class does not override, so the list holds each
        // area object at most once.
        if (!m_neighbors.contains(neighbor))
            m_neighbors.add(neighbor);
    }

    public void clearNeighbors() {
        // Resets to null rather than emptying, so a list handed out earlier by getNeighbors keeps
        // its contents.
        m_neighbors = null;
    }

    /**
     * Either argument may be null; the structure builds its root with no structure link at first
     * and no geometry.
     */
    public RvSiteLocalArea(RvSiteLocalAreaStructure structure, RvDEItem geom) {
        m_structure = structure;
        m_geometry = geom;
    }

    /**
     * Depth-first preorder: for children A (which has child A1) and B, the result is A, A1, B. It
     * is empty, not null, when there are no children.
     */
    public List<RvSiteLocalArea> getChildrenFlatList() {
        List<RvSiteLocalArea> list = new ArrayList<>();
        if (m_children != null) {
            for (RvSiteLocalArea child : m_children) {
                list.add(child);

                List<RvSiteLocalArea> list2 = child.getChildrenFlatList();
                if (list2 != null) {
                    list.addAll(list2);
                }
            }
            return list;
        }
        // no children
        return list;
    }

    /**
     * Delegates the test to the geometry item's raw containment check, so an area without geometry
     * contains no point.
     */
    public boolean contains_raw(Points.Point3d P) {
        if (m_geometry == null) {
            return false;
        }
        else {
            return m_geometry.contains_raw(P);
        }
    }

    /**
     * Rough test on bounding boxes only. Both boxes are copied and enhanced by 0.5 * interdistance
     * (0.5 for the structure's value of 1), then tested for overlap. It returns false if either
     * geometry is missing or either box is invalid.
     */
    public boolean isRoughlyNeighbour(RvSiteLocalArea areaSameProject, double interdistance) {
        if (m_geometry == null) {
            return false;
        }

        if (areaSameProject == null) {
            return false;
        }

        RvDEItem theOtherGeometry = areaSameProject.getGeometry();

        if (theOtherGeometry == null) {
            return false;
        }

        RvBoundingBox theOtherGeometryBB = theOtherGeometry.getBoundingBox();

        if (!RvBoundingBox.isValid(theOtherGeometryBB)) {
            return false;
        }

        // Enhancing a copy leaves the box returned by getBoundingBox unchanged.
        RvBoundingBox theOtherGeometryBBCopy = new RvBoundingBox(theOtherGeometryBB);
        theOtherGeometryBBCopy.enhance(0.5 * interdistance);

        RvBoundingBox myBB = m_geometry.getBoundingBox();

        if (!RvBoundingBox.isValid(myBB))
            return false;

        RvBoundingBox myBBCopy = new RvBoundingBox(myBB);
        myBBCopy.enhance(0.5 * interdistance);

        return myBBCopy.intersects_raw(theOtherGeometryBBCopy);
    }

    /***
     * Direct children first, then the descendants of each child.
     * @return
     */
    public ArrayList<RvSiteLocalArea> allLocalAreasFlatList_HARD() {
        // Level order per node: for children A (which has child A1) and B, the result is A, B, A1,
        // whereas getChildrenFlatList gives A, A1, B.
        ArrayList<RvSiteLocalArea> flatList = new ArrayList<>();

//! ONLY CHILDREN OF THIS NODE
        if (m_children != null) {
            for (RvSiteLocalArea child : m_children) {
                flatList.add(child);
            }
        }

        if (m_children != null) {
            for (RvSiteLocalArea child : m_children) {
                ArrayList<RvSiteLocalArea> childFlatList = child.allLocalAreasFlatList_HARD();
                if (childFlatList != null) {
                    flatList.addAll(childFlatList);
                }
            }
            return flatList;
        }

        return flatList;
    }


}
