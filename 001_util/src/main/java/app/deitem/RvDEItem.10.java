package app.deitem;
import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Set;
import java.util.function.Predicate;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.vecmath.SingularMatrixException;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.pov.IRvMenuProvider;

/**
 * Base class for drawable items. It holds a local-to-data transform with its cached inverse, links
 * to model octree nodes, item-group membership and transient buffer indices.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider,
                                                              IRvOctreeComponent
{
  @NotNull
  private RvElementStatusFlag m_statusFlag=new RvElementStatusFlag();
  protected Set<RvOctreeNode> m_octreeNodes=null;
  protected RvOverlayCommentHandler m_commentHandler=null;
  protected String m_srcLocatorName;
  private long m_itemGroupId=0L;
  private RvDEItemGroup m_itemGroup=null;
  @NotNull
  private Matrices.Mat4f m_transformationMatrix=RvMatrixTransformation.createIdentityMatrix_4f();
  private float m_transformationScale=1.0F;
  @NotNull
  private Matrices.Mat4f m_calculatedTransformationMatrixInverse=RvMatrixTransformation.createIdentityMatrix_4f();
  protected boolean deportDescriptionInAttachedFile=false;

  @Override
  public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
  {
    // By default an item reports no hovered vertex.
    return -1;
  }

  @Override
  public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye,
                                          Vectors.Vector3d direction, double distanceThresholdPix)
  {
    int hoveredInd=-1;
    if(m_commentHandler!=null)
      hoveredInd=m_commentHandler.getHoveredOverlayVertexIndex(mouseX, mouseY, pov, canvas, eye, direction, distanceThresholdPix);
    // A comment-handler hit takes precedence over pivots. Pivot i comes back as 1000+i, so pivot 3
    // is reported as 1003.
    if(hoveredInd!=-1)
      return hoveredInd;
    // pivot indices are reported with an offset of 1000
    hoveredInd=getHoveredOverlayPivotIndex(mouseX, mouseY, canvas, distanceThresholdPix);
    if(hoveredInd!=-1)
      return 1000+hoveredInd;
    return -1;
  }

  /**
   * Returns the index of the nearest pivot on screen, or -1 if none is within the threshold.
   */
  private int getHoveredOverlayPivotIndex(int mouseX, int mouseY, RvCanvas3D canvas, double distanceThresholdPix)
  {
    if(!hasPivots())
      return -1;
    Points.Point2i Ppix=new Points.Point2i(mouseX, mouseY);
    double dmin2pix=Double.POSITIVE_INFINITY;
    int imin=-1;
    getTransformationMatrixByRef();
    Points.Point3f PinDataSys=new Points.Point3f();
    Points.Point3d PinCommonSys=new Points.Point3d();
    for(int i=0; i<nbPivots(); i++)
    {
      RvPivot pivot=getPivot(i);
      PinDataSys.set(pivot.getPositionInDataSystem(this));
      PinCommonSys=IRvProject.data2Common(PinDataSys, getRelatedProject());
      double d2pix=RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, distanceThresholdPix);
      if(d2pix<dmin2pix)
      {
        dmin2pix=d2pix;
        imin=i;
      }
    }
    // pointIsHovered's result is treated as a squared pixel distance here, so the threshold is
    // squared to match. For example, a 5 pixel threshold accepts values below 25.
    if(imin!=-1 && dmin2pix<distanceThresholdPix*distanceThresholdPix)
      return imin;
    else
      return -1;
  }

  // passe les sommets en coordonnée ecran et renvoie le plus proche du mouse (mouseX, mouseY)
  public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas)
  {
    double distMin = Double.POSITIVE_INFINITY;
    double dist;
    int indMin=-1;
    // Vertices that are null or throw are skipped, and the error is logged. With no usable vertex
    // the result is -1. No distance threshold applies, so any vertex may be returned however far
    // away.
    for(int i=0; i<nbVertices(); i++)
    {
      try
      {
        Points.Point3f vertex = getCopyVertex(i, false);
        if(vertex==null)
          continue;
        dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
        if(dist<distMin)
        {
          distMin = dist;
          indMin = i;
        }
      }
      catch(Exception e)
      {
        Rvlog.logger.error(e.getMessage());
      }
    }
    return indMin;
  }
  // (mouseX, mouseY) est en coo ecran. Donc passe (dataX, dataY, dataZ) en ecran et renvoie la distance entre les deux
  public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX,
                                 int mouseY, RvCanvas3D canvas)
  {
    Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst,
                                                                               zInDataSyst, getRelatedProject());
    // Euclidean distance in pixels. For example, a projection 3 right and 4 below the mouse gives
    // 5.
    return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX) + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
  }

  public String getBestVisibleLocatorStatus()
  {
    String calculationStatus=getStringMetadata("BEST VISIBLE LOCATOR STATUS");
    if("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus))
      return "ASSIGNED_UNKNOWN";
    else if("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus))
      return "ASSIGNED_CUSTOM";
    // The metadata status takes precedence over stored locators. A non-null array must hold at
    // least two entries, because indices 0 and 1 are read without a length check.
    RvLocator[] locators=getStoredBestVisibleLocators();
    if(locators==null)
      return "ASSIGNED_NONE";
    else if(locators[0]==null && locators[1]==null)
      return "ASSIGNED_UNKNOWN";
    return "ASSIGNED_AUTO";
  }

  @Override
  public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent)
  {
    // local items use the locator they were drawn in
    if((showMode()==RvAppState.ItemShowMode.LOCAL)||(showMode()==RvAppState.ItemShowMode.LOCAL_AND_3D))
    {
      // Returns null when there is no project or site structure, instead of falling back to the
      // general lookup.
      RvSiteStructure siteStructure=(getRelatedProject()!=null? getRelatedProject().getSiteStructure():null);
      if(siteStructure==null)
        return null;
      return siteStructure.getLocator(m_srcLocatorName);
    }
    return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
  }

  @Override
  public void locateOnKeyPlan()
  {
    // Only LOCAL items are excluded; LOCAL_AND_3D items are still located on the key plan.
    if(showMode()==RvAppState.ItemShowMode.LOCAL)
      return;
    super.locateOnKeyPlan();
  }

  public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
  {
    return false;
  }

  public void doneCreating_DUM()
  {
    // Recalcule la shape
    makeShapeObsolete();
    calculateInnerFields();
    setFullyCreated(true);
  }

  public void updateModelOctreeLink()
  {
    IRvProject relatedProject=getRelatedProject();
    // Items that are unreferenced in the model octree keep whatever links they already have.
    if(relatedProject==null || isUnreferencedInModelOctree())
      return;
    // An item group id of 0 means the item belongs to no item group.
    if(m_itemGroupId==0)  //not referenced in any itemGroup
      return;
    RvGroupStructure relatedGroupStructure=relatedProject.getGroupStructure();
    if(relatedGroupStructure==null)
      return;
    RvModel3DOctree modelOctree=relatedGroupStructure.getModel3DOctree();
    updateModelOctreeLink(modelOctree);
  }

  public void updateModelOctreeLink(RvModel3DOctree modelOctree)
  {
    // The new node set is computed before unlinking, so only nodes dropped from the new set lose
    // this item. With a null octree every previous link is removed and m_octreeNodes becomes null.
    Set<RvOctreeNode> octreeNodes=modelOctree != null ? modelOctree.getNodes(this, true, false) : null;
    if(!RvUtil.isNullOrEmpty(m_octreeNodes))
      for(RvOctreeNode node : m_octreeNodes)
        if(octreeNodes==null || !octreeNodes.contains(node)) // exists in previous configuration but not in new one
          node.removeModel(this);
    // we removed all links that are not anymore suitable
    m_octreeNodes=octreeNodes;
    // Every node in the new set gets addModel, including nodes that were already linked before.
    if(!RvUtil.isNullOrEmpty(m_octreeNodes))
      for(RvOctreeNode node : m_octreeNodes)
        node.addModel(this);
  }

  public boolean deportDescriptionInAttachedFile()
  {
    return deportDescriptionInAttachedFile;
  }

  public void setDeportDescriptionInAttachedFile_DUM(boolean val)
  {
    this.deportDescriptionInAttachedFile=val;
  }

  // /////TRANSIENT
  // indices dans le buffer transient du groupe de l'item
  private long m_transientBufferStartIndex=-1;
  private long m_transientBufferSpecificStartIndex=-1;
  private long m_transientBufferEndIndex=-1;

  public void setTransientBufferStartIndex(long ind)
  {
    m_transientBufferStartIndex=ind;
  }

  public long getTransientBufferStartIndex()
  {
    return m_transientBufferStartIndex;
  }

  public void setTransientBufferSpecificStartIndex(long ind)
  {
    m_transientBufferSpecificStartIndex=ind;
  }

  public long getTransientBufferSpecificStartIndex()
  {
    return m_transientBufferSpecificStartIndex;
  }

  public void setTransientBufferEndIndex(long ind)
  {
    m_transientBufferEndIndex=ind;
  }

  public long getTransientBufferEndIndex()
  {
    return m_transientBufferEndIndex;
  }

  public void clearTransientIndices()
  {
    setTransientBufferStartIndex(-1);
    setTransientBufferSpecificStartIndex(-1);
    setTransientBufferEndIndex(-1);
  }

  public RvTransientData getRelatedTransientData()
  {
    return (m_itemGroup==null ? null : m_itemGroup.relatedTransientData());
  }

  /**
   * Returns null when there is no group or the group has no transient data.
   */
  public byte[] getTransientBuffer()
  {
    if(m_itemGroup==null)
      return null;
    if(m_itemGroup.relatedTransientData()==null)
      return null;
    return m_itemGroup.relatedTransientData().buffer;
  }

  public Path getTransientPath()
  {
    return m_itemGroup!=null ? m_itemGroup.getTransientPath() : null;
  }


  /**
   * The transient path for transient items, else the DE file of the item (a file, or a file in a directory named
   * after its id), or null if the item has no external data.
   */
  @Override
  public Path getTextureRootPath()
  {
    if(RvDE.isTransient(this))
      return getTransientPath();
    else if(getRelatedProject()==null)
    {
      // The debug line is logged only when an app state exists.
      if(appState()!=null)
        Rvlog.logger.debug("Item "+getName()+" is attached to no project (not allowed)");
      return null;
    }
    else if(deportDescriptionInAttachedFile()) // means no transient data
    {
      Path textureRootPath=null;
      String dirDE=getRelatedProject().getDEDirectory();
      if(dirDE==null)
        return null;
      // A plain file named after the id wins over a directory of that name. For id 42, dirDE/42 is
      // tried first, then dirDE/42/42 with the EXT_MSZ extension.
      if(RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(id()))))
        textureRootPath=Paths.get(dirDE, String.valueOf(id()));
      else if(RvUtilFile.isExistingDirectory(Paths.get(dirDE, String.valueOf(id()))))
      {
        Path filePath=Paths.get(dirDE, String.valueOf(id()), String.valueOf(id())+RvUtilFormat.EXT_MSZ.getDotExt());
        if(RvUtilFile.isExistingFile(filePath))
          textureRootPath=filePath;
      }
      return textureRootPath;
    }
    else
      return null; // item has no external data
  }

  /*
   * Return the translation ("center") of the transformation matrix
   */
  @Override
  @NotNull
  public Points.Point3f getCenter()
  {
    // The translation column of the 4x4 matrix serves as the item's center.
    return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
  }

  public Tuple3 getCenterRealActive()
  {
    return getCoordinateReal(getCenter(), true).toPoint3d();
  }

  @Nullable
  protected Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut)
  {
    // The active branch uses the selection manager's current coordinate system and dereferences
    // the related project, so both must exist here.
    if(bActiveOut)
    {
      IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
      return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
    }
    return RvTransformations.motorToReal(ptDataMotor.toPoint3d());
  }

  public Vectors.Vector3d getEulerAngles()
  {
    return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
  }

  /**
   * The cached inverse maps data coordinates into the item's inner system. fromInnerToData does
   * the opposite with the forward matrix.
   */
  public void fromDataToInner(Points.Point3f result)
  {
    if(m_calculatedTransformationMatrixInverse==null)
      return;
    m_calculatedTransformationMatrixInverse.transform(result);
  }

  public void fromInnerToData(Points.Point3f result)
  {
    if(getTransformationMatrixByRef()==null)
      return;
    getTransformationMatrixByRef().transform(result);
  }

  @Override
  public Matrices.Mat4f getTransformationMatrixByRef()
  {
    return m_transformationMatrix;
  }

  @Override
  public Matrices.Mat4f getTransformationMatrixInverseByRef()
  {
    return m_calculatedTransformationMatrixInverse;
  }

  @Override
  public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
  {
    // Only the translation changes, but the inverse depends on it, so it must be recomputed.
    RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
    calcInverse();
    return true;
  }

  /**
   * Keeps the cached inverse in step with m_transformationMatrix. On a singular matrix the forward
   * matrix itself loses its rotation before inverting again. On any other failure both matrices
   * fall back to identity, so callers may find the forward matrix changed.
   */
  private void calcInverse()
  {
    m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
    try
    {
      m_calculatedTransformationMatrixInverse.invert();
    }
    catch(SingularMatrixException ex)
    {
      Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
      RvMatrixTransformation.restoreRotation(m_transformationMatrix);
      m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
      m_calculatedTransformationMatrixInverse.invert();
    }
    catch(Exception e)
    {
      Rvlog.logger.error("Invalid matrix on item: {}, id={}, matrix:\n{}", getName(), id(), m_transformationMatrix);
      Rvlog.logger.error(Rvlog.toString(e));
      m_transformationMatrix.setIdentity();
      m_calculatedTransformationMatrixInverse.setIdentity();
    }
  }

  @Override
  public void setTransformationMatrix_DUM(Matrices.Mat4f mtx)
  {
    if(mtx==null)
      m_transformationMatrix.setIdentity();
    else
      m_transformationMatrix.set(mtx);
    // The scale is cached from the new matrix before the inverse is recomputed. A null matrix
    // resets the transform to identity, giving scale 1.
    m_transformationScale=m_transformationMatrix.getScale();
    calcInverse();
  }

  public void addTransform_DUM(Matrices.Mat4d mtx)
  {
    if(mtx==null)
      return;
    // Premultiplies, so the result is mtx times the current matrix. The new transform is applied
    // on top of the existing placement rather than before it.
    Matrices.Mat4d matrixToApply=new Matrices.Mat4d(mtx);
    matrixToApply.mul(this.getTransformMatrix_4d());
    setTransformationMatrix_DUM(matrixToApply);

    calculateInnerFields();
  }

  @Override
  public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties,
                                               boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
  {
    return applyTransform(mtx, referenceProperties, true, isInnerSystem, bFireEvent, bLightOperation);
  }

  @Override
  public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties, boolean bFireEvent, boolean bLightOperation)
  {
    return applyTransform(mtx, referenceProperties, false, false, bFireEvent, bLightOperation);
  }

  private Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties, boolean isRelative, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
  {
    Matrices.Mat4f newLocalToWorldMtx=isRelative ? applyRelativeTransformForAnimation_DUM(mtx, referenceProperties, isInnerSystem)
      : applyAbsoluteTransformForAnimation_DUM(mtx, referenceProperties);
    // The shape is made obsolete even when no event is fired. A light operation still fires
    // MATRIX_MODIFIED, but it leaves the configuration items, manipulators and modification date
    // untouched.
    makeShapeObsolete();
    if(!bFireEvent)
      return newLocalToWorldMtx;
    fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);
    if(!bLightOperation)
    {
      RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
      RvConfigurationManager structureModificationManager=
              (editContextManager!=null ? editContextManager.getStructureModificationManager() : null);
      if(structureModificationManager!=null)
        structureModificationManager.removeAllConfigurationItems();

      RvManipulatorManager.getInstance().clear();
      setDateModified(new Date(), false);
    }
    return newLocalToWorldMtx;
  }

  public RvPrimIndexedMesh getMesh()
  {
    // The default mesh uses the raw-transform, motion and absolute options all set to false and
    // zero parameters.
    return getMesh(false, false, 0, 0, 0, false, false);
  }

  abstract public RvPrimIndexedMesh getMesh(boolean bRawTransform, boolean bApplySoundMotion, double s, int ind, double e, boolean bNoMotionIgnorePick, boolean bAbs);

  abstract public boolean canProvideMesh();

  /**
   * Subclasses may replace the picking offset threshold; here it is returned unchanged.
   */
  public double overridePickingOffsetThreshold(double defaultVal)
  {
    return defaultVal;
  }

  public boolean allowCommentHandlerTargetModify()
  {
    return m_statusFlag.allowCommentHandlerTargetModify();
  }

  public boolean alwaysOverlayDrawComments()
  {
    return m_statusFlag.alwaysOverlayDrawComments();
  }

  public boolean alwaysOverlayDrawName()
  {
    return m_statusFlag.alwaysOverlayDrawName();
  }

  @Override
  public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld)
  {
    return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
  }

  @Override
  public boolean isCommentOverlayShown()
  {
    return m_statusFlag.isCommentOverlayShown();
  }

  @Override
  public void setNameOverlayShown(boolean bShow, boolean bInformWorld)
  {
    setDisplayOverlayName(bShow, bInformWorld, bInformWorld);
  }

  @Override
  public boolean isNameOverlayShown()
  {
    return m_statusFlag.isNameOverlayShown();
  }

  public boolean allowsEditingInTopView()
  {
    return m_statusFlag.allowsEditingInTopView();
  }

  public boolean allowsEditingInPovView()
  {
    return m_statusFlag.allowsEditingInPovView();
  }

  public boolean allowsEditingIn3DView()
  {
    return m_statusFlag.allowsEditingIn3DView();
  }

  @Override
  public boolean itemCanBeEdited(RvLocator locator)
  {
    if(!allowsOperation((byte) 2))
      return false;
    // cases follow the declaration order of RvAppState.ItemShowMode
    switch(showMode().ordinal())
    {
      case 1:
        // can only edit them at their locator of drawing
        if(locator==null)
          return false;
        if(m_srcLocatorName==null || !m_srcLocatorName.equals(locator.name()))
          return false;
        break;
      case 2:
        // can only edit them at a locator other than their locator of drawing
        if(locator==null)
          return false;
        if(m_srcLocatorName==null || m_srcLocatorName.equals(locator.name()))
          return false;
        break;
      default:
        break;
    }
    // Past the show-mode check, an unconstrained item is always editable. A constrained one needs
    // an app state and then accepts a null locator, a calibrated locator or its drawing locator. A
    // null m_srcLocatorName fails the last test.
    if(!isGeometryConstrained())
      return true;
    if(appState()==null)
      return false;
    if(locator==null)
      return true;
    if(locator.isCalibrated())
      return true;
    if(locator.name().equals(m_srcLocatorName))
      return true;
    return false;
  }

  @Override
  public RvDEItemGroup getAssemblyRoot()
  {
    return (m_itemGroup!=null? m_itemGroup.getAssemblyRoot() : null);
  }

  /**
   * Editability without a locator: the operation must be allowed, clash contributors are refused,
   * and items outside any group are editable.
   */
  @Override
  public boolean itemCanBeEdited()
  {
    if(!allowsOperation((byte) 2))
      return false;
    if(m_statusFlag.isClashContributor())
      return false;
    if(m_itemGroup==null)
      return true;  // does not belong to any itemGroup
    boolean bEditable=true;
    // inside an assembly, only a root group with a single item and no children is editable
    if(isOrBelongsToAssembly())
    {
      RvDEItemGroup assemblyRoot=m_itemGroup.getAssemblyRoot();
      if(assemblyRoot!=m_itemGroup || m_itemGroup.hasChildren() || m_itemGroup.nbRelatedItems()>1)
        bEditable=false;
    }

    return bEditable;
  }

  public boolean hasAncestor(@NotNull RvDEItemGroup group)
  {
    // Compared by identity. Since the search starts at the item's own group, that group counts as
    // an ancestor.
    Predicate<RvDEItemGroup> condition=g->{
      if(g==group) return true; else return false;};
    return (getGroup()==null ? false : getGroup().meOrMyAncestorsSatisfyCondition(condition));
  }

  @Override
  public boolean allowsEditingInFrameType(RvAppState.FrameType frameType)
  {
    if(!itemCanBeEdited())
      return false;
    // A null frame type imposes no view restriction, while an unknown ordinal refuses editing.
    if(frameType==null)
      return true;
    // cases follow the declaration order of RvAppState.FrameType
    switch(frameType.ordinal())
    {
      case 0:
        return allowsEditingInPovView();
      case 1:
        return allowsEditingInTopView();
      case 2:
        return allowsEditingIn3DView();
    }
    return false;
  }

  public boolean isGeometryConstrained()
  {
    return m_statusFlag.isGeometryConstrained();

  }

  @Override
  public boolean isPointLike()
  {
    return m_statusFlag.isPointLike();
  }


  public boolean isHovered()
  {
    return RvSelectionManager.isElementHovered(this);
  }

  public boolean isHoveredOrBelongsToHoveredAssembly()
  {
    if(isHovered())
      return true;
    RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
    if(selectionManager==null)
      return false;
    RvDEItemGroup hoveredAssembly=selectionManager.getMyHoveredAssembly();
    if(hoveredAssembly==null)
      return false;
    // Compared by identity with the hovered assembly root. Without a selection manager the answer
    // is false.
    if(getAssemblyRoot()==hoveredAssembly)
      return true;
    return false;
  }

  @Override
  public boolean isSelected()
  {
    return RvSelectionManager.isElementSelected(this);
  }


}
