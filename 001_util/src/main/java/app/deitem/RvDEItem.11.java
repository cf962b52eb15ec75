package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;

import decision.IRvFilterable;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvManipulatorManager;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement
    implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{

  @NotNull private RvElementStatusFlag                m_statusFlag                         = new RvElementStatusFlag();
  private boolean                                     m_isDirty_itemGroup                  = false;
  protected RvOverlayCommentHandler                   m_commentHandler                     = null;
  private final long                                  m_intrinsicId                        = RvDEItem.allCreated.incrementAndGet();
  private long                                        m_itemGroupId                        = 0;
  private RvDEItemGroup                               m_itemGroup                          = null;
  /**
   * The transformation starts as the identity matrix.
   */
  @NotNull private Matrices.Mat4f                     m_transformationMatrix               = RvMatrixTransformation.createIdentityMatrix_4f();

  public boolean belongsToMultipleSelection()
  {
    RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
    if (selectionManager == null) {
      return false;
    }
    final Set<RvDEItemGroup> selectedAssemblies = selectionManager.getSelectedAssemblyGroups();
    // Membership is granted when the item's assembly root is among the selected assembly groups,
    // before the manager's own multi-selection test runs.
    if (!RvUtil.isNullOrEmpty(selectedAssemblies) && selectedAssemblies.contains(this.getAssemblyRoot())) {
      return true;
    }
    return selectionManager.belongsToMultiSelection(this);
  }

  public boolean belongsToSelectedGroup()
  {
    RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
    if (selectionManager == null) {
      return false;
    }
    final RvDEItemGroup selectedGroup = RvSelectionManager.getSelectedGroup();
    if (selectedGroup == null) {
      return false;
    }
    return this.hasAncestor(selectedGroup);
  }

  public boolean belongsToCurrentSelection()
  {
    // Being selected, being under the selected group, or being in a multiple selection each
    // suffices.
    if (!this.isSelected() && !this.belongsToSelectedGroup() && !this.belongsToMultipleSelection()) {
      return false;
    }
    return true;
  }

  public boolean allowsCommentsEditing()
  {
    return m_statusFlag.allowsCommentsEditing();
  }

  public boolean isDrawnByDefault()
  {
    return m_statusFlag.isDrawnByDefault();
  }

  @Override
  public boolean isDrawnOnTopView()
  {
    return m_statusFlag.isDrawnOnTopView();
  }

  @Override
  public boolean isDrawnOnPovView()
  {
    return m_statusFlag.isDrawnOnPovView();
  }

  @Override
  public boolean isDrawnOn3DView()
  {
    return m_statusFlag.isDrawnOn3DView();
  }

  public boolean isShown(RvPanel panel)
  {
    // An item that is not fully created counts as shown in every panel, whatever its per-view
    // flags say.
    if ((!this.isInnerFieldSetAsDrawnInPanel(panel)) && this.isFullyCreated()) {
      return false;
    }

    return true;
  }

  public boolean isInnerFieldSetAsDrawnInPanel(RvPanel panel)
  {
    // A null panel or an unknown frame type counts as not drawn.
    if (panel == null) {
      return false;
    }
    switch (panel.frameType())
    {
    case POV:
      return this.isDrawnOnPovView();
    case TOP_VIEW:
      return this.isDrawnOnTopView();
    case VIEW_3D:
      return this.isDrawnOn3DView();
    default:
      return false;
    }
  }

  @Override
  public void setDrawnAll(boolean val, boolean bFireEvent)
  {
    this.setDrawnOnPovView(val, bFireEvent);
    this.setDrawnOn3DView(val, bFireEvent);
    this.setDrawnOnTopView(val, bFireEvent);
  }

  public boolean isPickingContributor()
  {
    return m_statusFlag.isPickingContributor();
  }

  public boolean isUnreferencedInModelOctree()
  {
    boolean bRes = false;
    try {
      bRes = m_statusFlag.isUnreferencedInModelOctree();
    } catch (Exception e) {

      Rvlog.logger.error("error in isUnreferencedInModelOctree");
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return m_statusFlag.isUnreferencedInModelOctree();
  }

  public boolean setDisplayOverlayComments(boolean val, boolean bRecalculateShape, boolean bFireEvent)
  {
    m_statusFlag.setDisplayOverlayComments(val);
    // The handler is created lazily, at most once, and is kept when the overlay is switched off
    // again.
    if (this.isCommentOverlayShown() && m_commentHandler == null) {
      m_commentHandler = new RvOverlayCommentHandler(this);
    }
    if (bRecalculateShape) {
      this.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
    }
    // This always returns true.
    return true;
  }

  public void setDisplayOverlayName(boolean val, boolean bRecalculateShape, boolean bFireEvent)
  {
    m_statusFlag.setDisplayOverlayName(val);
    if (this.isNameOverlayShown() && m_commentHandler == null) {
      m_commentHandler = new RvOverlayCommentHandler(this);
    }
    if (bRecalculateShape) {
      this.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
    }
  }

  public void setGeometryConstrained(boolean val)
  {
    m_statusFlag.setGeometryConstrained(val);
  }

  protected void setPointLike(boolean val)
  {
    m_statusFlag.setPointLike(val);
  }

  public void setAllowsCommentsEditing(boolean val)
  {
    m_statusFlag.setAllowsCommentsEditing(val);
  }

  public void setAllowsCommentHandlerTargetModify(boolean val)
  {
    m_statusFlag.setAllowsCommentHandlerTargetModify(val);
  }

  public void setAlwaysOverlayDrawComments(boolean val)
  {
    m_statusFlag.setAlwaysOverlayDrawComments(val);
  }

  public void setAlwaysOverlayDrawName(boolean val)
  {
    m_statusFlag.setAlwaysOverlayDrawName(val);
  }

  public void setAllowsEditingInTopView(boolean val)
  {
    m_statusFlag.setAllowsEditingInTopView(val);
  }

  public void setAllowsEditingInPovView(boolean val)
  {
    m_statusFlag.setAllowsEditingInPovView(val);
  }

  public void setAllowsEditingIn3DView(boolean val)
  {
    m_statusFlag.setAllowsEditingIn3DView(val);
  }

  public boolean setMouseReact_DUM(boolean val)
  {
    // The _DUM setters fire no events. They return whether the value actually changed.
    if (this.isMouseReact() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setMouseReact(val);
    return true;
  }

  public void setUnreferencedInModelOctree_DUM()
  {
    m_statusFlag.setUnreferencedInModelOctree(true);
  }

  public void setReferencedInModelOctree_DUM()
  {
    m_statusFlag.setUnreferencedInModelOctree(false);
  }

  public void setPickable_DUM(boolean val)
  {
    m_statusFlag.setPickable(val);
  }

  public boolean isMouseReact()
  {
    return m_statusFlag.isMouseReact();
  }

  public boolean setDisplayTransp_DUM(boolean val)
  {
    if (this.isDisplayTransp() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDisplayTransp(val);
    return true;
  }

  @Nullable
  @Override
  public RvManipulatorManager.RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties)
  {
    final RvManipulatorManager.RvManipulatorParams params = this.getManipulatorInput(null, null, refProperties);
    // This opens a MATRIX_MODIFIED sequence with a BEGIN stage. It does not set the moving-live
    // flag itself.
    final RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true).setStage(RvGroupStructureEvent.EventStage.BEGIN);
    this.fireEvent(e);
    return params;
  }

  @Override
  public void setIsMovingLive(boolean val)
  {
    if (this.isMovingLive() == val) {
      return;
    }
    m_statusFlag.setIsMovingLive(val);
  }

  @Override
  public boolean isMovingLive()
  {
    return m_statusFlag.isMovingLive();
  }

  @Override
  public void abortMoveLive()
  {
    // The flag is cleared before the ABORT event, so listeners already see the item as not moving.
    this.setIsMovingLive(false);

    final RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true).setStage(RvGroupStructureEvent.EventStage.ABORT);
    this.fireEvent(e);
  }

  public boolean isDisplayTransp()
  {
    return m_statusFlag.isDisplayTransp();
  }

  public void setIsClashContributor(boolean val)
  {
    m_statusFlag.setIsClashContributor(val);
  }

  @Override
  public void setDrawnOnView(@NotNull ElementProperty eProp, boolean val, boolean bFireEvent)
  {

    // toggle property value only if different
    switch (eProp)
    {
    case DRAW_ON_POVVIEW:
      if (!this.setDrawnOnPovView_DUM(val)) {
        return;
      }
      break;
    case DRAW_ON_3DVIEW:
      if (!this.setDrawnOn3DView_DUM(val)) {
        return;
      }
      break;
    case DRAW_ON_TOPVIEW:
      if (!this.setDrawnOnTopView_DUM(val)) {
        return;
      }
      break;
    case DRAW_BY_DEFAULT:
    default:
      break;
    }

    super.setDrawnOnView(eProp, val, bFireEvent); // at least one of its drawing properties are modified

    if (!bFireEvent) {
      return;
    }

    // fire the event matching the modified property
    RvDEItemEvent.Type eType;

    switch (eProp)
    {
    case DRAW_ON_POVVIEW:
      eType = RvDEItemEvent.Type.DRAWN_ON_POV_MODIFIED;
      break;
    case DRAW_ON_3DVIEW:
      eType = RvDEItemEvent.Type.DRAWN_ON_3D_MODIFIED;
      break;
    case DRAW_ON_TOPVIEW:
      eType = RvDEItemEvent.Type.DRAWN_ON_TOP_VIEW_MODIFIED;
      break;
    default:
    case DRAW_BY_DEFAULT:
      eType = null;
      break;
    }
    this.fireEvent(eType, false);

    // do we need an update?
    final RvAppState appState = this.appState();
    if (appState == null) {
      return;
    }

    // Only a change to the 3D view flag requests a 3D view update after the current action.
    switch (eProp)
    {
    case DRAW_ON_POVVIEW:
      break;
    case DRAW_ON_3DVIEW:
      appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
      break;
    case DRAW_ON_TOPVIEW:
      break;
    case DRAW_BY_DEFAULT:
    default:
      break;

    }
  }

  public void setDrawnOn3DView(RvConfigurationManager mgr)
  {
    // "VALUE" and "FIRE EVENT" must be Booleans. A missing item fails on unboxing, and any other
    // type fails on the cast.
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOn3DView(val, bFireEvent);
  }

  public void setDrawnByDefault_DUM(boolean val)
  {
    m_statusFlag.setDrawnByDefault(val);
  }

  public boolean setDrawnOnTopView_DUM(boolean val)
  {
    if (this.isDrawnOnTopView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOnTopView(val);
    return true;
  }

  public boolean setDrawnOnPovView_DUM(boolean val)
  {
    if (this.isDrawnOnPovView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOnPovView(val);
    return true;
  }

  public boolean setDrawnOn3DView_DUM(boolean val)
  {
    if (this.isDrawnOn3DView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOn3DView(val);
    return true;
  }

  public void setDrawnOnPOV(RvConfigurationManager mgr)
  {
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOnPovView(val, bFireEvent);
  }

  public void setDrawnOnTopView(RvConfigurationManager mgr)
  {
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOnTopView(val, bFireEvent);
  }

  public void setPickingContributor(boolean val, boolean bFireEvent)
  {
    m_statusFlag.setPickingContributor(val);
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.PICKING_CONTRIBUTOR_MODIFIED, false);
    }
  }

  public void onSelected()
  {
    // An item group id of -1 skips selection handling entirely.
    if (m_itemGroupId == -1) {
      return;
    }
    this.resumeGhostMode();
  }

  public void onUnselected()
  {
    if (m_itemGroupId == -1) {
      return;
    }
    // Unselecting also clears the selected vertex and the sub-element selection.
    this.setSelectedVertexIndex(-1, false);
    m_selectedElements.reset();
    this.resumeGhostMode();
  }

  /**
   * Sets the item group Id when the item is already inserted into a valid model (a project). This operation triggers events -> to be used from the graphical user
   * interface
   *
   * @param id
   * @param bFireEvent
   * true if an event needs to be fired after the operation
   */
  public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent)
  {
    // The old parent is recorded before the equality check, so even a call with an unchanged id
    // overwrites it.
    m_oldParent = this.getGroup();
    final long previousItemGroupId = m_itemGroupId;
    if (id == previousItemGroupId) {
      return;
    }

    m_itemGroupId = id;

    // The dirty flag stays set only while the item is detached from its old group. It is cleared
    // once m_itemGroup is reassigned.
    m_isDirty_itemGroup = true;

    final RvDE thisDE = (m_project != null ? m_project.getDE() : null);

    final RvGroupStructure groupStructure = (m_project != null ? m_project.getGroupStructure() : null);

    // The old group is looked up with the saved previous id, because m_itemGroupId already holds
    // the new one. Without a project there is no group structure, so the id changes while
    // m_itemGroup becomes null.
    final RvDEItemGroup previousAttachmentGroup = (groupStructure != null ? groupStructure.getItemGroupById(previousItemGroupId) : null);

    // remove previous attachment
    if ((previousAttachmentGroup != null) && previousAttachmentGroup.removeItem_DUM(this)) {
      // The old group's date is touched only when the item was really removed from it.
      previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
    }

    final RvDEItemGroup newAttachmentGroup = (groupStructure != null ? groupStructure.getItemGroupById(m_itemGroupId) : null);

    m_itemGroup = newAttachmentGroup;

    m_isDirty_itemGroup = false; // acknowledge attachment
    if (newAttachmentGroup != null) {
      newAttachmentGroup.addItem_DUM(this);
      this.makeShapeObsolete();
    }

    if (thisDE != null) {
      thisDE.recalculateInnerFields();
    }

    // inform rest of application
    if (bFireEvent) {
      final RvAppState appState = this.appState();
      if (appState != null) {
        if (previousAttachmentGroup != null) {
          appState.setShareStatus(previousAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
        }
        if (newAttachmentGroup != null) {
          appState.setShareStatus(newAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
        }
      }

      // The event carries the previous group id so listeners can find the group the item left.
      this.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, previousItemGroupId);
    }
  }

  @Override
  public void acknowledgeStructureModificationDone()
  {
    if (m_itemGroup != null) {
      m_itemGroup.setDirtyBoundingBox(true, false);
      m_itemGroup.setDirtyShare();
    }

    super.acknowledgeStructureModificationDone();
  }

  public int getMeshVersionSizeInnerOCL()
  {
    // A new mesh clone is built on every call. A null clone counts as size 0.
    final RvMeshItem meshVersion = this.cloneAsMesh(true);
    return (meshVersion == null ? 0 : meshVersion.getSizeInnerOCL());
  }

  /** Sending the item as serialized mesh is a result of the optimization policy choice done by the derived classes. */
  @Override
  public int getSizeInnerOCL()
  {
    // This uses the same needOptimisationOCL test as serializeToOCL and getMyStructureOCL, so the
    // reported size matches what is actually written.
    return (this.needOptimisationOCL() ? this.getMeshVersionSizeInnerOCL() : this.getItemSizeInnerOCL());
  }

  public int getItemSizeInnerOCL()
  {
    return 0; // to be overridden in children
  }

  /**
   * Returns the clone of "this" as a mesh item if needed for optimization or "this" item otherwise.
   */
  public RvDEItem getMyStructureOCL()
  {
    if (!this.needOptimisationOCL()) {
      return this;
    }
    return this.cloneAsMesh(true);
  }

  public int serializeToOCL(ByteBuffer buff)
  {
    // An item that needs optimisation is written as its mesh clone, which writes its own header.
    // If no mesh can be provided, nothing is written and 0 is returned.
    if (this.needOptimisationOCL()) {
      if (this.canProvideMesh()) {
        final RvMeshItem meshVersion = this.cloneAsMesh(true);
        if (meshVersion == null) {
          return 0;
        }
        return meshVersion.serializeToOCL(buff);
      }
      return 0;
    }

    final int lenInner32 = this.getSizeInnerOCL();

    // set the param as FLAG
    final int iFlag = (this.canConstruct() ? 0x2 : 0x1);

    // need to add the classId() and length as _int_
    buff.putInt(this.classId()).putInt(iFlag).putInt(lenInner32);

    final int posStart = buff.position();

    this.serializeInnerOCL(buff);

    // serializeInnerOCL must write exactly lenInner32 ints, because the header length counts
    // 32-bit words. A size of 5 means 20 bytes after the header. A mismatch is only logged, and
    // the declared length is still returned.
    if ((buff.position() - posStart) != lenInner32 * 4) {
      Rvlog.logger.error("serializeToOCL inner byte length mismatch " + (buff.position() - posStart) + ", " + (lenInner32 * 4));
    }
    return lenInner32;
  }

  /**
   * Calculation of all most common matrices for transformation of a single DEItem from local to world coordinate, and their inverse.
   * <ul>
   * <li>0 centerAdapterTrasfMatrix</li>
   * <li>1 calculatedLocalToWorldTrasfMatrix</li>
   * <li>2 calculatedLocalToWorldTrasfMatrixInverse</li>
   * </ul>
   *
   * @param standardTransformationMatrix
   * matrix inherited as hierarchical transformation
   */
  protected static Matrices.Mat4f[] calculateItemInnerSystemToWorldMatrices(Matrices.Mat4f standardTransformationMatrix, RvBoundingBox innerBB)
  {

    // An invalid bounding box gives null instead of three matrices, so callers must check the
    // result.
    if (!RvBoundingBox.isValid(innerBB)) {
      return null;
    }

    final Points.Point3d objectLocalCenter = innerBB.center();

    final Matrices.Mat4f centricAdaptor = new Matrices.Mat4f();
    centricAdaptor.setIdentity();
    // This moves the box centre to the origin. A centre of (2, 4, 6) gives a translation of (-2,
    // -4, -6), and the inverse translates by (+2, +4, +6). Coordinates are narrowed to float here.
    centricAdaptor.m03 = -(float) objectLocalCenter.x;
    centricAdaptor.m13 = -(float) objectLocalCenter.y;
    centricAdaptor.m23 = -(float) objectLocalCenter.z;

    final Matrices.Mat4f centricAdaptorInvert = new Matrices.Mat4f(centricAdaptor);
    centricAdaptorInvert.invert();

    Matrices.Mat4f localToWorldTransformationMatrix = null;
    if (standardTransformationMatrix != null) {
      localToWorldTransformationMatrix = new Matrices.Mat4f(standardTransformationMatrix);
      // Local to world is the standard matrix times the inverse adaptor: a centred point is moved
      // back to item-local coordinates first, then transformed. With no standard matrix, only the
      // inverse adaptor is applied.
      localToWorldTransformationMatrix.mul(centricAdaptorInvert);
    } else {
      localToWorldTransformationMatrix = centricAdaptorInvert;
    }

    final Matrices.Mat4f calculatedLocalToWorldTransformationMatrixInverse = new Matrices.Mat4f(localToWorldTransformationMatrix);
    calculatedLocalToWorldTransformationMatrixInverse.invert();

    final Matrices.Mat4f [] resultMatrices = new Matrices.Mat4f[3];
    resultMatrices[0] = centricAdaptor;
    resultMatrices[1] = localToWorldTransformationMatrix;
    resultMatrices[2] = calculatedLocalToWorldTransformationMatrixInverse;
    return resultMatrices;
  }

  @Override
  public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
  {
    final RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
    final RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
    subTree.setMe(obj);
    if (bCalculateSize) {
      subTree.calculateSize();
    }
    return subTree;
  }

  @Override
  public boolean allowsMove()
  {
    if (!this.allowsOperation((byte) 1)) {
      return false;
    }

    final boolean belongsToAnAssembly = (this.getAssemblyRoot() != null);
    // An item inside an assembly can never be moved on its own.
    if (belongsToAnAssembly) {
      return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object other)
  {
    if (other instanceof RvDEItem) {
      final RvDEItem otherItem = (RvDEItem) other;
      // Equality depends only on the intrinsic id and the related project. The id comes from a
      // counter incremented on each construction, so separate instances never share one.
      if (otherItem.m_intrinsicId != m_intrinsicId || !Objects.equals(otherItem.getRelatedProject(), this.getRelatedProject())) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    return Objects.hash(super.hashCode(), m_intrinsicId, this.getRelatedProject());
  }

  protected void setTranslation_DUM(double x, double y, double z)
  {
    m_transformationMatrix.m03 = (float) x;
    m_transformationMatrix.m13 = (float) y;
    m_transformationMatrix.m23 = (float) z;
  }

  protected void setRotation_DUM(Matrices.Mat3d rot)
  {
    m_transformationMatrix.setRotation(rot);
    this.calcInverse();
  }

  protected void setRotation_DUM(Matrices.Mat4d rot)
  {
    final Matrices.Mat3d rot3 = new Matrices.Mat3d();
    // Only the 3×3 rotation-scale part is used; the translation of rot is ignored.
    rot.getRotationScale(rot3);
    this.setRotation_DUM(rot3);
  }

  public boolean introduceToDE(@Nullable RvDEItemGroup grpDest, String siteStructureNodePath)
  {
    // This overload draws the item in all three views and informs the rest of the application.
    return introduceToDE(grpDest, siteStructureNodePath, true, true, true, true);
  }

  public boolean introduceToDE(@NotNull RvDEItemGroup grpDest, String siteStructureNodePath, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap, boolean bInformWorld)
  {
    if (grpDest == null) {
      Rvlog.logger.error("Cannot add " + this + " item to NULL group!");
      return false;
    }
    // Creation is marked done first, so from here on isShown honours the per-view flags.
    this.doneCreating_DUM();

    final RvAppState appState = RvAppState.getCurrent();

    // An existing creation date is kept. The last-modified date is then set equal to it.
    if (RvUtil.isNullOrEmpty(this.dateCreation())) {
      this.setDateCreation(new Date());
    }

    this.setDateLastModified_DUM(this.dateCreation());

    if (appState != null) {
      this.setCreatorName(appState.userName());
    }

    if (siteStructureNodePath != null) {
      this.setSiteStructureNodePath(siteStructureNodePath, true, false);
    }

    // The view flags are set without events. The world is informed afterwards only when
    // bInformWorld is true.
    this.setDrawnOn3DView_DUM(bDraw3D);
    this.setDrawnOnPovView_DUM(bDrawPOV);
    this.setDrawnOnTopView_DUM(bDrawMap);

    // The item is added to the DE before any event is fired, so listeners already find it there.
    grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());

    if (bInformWorld) {

      // inform group structure
      grpDest.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);
      if (appState != null) {
        appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, this);
      }
    }
    return true;
  }

}
