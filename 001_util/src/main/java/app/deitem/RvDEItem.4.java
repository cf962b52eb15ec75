package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;

import decision.IRvFilterable;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import octree.IRvOctreeComponent;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvDebug;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {


    private boolean m_isDirty_itemGroup = false;
    private boolean m_bIsFullyCreated = false;
    protected boolean m_bInsertVertexModeIsOn = false;
    protected RvBoundingBox m_innerBB = null;
    @Nullable
    protected Color m_overrideColor = null;
    protected RvOverlayCommentHandler m_commentHandler = null;


    private long m_id;
    protected String m_srcLocatorName;
    private int m_creatorId = 0;
    @NotNull
    private String m_creatorName = "";
    @NotNull
    protected String m_name = "";
    protected String m_attachedFileName; // Attached file

    public void fireEventItemDeleted() {
        fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false);
    }

    protected String m_comments = "";

    @NotNull
    private HyperPath m_hyperPath = new HyperPath();
    private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;
    private int m_selectedVertexIndex = -1;
    private long m_itemGroupId = 0L;
    private RvDEItemGroup m_itemGroup = null;
    @Deprecated
    protected String m_siteStructureNodePath = "";

    public RvAppState.ItemShowMode showMode() {
        return m_showMode;
    }

    /**
     * A UHD locator forces hover-only behaviour whatever the item's own flags. A missing panel,
     * canvas, point of view or locator falls back to the item's global behaviour.
     */
    public String getBehaviorType(RvPanel panel) {
        RvPov povByOrientation = panel != null && panel.canvas() != null ? panel.canvas().getPointOfView() : null;
        RvLocator usedLocator = (panel != null && panel.canvas() != null) ? (povByOrientation != null ? povByOrientation.usedLocator() : null) : null;

        if (usedLocator != null && usedLocator.isUHD()) {

            return "BEHAVIOR_HOVERED_ONLY";
        } else {
            return getGlobalBehaviorType();
        }
    }

    /**
     * The branch order matters: a transparent item that is not mouse reactive yields
     * NOT_HOVERABLE. The empty string means default, and passing it back to
     * setGlobalBehaviorType_DUM selects the default case.
     */
    public String getGlobalBehaviorType() {

        if (isDisplayTransp() && isMouseReact()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else if (!isMouseReact()) {
            return "BEHAVIOR_NOT_HOVERABLE";
        } else {
            return "";
        }
    }

    // HOVERED_ONLY is accepted as an alias of BEHAVIOR_HOVERED_ONLY;
    // unknown values fall back to a hoverable, non transparent item.
    public void setGlobalBehaviorType_DUM(String behaviorType) {
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null value. The FORCE_DISPLAY cases leave the mouse-react flag as it was.
        switch (behaviorType) {

            case "HOVERED_ONLY":
            case "BEHAVIOR_HOVERED_ONLY":
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(true);
                break;
            case "BEHAVIOR_NOT_HOVERABLE":
                setMouseReact_DUM(false);
                setDisplayTransp_DUM(false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_ALL":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                setDrawnOnTopView(true, false);
                break;
            default:
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(false);
                break;
        }
    }

    /**
     * Identity is used when the item has no inner cartesian system.
     */
    public Matrices.Mat4f getCartesianForExportRVM() {
        RvCartesianSystem cartesian = getUnitScaledInnerCartesianSystem();
        return cartesian != null ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
    }

    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        return m_innerBB;
    }

    // Generic attribute handling

    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    @Reflect
    public String getAttributeString(String methodNameWithPossibleStringArgument) {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        // A null attribute yields an empty string, never null.
        if (attrib == null) return "";
        String attribStr = attrib.toString();
        return attribStr;
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        getMetadataSet().addMetadata(key, val);

        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    /**
     * The set is copied through serialize and addFromString. An empty serialization adds nothing
     * and fires no event.
     */
    public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
        if (metadataSet == null) return;
        String str = metadataSet.serialize();
        if (RvUtil.isNullOrEmpty(str)) return;
        getMetadataSet().addFromString(str);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        getMetadataSet().removeMetadata(key);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    public RvOverlayCommentHandler overlayCommentHandler() {
        return m_commentHandler;
    }

    public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {

        // The handler is dropped first, so a null or empty description leaves the item without a
        // handler. Otherwise each call builds a new handler rather than updating the old one.
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) return;

        if (m_commentHandler == null) m_commentHandler = new RvOverlayCommentHandler(this);
        m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
    }
    public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {

        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) return;

        if (m_commentHandler == null) m_commentHandler = new RvOverlayCommentHandler(this);
        m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
    }


    @Deprecated
    public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
        m_siteStructureNodePath = path;
        // The event fires only when both flags are true.
        if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
            fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
        }
    }

    public String getPath(boolean bNameToo) {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode node = group == null ? null : group.getGroupStructureNode();
        // A missing group or structure node yields the literal "NULL", for example "NULL/Pipe"
        // when the name is appended.
        String sPath = node == null ? "NULL" : node.path();
        return bNameToo ? sPath + "/" + name() : sPath;
    }

    @Deprecated
    public String siteStructureNodePath() {
        return m_siteStructureNodePath;
    }

    public String attachedFileName() {
        return m_attachedFileName != null ? m_attachedFileName : "";
    }

    /**
     * The id becomes the name only when no name is set and the id is valid. For example, id 42
     * gives "42". With id 0 and no name, this returns null or an empty string.
     */
    public String setAttachedFileNameWithCurrentIdIfNotSet() {
        if (RvUtil.isNullOrEmpty(m_attachedFileName) && isValidId()) { // if a name is set before save, it is kept
            m_attachedFileName = "" + m_id;
        }
        return m_attachedFileName;
    }

    /**
     * Returns null when no name is set. defaultAttachedFilePath instead always derives a path from
     * the id, for example <DE directory>/42.
     */
    public Path attachedFilePath() {
        if (RvUtil.isNullOrEmpty(m_attachedFileName)) return null;
        return Paths.get(getRelatedProject().getDEDirectory(), m_attachedFileName);
    }

    public void setAttachedFileName(String str, boolean bFireEvent) {
        m_attachedFileName = str;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED, false);
    }

    public Path defaultAttachedFilePath() {
        return Paths.get(getRelatedProject().getDEDirectory(), "" + id());
    }

    public void setIdForced_DUM(long val) {
        m_id = val;
    }

    @Override
    public long id() {
        return m_id;
    }

    /**
     * Id 0 marks an item that has no id assigned yet.
     */
    public boolean isValidId() {
        if (m_id == 0) return false;
        return true;
    }

    private RvPopupContent m_popupContentOverride = null;

    /**
     * An override is returned as it is. Otherwise fresh content is built on every call.
     */
    public RvPopupContent popupContent() {
        if (m_popupContentOverride != null) return m_popupContentOverride;
        RvPopupContent popupContent = new RvPopupContent();
        addPopupContent(popupContent);
        return popupContent;
    }

    public void setPopupContent(RvPopupContent content) {
        m_popupContentOverride = content;
    }

    public int creatorId() {
        return m_creatorId;
    }

    public void setCreatorId(int id, boolean bFireEvent) {
        m_creatorId = id;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.CREATOR_ID_MODIFIED, false);
    }

    @Override
    public String getCreatorName() {
        return m_creatorName;
    }

    @Override
    public boolean setCreatorName(String name) {
        m_creatorName = name;
        return true;
    }

    public void setItemGroupId_DUM(long val) {
        m_itemGroupId = val;
        m_isDirty_itemGroup = true;
    }


    /**
     * Returns the cached group unless the id was changed through setItemGroupId_DUM. If the
     * project or its group structure is missing, it returns null and keeps the dirty flag, so a
     * later call retries the lookup. A failed lookup caches null, and because the cache is then
     * null, every later call looks up again.
     */
    public RvDEItemGroup getGroup() {
        if (!m_isDirty_itemGroup && m_itemGroup != null) return m_itemGroup;
        if (m_project == null || m_project.getGroupStructure() == null) return null;
        m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
        m_isDirty_itemGroup = false;
        return m_itemGroup;
    }

    @Override
    public boolean setParent(RvDENode node) {
        if (node instanceof RvDEItemGroup) return setGroup_DUM((RvDEItemGroup) node);
        return false;
    }

    /**
     * A null group stores id -1, not 0, so "no group" set here differs from the default id 0. The
     * dirty flag is cleared because the group object is already known.
     */
    public boolean setGroup_DUM(RvDEItemGroup group) {
        m_itemGroup = group;
        m_itemGroupId = (m_itemGroup != null ? m_itemGroup.id() : -1);
        m_isDirty_itemGroup = false;

        updateModelOctreeLink();
        return true;
    }

    public String getGroupName() {
        RvDEItemGroup g = getGroup();
        return g != null ? g.name() : "";
    }

    public long getItemGroupId() {
        // Falls back to the stored id when the group cannot be resolved, which may be 0 or -1.
        RvDEItemGroup g = getGroup();
        return g != null ? g.id() : m_itemGroupId;
    }

    public long getItemGroupId_DUM() {
        return m_itemGroupId;
    }

    @Override
    public String getComments() {
        return m_comments;
    }

    @Reflect
    public String userName() {
        return getName();
    }

    public boolean name(String s, boolean bFireEvent) {
        m_name = s;
        // NAME_MODIFIED fires before the overlay shape recalculation.
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        return true;
    }

    @Override
    public boolean setName(String newValue, boolean bInformWorld) {
        return name(newValue, bInformWorld);
    }

    @Reflect
    public String comments() {
        return getComments();
    }


    @Override
    @Reflect
    @NotNull
    public String name() {
        return m_name;
    }

    public int selectedVertexIndex_default() {
        return m_selectedVertexIndex;
    }

    @Override
    public int selectedVertexIndex() {
        return selectedVertexIndex_default();
    }


    /**
     * The own date and the event do not depend on the group, but the return value is the group's
     * result. So this returns false whenever the item has no group, even after its date was
     * changed.
     */
    @Override
    public boolean setDateModified(Date aDate, boolean bFireEvent) {
        if(!setDateLastModified_DUM(aDate)) return false;
        RvDEItemGroup group = getGroup();
        boolean bResult = false;
        if (group != null) bResult = group.setDateModified(m_dateLastModified, bFireEvent);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.DATE_LAST_MODIFIED, false);
        return bResult;
    }

    @Override
    public boolean insertVertexMode() {
        return m_bInsertVertexModeIsOn;
    }

    public String sourceLocatorName() {
        return m_srcLocatorName != null ? m_srcLocatorName : "";
    }


    @Reflect
    @Deprecated
    public String hyperlink() {
        return m_hyperPath.toString();
    }

    @Override
    public HyperPath getHyperlink() {
        return m_hyperPath;
    }

    @Override
    public boolean isFullyCreated() {
        return m_bIsFullyCreated;
    }

    @Override
    public void setFullyCreated(boolean val) {
        m_bIsFullyCreated = val;
    }

    public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
        // Nothing to do by default
    }

    /**
     * The item is force-deleted from the current app state. This returns true even when there is
     * no app state and nothing was deleted.
     */
    public boolean abortFullCreation() {
        RvAppState appState = appState();
        if(appState != null) appState.deleteItemForced(this);
        return true;
    }

    public void setSourceLocatorName(String str, boolean bFireEvent) {
        m_srcLocatorName = str;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.SRC_LOCATOR_NAME_MODIFIED, false);
    }

    public void setShowMode_DUM(RvAppState.ItemShowMode mode) {
        m_showMode = mode;
    }

    public RvAppState appState() {
        return RvAppState.getCurrent();
    }

    public void setTransparency(float val, boolean bFireEvent) {
        // An exact float comparison: an unchanged value skips making the shape obsolete and firing
        // the event. The shape is marked obsolete before the new value is stored.
        if (overridenTransparency() == val) return;
        makeShapeObsolete();
        setOverriddenTransparency(val, bFireEvent);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
    }

    @Override
    public Color getBasisColor() {
        // Priority order: the override color, then the group color, then the default color.
        if (m_overrideColor != null) return m_overrideColor;
        RvDEItemGroup group = getGroup();
        if (group != null && group.color() != null) return group.color();
        return RvColorSettings.DEFAULTCOLOR;
    }

    public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
        RvAppState appState = appState();
        if (appState == null) return null;
        switch (status) {
            case SELECTED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED);
            case SELECTED_VERTEX:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED_VERTEX);
            case HOVERED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.HOVERED);
            // Any status other than the three listed is drawn with the UNSELECTED parameters. The
            // result is null when there is no current app state.
            default:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.UNSELECTED);
        }
    }

    @Override
    public boolean setComments(String str, boolean bFireEvent) {
        return setComments(str, bFireEvent, bFireEvent);
    }

    public boolean setComments(String str, boolean bRecalculateShape, boolean bFireEvent) {
        m_comments = str;
        if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
        return true;
    }

    public void setComments(String str) {
        setComments(str, true, true);
    }

    public void setCommentsAndRecalculateShapeAndFireEvent(String str) {
        setComments(str, true, true);
    }

    @Override
    public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
        m_hyperPath = lnk;
        if (bInformWorld) fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
    }

    public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
        setSelectedElements(pickElem);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    @Override
    public boolean setSelectedVertexIndex(int s) {
        // Returns false when the index is unchanged, so callers can skip redraws. -1 means no
        // vertex is selected.
        if (m_selectedVertexIndex == s) return false;
        m_selectedVertexIndex = s;
        return true;
    }

    public RvCartesianSystem createCSFromVertex() {
        new RvCartesianSystem(getTransformationMatrix());
        // A selected index of -1 gives no origin, so the result equals createInnerCS.
        int i = selectedVertexIndex();
        return createCSFromVertex(i == -1 ? null : getCopyVertex(i, true));
    }

    @Override
    public RvDENode getParent() {
        return getGroup();
    }

    // Cartesian system of the item, with its origin moved to the given point of the inner system if one is given
    public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {
        RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
        Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
        Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
        // The translation is composed after the item transform, so the point is expressed in the
        // item's inner coordinates.
        if (originInInnerSyst != null) mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
        mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxCart, mtx});
        cartSys.setMatInnerToParentCS(mtx);
        return cartSys;
    }

    public RvCartesianSystem createInnerCS() {
        return createCSFromVertex(null);
    }

    // Only vertices and edges can be removed, faces are not supported
    public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {
        boolean bSomethingWasDone = false;
        RvPickElem pickElem = getSelectedBestElement();
        if (pickElem != null && pickElem.containerType == RvPickElem.ContainerType.SCENE && pickElem.index != -1) {
            switch (pickElem.type) {
                case VERTEX:
                    // Removing a vertex also clears the selected vertex index, which removing an
                    // edge leaves unchanged.
                    m_selectedVertexIndex = -1;
                    getSelectedElements().reset();
                    setDateModified(new Date(), false);
                    removeVertex(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case EDGE:
                    getSelectedElements().reset();
                    setDateModified(new Date(), false);
                    removeEdge(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case FACE:
                    Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
                    break;
                default:
                    break;
            }
        }
        if (bSomethingWasDone) {
            if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
            fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED, false);
        }
    }

    /**
     * This value is public, static and mutable, so it is shared by every item. It is measured in
     * the units of getCenter and the camera coordinates.
     */
    public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f;

    @Override
    public boolean checkIfShouldBeDisplayed(RvPanel panel) {
        if (this.getGroup() != null && "TEST CLASH".equals(this.getGroup().name())) RvDebug.doNothing();
        // Null panels, and items that are invalid, moving live or in the recycle bin, are never
        // displayed.
        if (panel == null || !isValid() || isMovingLive() || isInRecycleBin()) return false;
        return checkIfShouldBeDisplayedPrivate(panel);
    }

    protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel) {
        // MANUAL panels skip every other check, including the frame type, the point-like distance
        // and the locator rules.
        if (panel.contentMode() == RvAppState.PanelContentMode.MANUAL) return panel.canvas().isCurrentlyDisplayed(this);
        if (!checkPanelFrameType(panel)) return false;
        // A point-like item is hidden once the camera is closer than POINT_LIKE_DISTANCE_THRESHOLD
        // to its center. For example, a distance of 0.05 hides it and 0.1 shows it.
        if (isPointLike()) {
            Points.Point3d eye = panel.canvas().getCameraCoordinates(getRelatedProject());
            if (RvUtilGeom.distance(getCenter(), eye) < POINT_LIKE_DISTANCE_THRESHOLD) return false;
        }
        if (!RvAppState.ItemShowMode.checkItemCanBeDisplayedIntoPanel(this, panel)) return false;
        RvPov pov = panel.canvas().getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;
        // Without a locator, everything that passed the earlier checks is shown. With a locator,
        // selected items are always shown, other items are shown only in POV frames, and there
        // they must also meet the detailed criteria.
        if (locator == null) return true;
        if(isSelected()) {
            return true;
        }
        if (panel.frameType() != RvAppState.FrameType.POV) { // with a locator, other frames than POV show only selected items
            return false;
        }
        return fulfilsDisplayDetailedCriteria(panel);
    }


}
