/*
 * Wraps a reference item whose geometry defines a clipping volume, and turns geometric queries
 * into calls on that reference: transform, center, containment, signed distance, box intersection,
 * ray casting and point or triangle counts. When no reference is set, it returns neutral results
 * instead: identity, null, zero, false or infinity. The state in m_eSourceState is shown as three
 * boolean properties. Instances come from the static factories, from a text description or from
 * binary data. The text and binary paths end with calculateInnerFields and then
 * setFullyCreated(true), which registers the item with the default clipping manager, and clear
 * removes it from that manager.
 */
package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.site.RvSiteStructure;

import demolition.RvClippingManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import octree.RvOctreeContext;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.gen.RvScenegraphHelper;

public class RvClippingItem extends RvDEItem {

    /**
     * Returned by classId(). The text description stores the reference's own class id, not this
     * one.
     */
    public static final int classId = 3427;
    /**
     * NONE makes the IGNORE property read true. The value is saved and restored under the
     * SOURCE_STATE tag.
     */
    protected RvClippingManager.ClippingState m_eSourceState = RvClippingManager.ClippingState.NONE;
    /**
     * The parser matches the literal "SOURCESTATE", so this constant must keep exactly that
     * spelling.
     */
    protected final static String SOURCE_STATE = "SOURCESTATE";
    /**
     * Read only through isDisplayedRefItem. While it is false, the reference is hidden in every
     * view and the satellite branch group gets no reference shape.
     */
    private boolean m_displayReference = false;
    /**
     * Set in calculateInnerFields only when the inner box is valid. Otherwise it keeps its
     * previous value.
     */
    protected float m_manipulatorSize;

    /**
     * Item whose geometry defines the clipping volume.<br>
     */
    @Nullable
    protected RvDEItem m_itemReference;

    /**
     * getValue derives each property from m_eSourceState rather than from a stored flag of its
     * own.
     */
    public enum ClippingProperty implements IProperty
    {
        ISOLATE(TypeField.BOOLEAN),
        EXCLUDE(TypeField.BOOLEAN),
        IGNORE(TypeField.BOOLEAN);

        private TypeField m_typeField;

        ClippingProperty(TypeField typeField)
        {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField()
        {
            return m_typeField;
        }
    }

    /**
     * Leaves the reference null, so isValid is false until a description or a binary record
     * supplies one.
     */
    public RvClippingItem() {
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Puts the three clipping properties after all properties of the superclass.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(RvClippingItem.ClippingProperty.values()));
    }

    /**
     * createFrom finds this constructor by reflection, so subclasses must keep this exact
     * parameter list. The project is taken from the source item, and a null source leaves the item
     * without a reference.
     */
    public RvClippingItem(@Deprecated @Nullable RvAppState AppState, @Nullable RvDEItem itemSource) {
        super(AppState, itemSource == null ? null : itemSource.getRelatedProject());

        if (itemSource == null) {
            return;
        }

        setReference(itemSource);
    }

    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
        if (m_itemReference != null) {
            m_itemReference.setTransformationMatrix_DUM(mtxInnerToProject);
        }
    }

    @Override
    public Matrices.Mat4f getTransformationMatrixByRef() {
        // Falls back to the identity matrix so callers never receive null.
        return m_itemReference != null ? m_itemReference.getTransformationMatrixByRef() : RvMatrixTransformation.getIdentity4f();
    }

    @Override
    public Matrices.Mat4f getTransformationMatrixInverseByRef() {
        return m_itemReference != null ? m_itemReference.getTransformationMatrixInverseByRef() : RvMatrixTransformation.getIdentity4f();
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Returns false without a reference, reporting that nothing moved.
        return m_itemReference != null ? m_itemReference.setCenter_raw(x, y, z, bInformWorld) : false;
    }

    @Override
    public Points.Point3f getCenter()
    {
        return m_itemReference != null ? m_itemReference.getCenter() : null;
    }

    @Override
    public int classId() {
        return classId;
    }

    @Override
    public boolean isValid() {
        // Valid only when a reference exists and that reference is valid too.
        if (m_itemReference != null && m_itemReference.isValid()) {
            return true;
        }

        return false;
    }

    /**
     * Compute inner fields (BB, shape, etc.) of reference object and this object.<br>
     *
     */
    @Override
    public void calculateInnerFields() {
        // An invalid item returns here and keeps its previous boxes and manipulator size.
        if (!isValid()) {
            return;
        }
        // New boxes are created so that extents from an earlier reference are not carried over.
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();

        if (m_itemReference != null) {
            // The reference is recomputed first so that the boxes copied next are current.
            m_itemReference.calculateInnerFields();
            m_innerBB.add(m_itemReference.getLocalBoundingBox());
            m_BB.add(m_itemReference.getBoundingBox());

                        // The reference is drawn in a view only when the display flag is on and
                        // this item is drawn there. No events are fired.
                        m_itemReference.setDrawnOn3DView(isDisplayedRefItem() && isDrawnOn3DView(), false);
                        m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), false);
                        m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), false);
        }

        if (RvBoundingBox.isValid(m_innerBB)) {
            // Scale times the smaller of the X length and the larger of Y and Z, plus ten percent.
            // Example: lengths 4, 2, 3 at scale 1 give min(4, max(2, 3)) = 3, so the size is 3.3.
            m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(),
                    Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
        }

        updateModelOctreeLink();

        makeShapeObsolete();
    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(final List<String> lines, RvSiteStructure siteStructure) {
        String tag1;
        String[] tmpSplit;
        RvDEItem itemSource = null;

        List<String> geomDescription = new ArrayList();
        boolean bInsideGeomDescription = false;
        Matrices.Mat4f myMtx = RvMatrixTransformation.getIdentity4f();

        for (String line : lines) {
            tmpSplit = line.split("::");
            tag1 = tmpSplit[0];
            switch (tag1) {
                case "GEOMDESCRIPTION":
                    bInsideGeomDescription = true;
                    continue;
                case "GEOMDESCRIPTION_END":
                    bInsideGeomDescription = false;
                    // The collected block becomes one item built in this clipping's project.
                    itemSource = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
                    // DO NOT FORGET !
                    itemSource.doneCreating_DUM();
                    setReference(itemSource);
                    continue;
                case "TRANSLATION":
                case "AXIS X":
                case "AXIS Y":
                case "AXIS Z":
                    // Inside a geometry block, transform lines fall through to the default case
                    // and are kept for the reference item instead.
                    if (!bInsideGeomDescription) {
                        RvMatrixTransformation.feedMatrix(tmpSplit, myMtx);
                        continue;
                    }
                default:
                    if (bInsideGeomDescription) {
                        geomDescription.add(line);
                    }
                    continue;
                // Case order in a switch does not matter. The writer emits "SOURCESTATE:: NONE",
                // which splits into "SOURCESTATE" and " NONE", and trim makes that "NONE".
                case "SOURCESTATE":
                    m_eSourceState = RvClippingManager.ClippingState.fromString(tmpSplit[1].trim());
                    continue;
            }
        }

        // do not forget
        calculateInnerFields();
        // Registration with the clipping manager happens here, so it must follow the point where
        // the reference and boxes exist.
        setFullyCreated(true);

        updateModelOctreeLink();
    }

    @Override
    public void setFullyCreated(boolean val) {
        // The superclass is updated first. Only true registers with the manager; false does not
        // unregister, which is left to clear.
        super.setFullyCreated(val);
        if (val) {
            RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
            if (manClipping != null) {
                manClipping.onClippingItemCreated(this);
            }

        }
    }

    /**
     * @return the text description of the reference item and the source state
     */
    @Override
    public List<String> getMyInnerDescription() {
        // Example output: GEOMDESCRIPTION, "CLASSID:: n", SPECIFIC DATA, the reference's lines,
        // END SPECIFIC DATA, GEOMDESCRIPTION_END, "SOURCESTATE:: ISOLATE". Without a reference,
        // only the state line is written.
        List<String> lines = new ArrayList();
        if (m_itemReference != null) {
            lines.add("GEOMDESCRIPTION");
            lines.add("CLASSID:: " + String.valueOf(m_itemReference.classId()));
            lines.add("SPECIFIC DATA");
            List<String> geomDescription = m_itemReference.getMyInnerDescription();
            if (geomDescription != null) {
                lines.addAll(geomDescription);
            }
            lines.add("END SPECIFIC DATA");
            lines.add("GEOMDESCRIPTION_END");
        }
        lines.add(SOURCE_STATE + ":: " + m_eSourceState.toString());
        return lines;
    }

    // ----------------------
    // --- Graphical methods
    // ----------------------
    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        // A clipping item never asks for a point of the cloud.
        return false;
    }

    // ----------------------
    // --- Geometrical methods
    // ----------------------
    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        // The item has no vertices of its own, which matches nbVertices returning zero.
        return null;
    }

    @Override
    public int nbVertices() {
        return 0;
    }

    @Override
    public String type() {
        return "Clipping Item";
    }

    public RvClippingManager.ClippingState getStateSource() {
        return m_eSourceState;
    }

    /**
     * return the display of a semi-transparent copy of the reference CL
     */
    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        if (canvas == null || m_itemReference == null) {
            return null;
        }

        // Combines the inverse of this item's shape-to-data matrix with the reference's
        // shape-to-data matrix. This places the reference's shape in this item's shape frame.
        Matrices.Mat4f matFromRefShapeToData = m_itemReference.getCopyMatrixFromShapeToData();
        Matrices.Mat4f matFromDataToShape = RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());
        Matrices.Mat4f res = RvMatrixTransformation.prod(new Matrices.Mat4f[]{matFromDataToShape, matFromRefShapeToData});
        BranchGroup satelliteBG = new BranchGroup();

        TransformGroup tg = RvScenegraphHelper.createTG(res, false);
        // Tags the transform group with this clipping item instead of the reference.
        tg.setUserData(this);
        satelliteBG.addChild(tg);

        // The branch group is returned even when the reference is hidden. It then holds an empty
        // transform group.
        if (isDisplayedRefItem()) {
            Shape3D shp = getShapeReferenceItem(m_itemReference, canvas);
            if (shp != null) {
                tg.addChild(shp);
            }
        }

        return satelliteBG;
    }


    protected boolean isDisplayedRefItem() {
        return m_displayReference;
    }

    @Override
    public int nbPoints3DHR() {
        // Each count below is zero without a reference and otherwise comes from the reference.
        return m_itemReference == null ? 0 : m_itemReference.nbPoints3DHR();
    }

    @Override
    public int nbTriangles3DHR() {
        return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DHR();
    }

    @Override
    public int nbPoints3DInShape() {
        return m_itemReference == null ? 0 : m_itemReference.nbPoints3DInShape();
    }

    @Override
    public int nbTriangles3DInShape() {
        return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DInShape();
    }

    // ------------------
    // --- Binary methods
    // ------------------
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
        // Layout: an identity matrix, the transparency float, a presence flag, then the
        // reference's own binary. readBinarySpecificData reads in the same order. Exceptions are
        // logged and not rethrown.
        try {
            DataOutputStream dataOut = params.getDataOut();
            // Identity is written because the real transform belongs to the reference.
            RvMatrixTransformation.writeBinary(RvMatrixTransformation.getIdentity4f(), dataOut, params.getVersionId(),
                    params.getFormat());
            dataOut.writeFloat(overridenTransparency());
            dataOut.writeBoolean(m_itemReference != null);
            if (m_itemReference != null) {
                m_itemReference.writeBinary(params);
            }
        } catch (Exception e) {
            Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
        }
    }

    /**
     * Final because constructors, the text parser and the binary reader all use it. It also sets
     * the reference to 0.2 transparency without firing an event.
     */
    protected final void setReference(@Nullable RvDEItem itemRef) {
        m_itemReference = itemRef;
        if (m_itemReference != null) {
            m_itemReference.setTransparency(0.2f, false);
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        Matrices.Mat4f mtx;
        try {
            // The matrix is read to move the stream past the one the writer emits. The transform
            // comes from the reference.
            mtx = RvMatrixTransformation.readBinary(dis, false);
            setOverriddenTransparency(dis.readFloat(), false);
            // Cleared before the flag is read, so a false flag leaves no stale reference.
            m_itemReference = null;
            if (dis.readBoolean()) {
                setReference(RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null));
                // The reference takes this item's base color.
                m_itemReference.setOverrideColor(getBasisColor(), false, false);
            }

            // Same finishing order as the text path: compute fields, then register through
            // setFullyCreated.
            calculateInnerFields();
            setFullyCreated(true);

            return true;
        } catch (Exception e) {
            Rvlog.logger.error("Error occured while reading binary of ItemContainer : " + e.toString());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
        double searchHalfThickness, boolean withTransparency, boolean colored) {
        // No mesh is produced, which matches canProvideMesh returning false.
        return null;
    }

    @Override
    public boolean canProvideMesh() {
        return false;
    }

    /**
     * Creates a clipping object from the given DE item.<br>
     * Checks if the items is valid and it has a relatedDE then retrieves the
     * active group or a default group from the relatedDE.<br>
     * The clipping is built on a copy of the item, the source item is hidden
     * and the new clipping is selected.<br>
     *
     * @param itemSource - item to be used as data in process
     * @param clz - type of clipping to be used
     * @return <b>clipping object</b> or <b>null</b> if something fails.
     */
    @Nullable
    public static <C extends RvClippingItem> C createFromAndAddToDE(@Nullable RvDEItem itemSource, final @Nullable Class<C> clz) {
        // If the active group is locked or missing, the default group is used. The clone gets an
        // id from the DE before the clipping is built around it.
        if (itemSource == null || clz == null || itemSource.getRelatedDE() == null) {
            return null;
        }
        RvDEItemGroup grp = itemSource.getRelatedDE().getActiveGroup(true);
        if (grp == null || grp.isLocked()) {
            grp = itemSource.getRelatedDE().getDefaultGroup();
        }

        if (grp == null) {
            return null;
        }

        // The clipping wraps this copy, so the source keeps its own transparency and visibility
        // until it is hidden below.
        RvDEItem itemRefClone = RvDE.copyItem(itemSource, itemSource.name() + " Reference2");

        itemSource.getRelatedDE().setIdToItem(itemRefClone, true);

        String name = itemSource.getName() + " Clipping";

        C itemClipping = createFromAndAddToDE(itemRefClone, clz, name, grp);

        // The source is hidden in all views with events fired, and the new clipping becomes the
        // selection.
        itemSource.setDrawnAll(false, true);
        RvSelectionManager.getCurrent().selectElement(itemClipping);

        return itemClipping;
    }

    public static <C extends RvClippingItem> C createFromAndAddToDE(RvDEItem itemSource, final Class<C> clz, String name, RvDEItemGroup grp) {
        // Introduces the clipping into the group, drawn only in the 3D view and informing the
        // world. It then fires ITEM_ADDED on the group's structure. A null from createFrom returns
        // at once.
        C itemClipping = createFrom(itemSource, clz);
        if (itemClipping == null) {
            return itemClipping;
        }

        itemClipping.name(name, false);
        boolean bDraw3D = true;
        boolean bDrawPOV = false;
        boolean bDrawMap = false;
        boolean bInformWorld = true;
        itemClipping.introduceToDE(grp, null, bDraw3D, bDrawPOV, bDrawMap, bInformWorld);
        itemClipping.doneCreating_DUM();
        itemClipping.makeShapeObsolete();

        Rvlog.logger.debug("Reference item BB \t= " + itemSource.getBoundingBox());
        Rvlog.logger.debug("New item BB \t\t= " + itemClipping.getBoundingBox());

        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, itemClipping);

        return itemClipping;
    }

    @Nullable
    public static <C extends RvClippingItem> C createFrom(RvDEItem itemSource, final Class<C> clz) {
        try {
            // Needs a public (RvAppState, RvDEItem) constructor on clz. Any reflection or
            // constructor failure is logged and returns null.
            Constructor<C> cons = clz.getConstructor(RvAppState.class, RvDEItem.class);
            final C newItem = cons.newInstance(RvAppState.getCurrent(), itemSource);
            newItem.doneCreating_DUM();
            newItem.makeShapeObsolete();

            return newItem;
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
    }

    @Override
    public void setDrawnOnView(@NotNull RvDEElement.ElementProperty eProp, boolean val, boolean bFireEvent) {
        // The superclass runs first so that the isDrawnOn checks below already see the new value.
        // DRAWN is mirrored on the point-of-view view.
        super.setDrawnOnView(eProp, val, bFireEvent);

        if (m_itemReference == null) {
            return;
        }

        switch (eProp) {
            case DRAWN:
                m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), bFireEvent);
                break;
            case DRAWN_IN_3D:
                m_itemReference.setDrawnOn3DView(isDisplayedRefItem() && isDrawnOn3DView(), bFireEvent);
                break;
            case DRAWN_IN_MAP:
                m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), bFireEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void clear(boolean bUpdateModelOctree) {
        // The item is unregistered from the manager before the superclass clears it.
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        if (manClipping != null) {
            manClipping.remove(this);
        }

        super.clear(bUpdateModelOctree);
    }

    /**
     * Creates a clipping item from source item.<br>
     * Optionally clones the source item and sets the clipping state.<br>
     *
     * @param item - item to be used for clipping process
     * @param bCloneSource - flag that marks the item to be cloned
     * @param eState - state of clipping
     * @return new clipping item
     */
    public static RvClippingItem createClipping(@NotNull RvDEItem item, boolean bCloneSource, RvClippingManager.ClippingState eState) {

        // With bCloneSource false, the clipping shares the caller's item, and setReference sets
        // that item's transparency to 0.2. The result is always a plain RvClippingItem. It is not
        // added to a DE or group, and it is not registered with the manager because
        // setFullyCreated is not called.
        RvDEItem itemSource = bCloneSource ? RvDE.copyItem(item, item.name() + " Reference2") : item;

        String name = item.getName() + " Clipping";
        final RvClippingItem itemClip = new RvClippingItem(null, itemSource);
        itemClip.setStateSource(eState);
        itemClip.name(name, false);
        itemClip.doneCreating_DUM();
        return itemClip;
    }

    public void setStateSource(RvClippingManager.ClippingState eState) {
        m_eSourceState = eState;
        // Notifies listeners that this item's specific data changed.
        fireEventSpecificDataModified(false);
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // All three clipping properties are editable unless the item is locked.
        ClippingProperty propClip = prop.as(ClippingProperty.class);
        if (propClip != null) {
            switch (propClip) {
                default:
                    return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
            }
        }
        return super.isPropertyEditable(prop, context);
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
        ClippingProperty propClip = prop.as(ClippingProperty.class);
        if (propClip == null) {
            return super.setValueDirect(prop, newValue, bFireEvents);
        }
        // The old value is captured before the change so that compileAndInformWorld can report it.
        Object oldValue = getValue(prop);
        boolean bChanged = false;
        switch (propClip) {
            case ISOLATE:
            case EXCLUDE:
            case IGNORE:
                // Any of the three properties counts as a change and triggers recompiling and
                // informing the world.
                bChanged = true;
                break;
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                break;
        }
        if (bChanged) {
            compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
        }
        return bChanged;
    }

    @Override
    public Object getValue(IProperty prop) {
        ClippingProperty propClip = prop.as(ClippingProperty.class);
        if (propClip == null) {
            return super.getValue(prop);
        }
        // For the states ISOLATE, EXCLUDE and NONE, exactly one of the three properties reads
        // true. For example, ISOLATE gives ISOLATE true while EXCLUDE and IGNORE read false.
        switch (propClip) {
            case ISOLATE:
                if (getStateSource() == RvClippingManager.ClippingState.ISOLATE) {
                    return true;
                } else {
                    return false;
                }
            case EXCLUDE:
                if (getStateSource() == RvClippingManager.ClippingState.EXCLUDE) {
                    return true;
                } else {
                    return false;
                }
            case IGNORE:
                if (getStateSource() == RvClippingManager.ClippingState.NONE) {
                    return true;
                } else {
                    return false;
                }
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    // ---------------------
    // --- CAPABILITIES
    // ---------------------
    @Override
    public boolean isCapableOCL() {
        return false;
    }

    @Override
    public boolean canClip() {
        return true;
    }

    @Override
    public boolean canConstruct() {
        // Follows the editor mode of the current app state, and is false when there is no current
        // state.
        return RvAppState.ifCurrent(appState -> appState.getEditorMode(), false);
    }

    @Override
    public boolean canDemolish() {
        return false;
    }

    @Override
    public int getItemSizeInnerOCL() {
        // Three values, matching the three floats written by serializeInnerOCL.
        return 3;
    }

    @Override
    public boolean serializeInnerOCL(final ByteBuffer buffer) {
        // Writes half extents in X, Z, Y order. Example: lengths 4, 2, 6 give 2.0, 3.0, 1.0.
        // m_innerBB must already be computed.
        buffer.putFloat((float) m_innerBB.lengthX() / 2.0f).
                putFloat((float) m_innerBB.lengthZ() / 2.0f).
                putFloat((float) m_innerBB.lengthY() / 2.0f);
        return true;
    }

    @Override
    public boolean needOptimisationOCL() {
        return true;
    }

    @Override
    public boolean contains_raw(double x, double y, double z) {
        // Without a reference, no point is inside.
        if (m_itemReference == null) {
            return false;
        }

        return m_itemReference.contains_raw(x, y, z);
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        if (m_itemReference == null) {
            // Without a reference, every point counts as infinitely far away.
            return Double.POSITIVE_INFINITY;
        }

        return m_itemReference.distanceToSigned_raw(x, y, z);
    }

    @Override
    public boolean intersects_raw(RvBoundingBox BB) {
        // An invalid box never intersects, and the reference is not consulted.
        if (m_itemReference == null || !RvBoundingBox.isValid(BB)) {
            return false;
        }

        return m_itemReference.intersects_raw(BB);
    }

    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir) {
        if (m_itemReference == null) {
            // Null means the ray hit nothing.
            return null;
        }

        return m_itemReference.getRayCastedSurfaceElement_raw(eye, dir);
    }

    @Override
    public void setInsertVertexMode(boolean val) {

    }

    @Override
    public void resumeGhostMode() {

    }
}
