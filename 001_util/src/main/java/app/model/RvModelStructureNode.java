/*
 * Describes one entry of a model tree: its name, id, parent link, model file path and placement
 * settings (vertical axis, unit of length, pivot). The model geometry is loaded from the file on
 * first request through an in-memory import and then cached, and a failed attempt is remembered so
 * the file is not read again. The cached group is used to place a copy in a panel at the mouse
 * position (spawn) or to compute bounds. Nodes also turn themselves recursively into tree-table
 * structures and accept only other model nodes as children.
 */
package app.model;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvImportOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.units.UnitOfLength;

import view.gen.RvPanel;

public class RvModelStructureNode implements IRvTreeTableComponent {


    /**
     * Per-node metadata; the four accessors below only delegate to this set.
     */
    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    public Object getMetadata(String key) {
        return m_metadataSet.getMetadata(key);
    }

    public String getStringMetadata(String key) {
        return m_metadataSet.getStringMetadata(key);
    }

    public void addMetadata(String key, Object val) {
        m_metadataSet.addMetadata(key, val);
    }

    private String id;
    private String name;
    private String parentid;
    private String modelFilename;
    private RvModelStructure structure;
    private RvModelStructureNode parent;
    private java.util.List<RvModelStructureNode> children;
    private boolean bTriedToLoad;
    private RvDEItemGroup highestLevelGroup;
    /**
     * When true, spawn's top-centre pivot uses the Y length and negative Y axis and getBounds
     * leaves the box as loaded; when false, spawn uses Z instead and getBounds transforms the box
     * corners.
     */
    private boolean bVerticalZ = true;

    private UnitOfLength m_unitOfLength = UnitOfLength.METRE;

    // pivot: 1 = origin, 2 = center, 3 = top center point
    private long m_idPivot = 3L;

    /**
     * Both flags are only read here, and are passed as they are to
     * cloneAndTranslateAtMousePosition in spawn.
     */
    private boolean bAllowTexture = false;
    private boolean bAssemble = true;

    public boolean isVerticalZ() {
        return bVerticalZ;
    }


    public void setVerticalZ(boolean val) {
        bVerticalZ = val;
    }

    public void setUnitOfLength(UnitOfLength unit) {
        m_unitOfLength = unit;
    }

    public UnitOfLength getUnitOfLength() {
        return m_unitOfLength;
    }

    /**
     * Passed by spawn as the scale factor for the placed copy, so changing the unit changes the
     * size of every later spawn.
     */
    public double getScaleToMeters() {
        return m_unitOfLength.relativeToDefault();
    }

    public long pivotID() {
        return m_idPivot;
    }

    public void setPivotID(long val) {
        m_idPivot = val;
    }

    public boolean allowTexture() {
        return bAllowTexture;
    }

    public boolean assemble() {
        return bAssemble;
    }

    public RvModelStructure structure() {
        return structure;
    }

    /**
     * Walks up to the root, joining names with "/"; the root gets no leading slash and a null name
     * counts as "". Example: root "A" with child "B" gives "A/B" for B.path(true) and "A" for
     * B.path(false).
     */
    public String path(boolean bIncludingMe) {
        String relativePath = bIncludingMe ? (name != null ? name : "") : "";
        if (parent == null) return relativePath;
        return parent.path(true) + (bIncludingMe ? "/" + relativePath : "");
    }


    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    @Reflect
    public String type() {
        return "MODELNODE";
    }

    public String id() {
        return id;
    }

    @Reflect
    public String name() {
        return name;
    }

    public String parentid() {
        return parentid;
    }

    public String modelFilename() {
        return modelFilename;
    }

    public void setId(String val) {
        id = val;
    }

    public void setParentId(String val) {
        parentid = val;
    }

    /**
     * Keeps parentid in step with the parent link; detaching with null sets it to the empty
     * string, not null.
     */
    public void setParent(RvModelStructureNode node) {
        parent = node;
        if (parent != null)
            parentid = parent.id;
        else
            parentid = "";
    }

    /**
     * A node counts as a leaf both when it has never had children and after removeAll, which sets
     * the list back to null.
     */
    public boolean isLeafNode() {
        if (children != null && children.size() > 0)
            return false;
        return true;
    }

    /**
     * The structure must be non-null, because its listeners are all notified. The cached model and
     * the tried-to-load flag are not reset here, so getModel keeps returning the result of the
     * earlier file.
     */
    public void set(String name, String fn, boolean bFireEvent) {
        this.name = name;
        modelFilename = fn;

        RvModelStructureEvent event = new RvModelStructureEvent(this, null);
        for (RvModelStructureListener listener : structure.getListeners()) {
            listener.modelStructureNodeNameModified(event);
        }

    }


    /**
     * Children stay null until the first addChild, which is why child checks test for null.
     */
    public RvModelStructureNode(RvModelStructure structure) {
        children = null;
        parent = null;
        this.structure = structure;
    }

    public void removeAll() {
        children = null;
    }

    /**
     * The list is created on first use. The same node can be added twice, and it is not removed
     * from any earlier parent's list.
     */
    public void addChild(RvModelStructureNode node) {
        if (children == null) children = new ArrayList<>();
        children.add(node);
        node.setParent(this);
    }

    /**
     * A node with a null id never matches. A null argument matches only an empty id; otherwise
     * this is an exact, case-sensitive comparison.
     */
    public boolean isSameId(String id) {
        if (this.id == null) return false;
        if (id == null) {
            if (this.id.equals(""))
                return true;
            else
                return false;
        }

        if (this.id.equals(id)) {
            return true;
        } else {
            return false;
        }

    }

    // ************ IRvTreeTableComponent

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {

        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
        treeTableNode.setMe(obj);

        if (children != null) {
            for (RvModelStructureNode child : children) {
                try {
                    // Children are built with size calculation off so only the top call sizes the
                    // whole tree once; a failing child is logged and skipped, and its siblings are
                    // still added.
                    RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
                    treeTableNode.addSubTree(subTree);
                } catch (Exception e) {
                    Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        }

        if (bCalculateSize) treeTableNode.calculateSize();

        return treeTableNode;
    }

    @Override
    public boolean allowsMove() {
        // Dragging is allowed only when a model file name is set and that file exists at the time
        // of the call.
        boolean bAllowsDrag = false;

        // must have a model file on disk

        String fn = modelFilename();
        if (fn != null) {
            File f = new File(fn);
            if (f.exists()) bAllowsDrag = true;
        }

        return bAllowsDrag;
    }

    @Override
    public boolean allowsAsChild(IRvTreeTableComponent comp) {
        return (comp instanceof RvModelStructureNode);
    }


    // ************ DEItem utility
    public boolean hasModel() {
        if (getModel() != null)
            return true;
        else
            return false;
    }

    /**
     * After the first attempt, a null result is final: bTriedToLoad makes later calls return null
     * without reading the file again.
     */
    public RvDEItemGroup getModel() {
        if (highestLevelGroup != null)
            return highestLevelGroup;

        if (bTriedToLoad)
            return null; // no need to retry

        return loadModel();
    }


    private RvDEItemGroup loadModel() {

        // Set before any check, so every early return below also counts as an attempt.
        bTriedToLoad = true;

        if (modelFilename == null) return null;

        // first, create a fake structure Node
        // we should import without any group structure node
        // but for the moment, the importer expects one

        File currentFileToRead = new File(modelFilename);
        if (!currentFileToRead.exists()) return null;
        final RvProject activeProject = RvSelectionManager.getActiveProject();
        if (activeProject == null) return null;

        // Temporary parent group and node, given to the importer as its father node and detached
        // from the result after loading.
        RvDEItemGroup parentGroup = RvDE.createGroup("");
        RvGroupStructureNode parentGroupNode = new RvGroupStructureNode(null);
        parentGroupNode.setGroup(parentGroup);

        RvImportOperation importer = new RvImportOperation(RvAppState.getCurrent(), currentFileToRead);

        // import only into memory: no DB, no views, no DE

        importer.setStoreInDB(false);

        importer.setOneSingleGroup(false);   // create multiple groups
        importer.setShowInViews(false, false, false);
        importer.setReadOnly(false);
        importer.setAddToDE(false);
        importer.setAddTransientDataToProject(false);
        importer.setWriteTransientData(false);


        // no event for each added group

        importer.setFireEventGroupAdded(false);
        importer.setFatherGroupNode(parentGroupNode);
        importer.convertRVMBinaryToAscii(false);

        importer.setMultithreaded(false);

        IGroupFileFormat format = (IGroupFileFormat) importer.getFileFormat();

        Rvlog.logger.info("importing file " + name + " started");

        if (format instanceof GroupFileFormat) {
            switch ((GroupFileFormat) format) {
                case MSZ:
                    String shortfileName = importer.getFile().getName();
                    String groupnameInMSZ = shortfileName.toLowerCase();
                    importer.setEmbedInFilenamedGroup(!groupnameInMSZ.equalsIgnoreCase(shortfileName));
            }
        }


        // Reset before loading, so a LoadException leaves it null; the error is only logged and
        // the method returns null.
        highestLevelGroup = null;
        try {
            highestLevelGroup = importer.load();
        } catch (RvImportOperation.LoadException e) {
            Rvlog.logger.error("error in createAndAddStructureItemToDE");
            Rvlog.logger.error(Rvlog.toString(e));
        }


        if (highestLevelGroup == null)
            return null;

        // detach the group from the temporary structure node
        highestLevelGroup.setGroupStructureNode(null);
        return highestLevelGroup;
    }

    /**
     * The model must be loadable, since getModel's result is used without a null check; an invalid
     * bounding box makes this return null before anything is placed.
     */
    public RvDEItemGroup spawn(@NotNull RvPanel inThisPanel) {
        RvDEItemGroup templateGroup = getModel();
        RvBoundingBox bb = templateGroup.getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) return null;

        Points.Point3d groupPivot = null;
        // The pivot id is read as an int; any value other than 1, 2 or 3 falls back to the origin,
        // like case 1.
        switch ((int) m_idPivot) {
            case 1: // origin
                groupPivot = new Points.Point3d(); // 0,0,0
                break;
            case 2: // center
                groupPivot = bb.center();
                break;
            case 3: // top center point
                groupPivot = bVerticalZ ?
                        RvUtilGeom.additionne(bb.center(), RvUtilGeom.axisNegativeY(), 0.5 * bb.lengthY()) :
                        RvUtilGeom.additionne(bb.center(), RvUtilGeom.axisNegativeZ(), 0.5 * bb.lengthZ());
                break;
            default:
                groupPivot = new Points.Point3d();
                break;
        }

        // The inverse of bVerticalZ, the unit scale, the pivot and both flags are handed to the
        // panel, which creates and places the copy.
        return inThisPanel.cloneAndTranslateAtMousePosition(templateGroup, !bVerticalZ, getScaleToMeters(), groupPivot, bAllowTexture, bAssemble);
    }

    /**
     * Returns null when no model loads or its box is invalid. For a model that is not Z-vertical,
     * the min and max corners are transformed by a matrix built from RvTransformations, and a new
     * box is built by adding both points.
     */
    public RvBoundingBox getBounds() {

        RvDEItemGroup model = getModel();
        if (model == null) return null;

        RvBoundingBox bounds = model.getBoundingBox();
        if (!RvBoundingBox.isValid(bounds)) return null;

        if (!bVerticalZ) {
            // Y axis not normal...
            Matrices.Mat4d matInvertYZ = RvMatrixTransformation.prod(RvTransformations.getMatMotor2Real());
            Points.Point3d P1 = bounds.min(),
                    P2 = bounds.max();
            matInvertYZ.transform(P1);
            matInvertYZ.transform(P2);
            bounds = new RvBoundingBox();
            bounds.add(P1);
            bounds.add(P2);
        }


        return bounds;
    }


}
