/*
 * Models one reinforcing bar as a theoretical cylinder, with an optional as-built cylinder
 * measured from the project point cloud. processAutoDetection cuts the theoretical cylinder into
 * thin slabs along its axis and gathers the cloud points in each slab. identifySliceCircle
 * rasterises each slab's points into a 2D grid and turns each shape into a circle, using the
 * previous slice as a hint. createAsBuiltVersion links circles from one slice to the next into
 * candidate segments and stores the best one as the as-built cylinder. calculateCriteriaValue then
 * measures as-built against theoretical offsets, and the nested FerraillageCylinder draws either
 * cylinder and sends its menus back to the owning bar.
 */
package gallerix.epr2;

import algo.IRvRegion;
import algo.detection.RvCircleSearchElement;
import algo.detection.RvCircleSearchResult;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import event.RvContextMenuEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvScenegraphHelper;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

/**
 * A bar owns its theoretical cylinder and its as-built cylinder, and both are FerraillageCylinder
 * instances that point back to it. The parent FerraillageAxisBarres supplies the orientation used
 * for slicing and for the offset criteria.
 */
public class FerraillageBarre extends FerraillageElement {

  /**
   * Scanned item the bar was derived from; its basis colour is used when the cylinder geometry is
   * added to the scene.
   */
  private RvDEItem m_referenceItem;//a priori un cable scanné, dont on part pour trouver des barres dedans
  
  /**
   * Null only when the segment-based constructor receives a segment without extremities;
   * getBoundingGeometry, getCartesianSystem and getAttachedItems check for that case.
   */
  private RvGenericCylinderItem m_cylinder;//la géométrie théorique de la barre
  /**
   * Stays null until detection finds a segment or a setDataAsBuilt overload is called;
   * hasAsBuiltData and calculateCriteriaValue depend on that.
   */
  private RvGenericCylinderItem m_cylinderAsBuilt;//la géométrie "redressée" de la barre trouvée automatiquement 
  
  private final RvProject m_project;
  private final FerraillageAxisBarres m_parent;
  
  /**
   * Position of this bar in its parent's grid, assigned from outside through setIndexInGrid.
   */
  private int m_indexInGrid;

  
  
  public  RvDEItem getReferenceItem() { return m_referenceItem; }
  public  void setReferenceItem(RvDEItem referenceItem) { m_referenceItem = referenceItem; }

  
  public  RvGenericCylinderItem getTheoricData() { return m_cylinder; }
  public  RvGenericCylinderItem getAsBuiltData() { return m_cylinderAsBuilt; }

  
  public  FerraillageAxisBarres getParent() { return m_parent; }
  public  void setIndexInGrid(int val) { m_indexInGrid = val; }
  public  int getIndexInGrid() { return m_indexInGrid; }
  
  
  /**
   * Builds the theoretical cylinder as a FerraillageCylinder copy of the given one, so that menus
   * and rendering can reach this bar through getBarre; only the two end centres and the radius are
   * carried over.
   */
  public FerraillageBarre(@NotNull FerraillageAxisBarres parent, @NotNull RvGenericCylinderItem cylinder, RvDEItem referenceItem, String name) {
    super(name);
    
    m_parent = parent;
    
    // The item is created from the source cylinder's project, and m_project is taken from that
    // same project.
    RvGenericCylinderItem cylCopy = new FerraillageCylinder(cylinder.getRelatedProject(), this);
    cylCopy.set_DUM(
        cylinder.getCenter_double(0,false),
        cylinder.getCenter_double(1,false),
        cylinder.getRadius(false)
        );
    cylCopy.doneCreating_DUM();
    m_cylinder = cylCopy;
    m_cylinder.setPickable_DUM(true);
    
    m_referenceItem = referenceItem;
    
    m_project = cylinder.getRelatedProject();
  }

  
  /**
   * Creates the theoretical cylinder from a detected segment's extremities and radius; when the
   * segment has no extremities the constructor returns early and m_cylinder stays null.
   */
  public FerraillageBarre(@NotNull FerraillageAxisBarres parent, @NotNull RvCircleSearchResult.SliceCircleSegmentInfo seg, RvProject project, String name, RvDEItem referenceItem) {
    super(name);
    
    m_parent = parent;
    m_project = project;
    m_referenceItem = referenceItem;
    
    Pair<Points.Point3d,Points.Point3d> extremities = seg.getExtremities();
    if(extremities==null) return;
    
    m_cylinder = new FerraillageCylinder(project, this);
    m_cylinder.setPickable_DUM(true);
    m_cylinder.name(name, false);
    m_cylinder.set_DUM(extremities.getKey(), extremities.getValue(), seg.getRadius());
    m_cylinder.doneCreating_DUM();
  }
  
  
  /**
   * Creates the theoretical cylinder directly between centres C1 and C2 with radius r, converted
   * to double-precision points.
   */
  public FerraillageBarre(@NotNull FerraillageAxisBarres parent, @NotNull Point3 C1, @NotNull Point3 C2, double r, RvProject project, String name, RvDEItem referenceItem) {
    super(name);
  
    m_parent = parent;
    m_project = project;
    m_referenceItem = referenceItem;
    
    m_cylinder = new FerraillageCylinder(project, this);
    m_cylinder.setPickable_DUM(true);
    m_cylinder.name(name, false);
    m_cylinder.set_DUM(C1.toPoint3d(), C2.toPoint3d(), r);
    m_cylinder.doneCreating_DUM();
  }

  
  /**
   * Contributes a single "Autodetect" entry, whether the menu was opened from a structure node or
   * from the 3D cylinder itself.
   */
  @Override
  public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e) {
    
    // Returns an empty list when there is no current app state or when the provider cannot be
    // resolved to an element; it returns null only when the element exists but is not a bar.
    RvAppState appState = RvAppState.getCurrent();
    if(appState==null) return Collections.emptyList();
    
    FerraillageElement ferElem = null;
    
    IRvMenuProvider provider;
    if( (provider=e.prov()) instanceof FerraillageStructureNode ) {
      FerraillageStructureNode node = (FerraillageStructureNode) provider;
      ferElem = node.getFerraillageElement();
    } else if( (provider=e.prov()) instanceof FerraillageCylinder) {
      FerraillageCylinder ferCyl = (FerraillageCylinder)provider;
      ferElem = ferCyl.getBarre();
    }
    if(ferElem==null) return Collections.emptyList();
    
    

    FerraillageBarre barre = (ferElem instanceof FerraillageBarre ? (FerraillageBarre) ferElem : null);
    if(barre==null) return null; // n'est pas du tout geré par ce provider
    
    List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();

    
    // Runs detection with both skip flags false and with no progress bar or continuation.
    Runnable r = () -> barre.processAutoDetection(false, false, null, 0d, null);
    RvMenuItem menuItem = new RvMenuItem(new RvTranslation("Autodetect"), false, "", r);
    contextualMenuItems.add(menuItem);
    
    return contextualMenuItems;
  }

  
  @Override
  public String type() { return "barre"; }

  
  /**
   * Returns a new cylinder on the same axis as the theoretical one but 0.1 m wider in radius. For
   * example, a radius of 0.008 m gives a bounding radius of 0.108 m.
   */
  @Override
  public RvDEItem getBoundingGeometry() {
   
    if(m_cylinder==null) return null;
    
    double offset = 0.1d;//100mm de plus que le cylindre theorique 
    
    RvGenericCylinderItem boundingCyl = new RvGenericCylinderItem(null, m_project);
    boundingCyl.name(m_cylinder.name(), false);
    boundingCyl.set_DUM(
        m_cylinder.getCenter_double(0,false),
        m_cylinder.getCenter_double(1,false),
        m_cylinder.getRadius(false) + offset  
        );
    boundingCyl.doneCreating_DUM();

    return boundingCyl;
  } 
  
  
  /*
   * Centree sur le centre du cylindre, et oriente selon l'orientation generale de la nappe
   */
  @Override
  public RvCartesianSystem getCartesianSystem() {
    
    if(m_cylinder==null) return null;
    
    // Copies the parent's axes and moves only the origin to the cylinder centre, so every bar in a
    // layer shares the same orientation.
    RvCartesianSystem centricCart = new RvCartesianSystem(m_parent.getCartesianSystem());//reprise de la nappe
    centricCart.setOrigin(m_cylinder.getCenter());
    
    return centricCart;
  }
  
  
  /**
   * The set holds the theoretical cylinder only; the as-built cylinder is not included.
   */
  @Override
  public Set<RvDEItem> getAttachedItems() {
    Set<RvDEItem> items = new HashSet<RvDEItem>();
    if(m_cylinder!=null) items.add(m_cylinder);
    return items;
  }

  
  // Thickness of each slice along the cylinder axis
  private static final double in_DStep = 0.05d;

  /**
   * Detection runs slice by slice along the theoretical axis. It first collects circles for every
   * slice, then releases the octree nodes loaded for them, then builds the as-built cylinder. The
   * callback then is run on every path out of the method.
   */
  @Override
  public void processAutoDetection(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted, RvProgressBar progressBar, double dedicatedProgressRange, Runnable then) {
    
    // When detection is not allowed, the continuation still runs so that chained callers keep
    // going.
    if(!allowsUseOfDetectionTask(bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted)) {
      if(then!=null) then.run();
      return;
    }
    
    // The flag bIgnoreIfManuallyAdjusted is passed on to getAxis, so it affects which axis is used
    // for slicing.
    Vectors.Vector3f axis = m_cylinder.getAxis(bIgnoreIfManuallyAdjusted);
    
    Path algoResultPath = FerraillageModule.getAlgoResultRootPath();
    
    // Temp data files of the algorithmic steps are written in this folder
    RvUtilFile.ensureFolderExists(algoResultPath);
    // The results folder is emptied before each run, so it only holds the slice dumps of the
    // latest detection.
    RvUtilFile.ensureEmptyDirectory(algoResultPath, false);
    
    // The local frame has its origin at the first end centre and its Z axis along the bar, so
    // slice k starts at local Z = k * 0.05.
    RvCartesianSystem searchCart = new RvCartesianSystem();
    searchCart.setOrigin(m_cylinder.getCenter(0,false));
    searchCart.setVerticalAxis(axis, false);
    
    double lengthAlongAxis = m_cylinder.getHeight(false) ;
    
    // The extra slice covers the end of the bar. For example, a height of 1.0 m gives ceil(20) + 1
    // = 21 slices, starting at 0, 0.05, …, 1.00; the last slab runs past the end, up to 1.05.
    int nbSlices = ((int)Math.ceil(lengthAlongAxis / in_DStep)) + 1 ;

    // The search window is three radii wide on each side of the axis. For example, a radius of
    // 0.01 m gives a square of ±0.03 m in U and V.
    double radiusInflated = 3 * m_cylinder.getRadius(false); 
    RvBoundingBox bbUVN = 
        new RvBoundingBox(
            -radiusInflated
          , -radiusInflated
          , 0d
          , radiusInflated
          , radiusInflated
          , lengthAlongAxis);
    
    // Each slice's result is used as the hint for the next slice; array entries stay null for
    // slices that produced no circles.
    RvCircleSearchResult.SliceCircleResult previousSliceRes = null;
    RvCircleSearchResult.SliceCircleResult sliceResults[] = new RvCircleSearchResult.SliceCircleResult[nbSlices]; 
    
    /// This Map is to keep a temporary trace of loaded nodes at different RvTreeLevels, in order to purge them all at the end of the slices scan
    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>() ;
    
    // This value is still null when it is passed to identifySliceCircle.
    RvGroupStructureNode parentGsNode = null;
    
////   Echantillonnage du cylindre en coupes perpendiculaires a son axe avec un pas "DStep"
    for(int in=0; in < nbSlices ; in++) {
      // To automatically identify all aligned circles in this grid (aligned between them as well)

      Rvlog.debugs(name() + " : processing slice n°" +(in+1) +" / "+nbSlices);

      // This is the slab's starting distance along the axis in metres, for example 0.15 for slice
      // index 3.
      double nThisSlice = in * in_DStep;
      
      RvCircleSearchResult.SliceCircleResult sliceRes =
         identifySliceCircle(
             searchCart
           , nThisSlice, bbUVN
           , FerraillageCage.allowedRadiusRanges
           , previousSliceRes
           , algoResultPath
           , parentGsNode
           , temporarilyLoadedNodes);
      
      // The hint is overwritten even with null, so a slice without circles leaves the next slice
      // with no previous circles to compare against.
      previousSliceRes = sliceRes;
      
    
      if(sliceRes!=null) {
        sliceResults[in] = sliceRes; 
      }
    }

    //First unload what we loaded from the octree.
    if(!RvUtil.isNullOrEmpty(temporarilyLoadedNodes)) {
      // Nodes loaded during the point searches are recorded in this map through setLoadNodeMap and
      // are released only once every slice is done.
      RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);//at the end of the slices scan, simply free memory, in order to avoid a memory explosion.
    }
    
    
    if(RvUtil.isNullOrEmpty(sliceResults)) {
      if(then!=null) then.run();
      return;
    }
    
    // The octree's spatial index is used again when the segments are fitted in
    // createAsBuiltVersion.
    RvPointCloudOctree octree = FerraillageModule.getFerraillageCage().getOctreeContext().getOctree() ;
    createAsBuiltVersion(sliceResults, nbSlices, octree.getSpatialIndexingHelper());
    if(then!=null) then.run();
    
    // The element-modified notification is sent after the continuation has already run.
    FerraillageModule.onElementsModified();
    

    return;
  }
  
  
  
  /**
   * Arguments :
   * <LI>centricCart : repere cartésien centre sur le cylindre de ferraillage, oriente selon l'axe du cylindre</LI>
   * <LI>bbUVN : boite de recherche autour du cylindre, en coordonnees locales dans le centricCart</LI>
   */
  private RvCircleSearchResult.SliceCircleResult identifySliceCircle(
      @NotNull RvCartesianSystem centricCart
    , double nThisSlice, RvBoundingBox bbUVN
    , List<Points.Point2d> withinTheseRadiusRanges
    , RvCircleSearchResult.SliceCircleResult previousSliceCircle, Path algoResultPath
    , RvGroupStructureNode parentGsNode, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
    
    // The points come from the cage's octree context, and the slice box is created in that
    // context's project.
    RvOctreeContext octreeContext  = FerraillageModule.getFerraillageCage().getOctreeContext();
    RvProject project = octreeContext.getProject();
    RvPointCloudOctree octree = octreeContext.getOctree() ;
    RvSpatialIndexingHelper sih = octree.getSpatialIndexingHelper();
    
    Vectors.Vector3d axisN = centricCart.axisZ_double(); //is the normal to the slice plan
    
    // The slice frame is the search frame shifted along its own Z axis, so local X and Y of a
    // point are the same in both frames; that is why the grid can be laid out from bbUVN.
    RvCartesianSystem sliceCartesian = new RvCartesianSystem(centricCart);
    sliceCartesian.setOrigin(
        RvUtilGeom.additionne(centricCart.getOrigin() , axisN, nThisSlice));
    
    List<RegionContainer> insideVols = new ArrayList<RegionContainer>();

    double minU = (bbUVN.min().x);
    double minV = (bbUVN.min().y);
    double maxU = (bbUVN.max().x);
    double  maxV = (bbUVN.max().y);
    // The clipping box covers the full U/V window and only this slice's thickness, from nThisSlice
    // to nThisSlice + 0.05 along the axis.
    RvGenericBoxItem sliceBox = RvGenericBoxItem.createBox(centricCart, project
        , minU  , minV  , nThisSlice
        , maxU  , maxV, nThisSlice+in_DStep  
       );
    insideVols.add(new ClippingContainer(sliceBox));
    
    // Points must lie inside the slice box and pass the clipping mask predicate, and each one is
    // mapped to a 3D coordinate record.
    RvPointSearchParameters pointSearchParams = 
        new RvPointSearchParameters()
              .setDestinationProject(project)
              .setIsolationVolumes(insideVols)
              .setExclusionVolumes(null)
              .setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0))
              .setGranularity(1)
              .setTask(null, 0)
              .setMapper(IRvSpatialIndexingRecord.Coord3D::new)
              .setLoadNodeMap(temporarilyLoadedNodes);
    
    List<IRvSpatialIndexingRecord> records = 
          sih.getVoxelPoints(pointSearchParams, 0.002d, 1);
    
    // A slab with no points yields null, and that null also clears the hint for the next slice.
    if(RvUtil.isNullOrEmpty(records)) return null;
    
    List<IRvSpatialIndexingRecord> ptsProj = new ArrayList<IRvSpatialIndexingRecord>();
    List<Integer> pointsSrcIndices = new ArrayList<Integer>();
    
    // Each point is projected onto the slice plane, and its position in ptsProj serves as its
    // source index, so pointsSrcIndices is simply 0..n-1.
    for(int k=0; k < records.size(); k++) {
      IRvSpatialIndexingRecord rec = records.get(k);
      double x = rec.getXD();
      double y = rec.getYD();
      double z = rec.getZD();
      
      ptsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(
          sliceCartesian.getLocalX(x,y,z) 
        , sliceCartesian.getLocalY(x,y,z)
          ));
      pointsSrcIndices.add(k);
    }
    
    // Grid cells are 2 mm wide.
    double cote = 0.002d;
    // The slab start is truncated to whole millimetres and appended to the name without a space.
    // For example, slice 1 at 0.05 m becomes name() followed by "slice at 50mm".
    String sliceName= name()  +"slice at " + ((int)(nThisSlice*1000d)) +"mm";
    
    double width = maxU - minU;
    double height = maxV - minV;
    Points.Point2d minUV         = new Points.Point2d(minU, minV);
    // Three cells are added as margin. For example, a 0.06 m window gives width/cote = 30, so 33
    // cells.
    int nbCellsU = (int)Math.ceil(width / cote) + 3 ; 
    int nbCellsV = (int)Math.ceil(height / cote) + 3 ; 
    RvGrid2D grid = new RvGrid2D(minUV, nbCellsU, nbCellsV, cote, false);
    grid.setSourceData(ptsProj, RvGrid2D.POINT_FORMAT_XY, null,  false, true);
    // Cells with points are grouped into connected forms after one-cell gaps are filled; each form
    // is then treated as a candidate bar section.
    grid.fillUnitGapsAndReIdentifyDistinctForms();

    //ON JETTE les formes qui ont une taille incompatible avec le cadre
    //this can be avoided if we are sure that all points potentially in the field of detection are only modelling rebars in terms of concrete shape in horizontal sections
    boolean bCheckUnconsistantForms = false;// TODO set it to true
    // The allowed radius is 1.5 times the cage maximum; it limits both the circle fit and the
    // bounding-box fallback below.
    double radiusMaxAllowedFinal = 1.5 * FerraillageCage.radiusMaxAllowed ;
    if(bCheckUnconsistantForms) {
      List<Integer> unconsistantForms = new ArrayList<Integer>();
      java.util.function.Consumer<List<RvCell2D>> actionOnForm = formCells -> {
        RvBoundingBox2D formBB = new RvBoundingBox2D();
        int formId = -1;
        for(RvCell2D cell : formCells) {
          formId = cell.getFormIndex();
          Points.Point2d center = grid.getCellCenter(cell);
          double dCote_demi = cote * 0.5d;
          formBB.add(center.x-dCote_demi, center.y-dCote_demi);
          formBB.add(center.x+dCote_demi, center.y+dCote_demi);
        }
        if(!RvBoundingBox2D.isValid(formBB)) {
          unconsistantForms.add(formId);
        }else if(!RvBoundingBox2D.isValid(formBB) || formBB.lengthMax() > ( 2.0 * radiusMaxAllowedFinal)) {// a deuxfois le diametre max du cadre, cela nous semble inadeqaute, plutot reduire la portee du cadre pour ne pas capter d'autres formes qui ne sont pas des cadres
          unconsistantForms.add(formId);
        }
      };
      grid.forAllForms(actionOnForm);

      grid.removeForms(unconsistantForms);
    }
    
    // A slice with no remaining forms returns null, just like a slice with no points.
    if(!RvUtil.isNullOrEmpty( grid.distinctForms())) {
      
      // Each key is a representative circle; circles whose radii differ by less than 10 % are
      // grouped under the same key by registerInResultMap.
      Map<RvCircleSearchElement, List<RvCircleSearchElement>> classesDEquivalence = new HashMap<RvCircleSearchElement, List<RvCircleSearchElement>>();
      
      //// LES FORMES RESTANTES
      /// IL FAUT IDENTIFIER LA FORME ESSENTIELLE COMME UN CERCLE (ce qui doit etre le cas pour les secteurs que l'on parcours, centre au cylindre)
      
      // Tolerance of discrepancy to consider that two found Circle Elements should be put in the same "equivalence class"
      double ratioClasseDEquivalenceDeltaRadius = 0.10d ;
      
      for(Map.Entry<Integer,List<RvCell2D>> entry :  grid.distinctForms().entrySet()) {
        int formId = entry.getKey();
        
        List<RvCell2D> formCells = entry.getValue();
        // Forms whose cells map back to no point indices are skipped.
        List<Integer> pointIndices = grid.getPointIndices(formCells);
        if(RvUtil.isNullOrEmpty(pointIndices)) continue;
      
        // The circle fit works on the projected points of this form; a null result means the form
        // was not recognised as a circle within the given tolerances.
        RvCircleSearchElement currentResult = RvCircleSearchResult.checkIfFormIsCircle(
              formCells
            , sliceCartesian
            , ptsProj
            , pointsSrcIndices
            , 0.1d / 1000 // 0.1mm
            , 0.01d
            , radiusMaxAllowedFinal
            , 10);
        
       if(currentResult==null) {
         
         // When the form is not a circle, its extent is measured from its projected points, using
         // the same slice-plane coordinates as the circles.
         RvBoundingBox2D formBBinCart = new RvBoundingBox2D();
         for(int index : pointIndices) {
           IRvSpatialIndexingRecord ptProj = ptsProj.get(index);
           formBBinCart.add(ptProj.getXD(), ptProj.getYD());
         }
         if(!RvBoundingBox2D.isValid(formBBinCart)) continue;
         // The rough circle is the box centre, with a radius equal to half the longest side. For
         // example, a 12 mm by 8 mm box gives a radius of 6 mm.
         Points.Point2d approxCenter = formBBinCart.center(); 
         double approxRadius = 0.5 * formBBinCart.lengthMax();
         
         RvCircleSearchElement prevCseFound = null;
         if(previousSliceCircle!=null ) {
           double inflate = 0.010d ; // 10mm
           // The previous circle's square is grown by 10 mm on every side. For example, cu = 0, cv
           // = 0, r = 0.008 gives a square from -0.018 to 0.018; the form counts as matched only
           // if its whole box falls inside.
           Predicate<RvCircleSearchElement> condition = cse -> {
             RvBoundingBox2D prevBBinflated = new RvBoundingBox2D();
             prevBBinflated.add(cse.cu-cse.r-inflate, cse.cv-cse.r-inflate);
             prevBBinflated.add(cse.cu+cse.r+inflate, cse.cv+cse.r+inflate);
             
             if(prevBBinflated.contains3_raw(formBBinCart)==IRvRegion.IntersectState.INCLUDED) return true;
             return false;
           };
           List<Integer> retainedIndices = previousSliceCircle.getFilteredCircleIndices(condition);
           if(!RvUtil.isNullOrEmpty(retainedIndices) && retainedIndices.size()>=1) {
             int indexFound = retainedIndices.get(0);
             prevCseFound = previousSliceCircle.getCircle(indexFound);
             // A non-circle form that lies inside a circle from the previous slice is not
             // registered for this slice.
             continue;// the form lies inside a circle of the previous slice : it is not registered
           }
         }

         if(prevCseFound!=null) {//Le cercle est inclus dans le cercle sur la slice precedente
           Rvlog.debugs("Found a 'not circle' form that could be related to a previous circle");
           currentResult = new RvCircleSearchElement(sliceCartesian, prevCseFound.cu, prevCseFound.cv, prevCseFound.r, null, null);
         } else {// Le cercle n'a pas pu etre associe a un cercle precedent
           // An unmatched non-circle form is kept as a rough circle only if its half-extent is
           // below the allowed radius.
           if(approxRadius < radiusMaxAllowedFinal) {
             Rvlog.debugs("TODO : case of a 'not circle' form that couldn't be related to a previous circle");
             currentResult = new RvCircleSearchElement(sliceCartesian, approxCenter.x, approxCenter.y, approxRadius, null, null);
           }
         }
               
       }
       
       // Fitted circles and accepted fallback circles are both merged into the equivalence
       // classes.
       if(currentResult!=null) {
         RvCircleSearchResult.registerInResultMap(currentResult, classesDEquivalence, ratioClasseDEquivalenceDeltaRadius);
       }

        
      } //END OF LOOP ON GRID FORMS

      // Only the class representatives are kept. They come from a HashMap, so their order within
      // the slice result is not fixed.
      List<RvCircleSearchElement> circlesFoundThisSlice = new ArrayList<RvCircleSearchElement>();
      for(Map.Entry<RvCircleSearchElement, List<RvCircleSearchElement>> entry : classesDEquivalence.entrySet()) {
        RvCircleSearchElement representative = entry.getKey();
        circlesFoundThisSlice.add(representative);
      }
      
      // Grid dumps are written only when a folder is given.
      if(algoResultPath!=null) RvCircleSearchResult.saveGridCircleSearchResult(
          grid, circlesFoundThisSlice, -1, 0.1d/1000, algoResultPath, sliceName);
      return new RvCircleSearchResult.SliceCircleResult(circlesFoundThisSlice);
      
    }
    
    return null;
  }
  
  /**
   * Chains circles from consecutive slices into candidate segments by closeness in the slice
   * plane. The best segment found replaces the as-built cylinder, which otherwise stays cleared.
   */
  private void createAsBuiltVersion(@NotNull RvCircleSearchResult.SliceCircleResult sliceResults[] , int nbSlices, @NotNull RvSpatialIndexingHelper sih) {

    // The flag is set and the old as-built data is cleared even when no segment is found in the
    // end.
    m_bAsBuiltTreatmentPerformed = true;
    
    clearDataAsBuilt(true);
    
    List<RvCircleSearchResult.SliceCircleResult> circles = new ArrayList<RvCircleSearchResult.SliceCircleResult>();

    for(RvCircleSearchResult.SliceCircleResult scr : sliceResults) {
      circles.add(scr);
    }
    
    // With an infinite limit, gaps along the axis never break a segment; only the in-plane
    // distance decides whether a circle joins one.
    double ruptureMaxAllowed = Double.POSITIVE_INFINITY;
    
    List<RvCircleSearchResult.SliceCircleSegmentInfo> segPropositions = new ArrayList<RvCircleSearchResult.SliceCircleSegmentInfo>();
    
    for(int in=0; in < nbSlices ; in++) {
      
      double scalN = in * in_DStep;
      
      RvCircleSearchResult.SliceCircleResult sliceResult = circles.get(in);
      
      
      if(sliceResult!=null) {
        for(int iCircle =0 ; iCircle < sliceResult.nbCircles(); iCircle++) {
          
          RvCircleSearchElement cse = sliceResult.getCircle(iCircle);
          
          // Each circle of the first slice starts its own segment.
          if(in==0) {
            RvCircleSearchResult.SliceCircleSegmentInfo seg = new RvCircleSearchResult.SliceCircleSegmentInfo(cse, scalN);
            segPropositions.add(seg);
          } else {
            // The segment chosen is the one whose last circle is closest, and it must be within 30
            // mm. For example, a segment ending at (0.010, 0) takes a circle at (0.010, 0.020),
            // which is 20 mm away, but not one at (0.050, 0), which is 40 mm away.
            RvCircleSearchResult.SliceCircleSegmentInfo segToComplete = null;
            double ecartMin = Double.POSITIVE_INFINITY;
            for(RvCircleSearchResult.SliceCircleSegmentInfo seg : segPropositions) {
              if((scalN - seg.endN) > ruptureMaxAllowed) continue;
                double du = seg.endU() - cse.cu;
                double dv = seg.endV() - cse.cv;
                double ecart = Math.sqrt(du*du + dv*dv);//module
                if(ecart > 0.03d) continue;
                if(ecart < ecartMin) {
                  ecartMin = ecart;
                  segToComplete = seg;
                }
            }
            // Extending a segment moves its end position endN to this slice, which is then used
            // for the next gap check.
            if(segToComplete!=null) {
              segToComplete.addCircle(cse);
              segToComplete.endN = scalN;
            } else {
              // A circle that matches no segment starts a new one, so a later slice can add new
              // candidates.
              RvCircleSearchResult.SliceCircleSegmentInfo seg = new RvCircleSearchResult.SliceCircleSegmentInfo(cse, scalN);
              segPropositions.add(seg);
            }
          }
        }
      }
    }
    
    // Starting at zero, with a strict comparison, means that a segment with no circles is never
    // chosen and the earlier segment wins ties.
    double nbCirclesAlongAxisMax = 0;
    RvCircleSearchResult.SliceCircleSegmentInfo bestSeg = null;
    for(RvCircleSearchResult.SliceCircleSegmentInfo seg : segPropositions) {
      // Each candidate is fitted against the point index before it is measured; candidates left
      // without extremities are ignored.
      seg.optimize(sih, 0.2d, false);
      if(seg.getExtremities()==null) continue; //not interesting (too short) 
      int nbCirclesAlongAxis = seg.nbCirclesFoundAlongSegment() ;
      if( nbCirclesAlongAxis >  nbCirclesAlongAxisMax ) {
        nbCirclesAlongAxisMax = nbCirclesAlongAxis;
        bestSeg = seg;
      }
    }
    
    if(bestSeg!=null) {
      Pair<Points.Point3d, Points.Point3d> extremities = bestSeg.getExtremities();
      // The as-built cylinder takes the theoretical radius; only its axis position comes from the
      // detected segment.
      setDataAsBuilt(extremities.getKey(), extremities.getValue(), m_cylinder.getRadius(false), true);
    }
  }
  
  
  /**********************************************************
   ** AS BUILT
   **********************************************************/
  public void clearDataAsBuilt(boolean bCompile) {
    // When bCompile is true, compileMapCriteria runs after the reset, so the criteria are
    // recomputed without as-built data.
    m_cylinderAsBuilt = null;
    if(bCompile) compileMapCriteria();
  }
  
  /**
   * Replaces any previous as-built cylinder with a new one between C1 and C2, named after the bar.
   */
  public void setDataAsBuilt(@NotNull Points.Point3d C1, @NotNull Points.Point3d C2, double radius, boolean bCompile) {
    m_cylinderAsBuilt = new FerraillageCylinder(m_project, this);
    m_cylinderAsBuilt.setPickable_DUM(true);
    m_cylinderAsBuilt.name(name(), false);
    m_cylinderAsBuilt.set_DUM(C1, C2, radius);
    m_cylinderAsBuilt.doneCreating_DUM();
    if(bCompile) compileMapCriteria();
  }
  
  /**
   * Construit le cylindre a partir de son axe réel et d'un point reel appartenant à l'axe reel
   * On conserve la position du cylindre théorique pour savoir où l'afficher.
   */
  public void setDataAsBuilt(@NotNull Vector3 realAxis, @NotNull Point3 realPointOntheAxis, boolean bCompile) {
    
    m_cylinderAsBuilt = new FerraillageCylinder(m_project, this);
    m_cylinderAsBuilt.setPickable_DUM(true);
    m_cylinderAsBuilt.name(name(), false);
    
    // The two theoretical end centres and the theoretical axis are combined with the real point
    // and axis to get the as-built end centres; only the radius is copied directly from the
    // theoretical cylinder.
    Points.Point3d theoC1 = m_cylinder.getCenter_double(0, false);
    Points.Point3d theoC2 = m_cylinder.getCenter_double(1, false);
    Vectors.Vector3d theoAxis = m_cylinder.getAxis_double(false);
    
    Points.Point3d realC1 = RvUtilGeom.intersectionDroitePlan( //C1 et C2 sont dans le meme plan
        theoC1 , theoAxis // Theo  
        , realPointOntheAxis, realAxis //Real
       );
    
    Points.Point3d realC2 = RvUtilGeom.intersectionDroitePlan( //C1 et C2 sont dans le meme plan
        theoC2 , theoAxis // Theo  
        , realPointOntheAxis, realAxis //Real
       );
    
    m_cylinderAsBuilt.set_DUM(realC1, realC2, m_cylinder.getRadius(false));
    m_cylinderAsBuilt.doneCreating_DUM();
    if(bCompile) compileMapCriteria();
  }
  
  
  /**
   * Only the four offset criteria apply, and each applies only to bars whose parent runs along the
   * matching axis, U or V.
   */
  @Override
  public boolean isConcerned(@NotNull FerraillageConfig.ComplianceCriteria criteria) {
    switch(criteria) {
      case BARRE_OFFSET_1_U :
      case BARRE_OFFSET_2_U :
        if(m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.U) return true;
        return false;
        
      case BARRE_OFFSET_1_V:
      case BARRE_OFFSET_2_V:
        if(m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.V) return true;
        return false;
        
      default :
        return false;
      
    }
  }
  
  
  @Override
  public boolean hasAsBuiltData() {
    if(m_cylinderAsBuilt!=null) {
      return true;
    }
    return false;
  }
  
  
  
  /**
   * Returns 0 for a criterion that does not apply and positive infinity when there is no as-built
   * cylinder. Otherwise it returns a signed offset for end 1 or end 2.
   */
  @Override
   public double calculateCriteriaValue(@NotNull FerraillageConfig.ComplianceCriteria criteria) {
    
    if(!isConcerned(criteria)) {
      return 0;
    }
    
    if(m_cylinderAsBuilt==null) {
      return Double.POSITIVE_INFINITY;
    }
    

    Points.Point3d theoC1 = m_cylinder.getCenter_double(0, false);
    Points.Point3d theoC2 = m_cylinder.getCenter_double(1, false);
    
    Points.Point3d realC1 = m_cylinderAsBuilt.getCenter_double(0, false);
    Points.Point3d realC2 = m_cylinderAsBuilt.getCenter_double(1, false);
     
    RvCartesianSystem theoCart = getCartesianSystem();
    RvCartesianSystem.AxisIndex axisInd = m_parent.getAxisIndex();
    // For U bars the offset is measured along the frame's Y axis; for V bars, along its X axis.
    Vectors.Vector3f theoAxis = (axisInd==RvCartesianSystem.AxisIndex.U ? theoCart.axisY() : theoCart.axisX());
    
    Vectors.Vector3f realAxis = m_cylinderAsBuilt.getAxis(false);
    
    // Each intersection is computed from one theoretical end centre and the Y or X direction
    // chosen above, together with the matching real end centre and the real axis.
    Points.Point3d inter1 = RvUtilGeom.intersectionDroitePlan(//C1 et C2 sont dans le meme plan        
        theoC1,theoAxis//Theo 
        , realC1 , realAxis   //Real
        );
    
    Points.Point3d inter2 = RvUtilGeom.intersectionDroitePlan(//C1 et C2 sont dans le meme plan        
        theoC2,theoAxis//Theo 
        , realC2 , realAxis   //Real
        );

    //// Offsets Real-Theo
    Vectors.Vector3d realMinusTheo1 = RvUtilGeom.vecteur(theoC1, inter1);//C'est le decalage "brut" au centre du cylindre theorique entre le vrai centre et celui theorique sur le plan et dans la direction appropriee, qui a pour origine le centre theorique
    Vectors.Vector3d realMinusTheo2 = RvUtilGeom.vecteur(theoC2, inter2);
    
    // The offset is the local Y or X component of the vector from the theoretical end centre to
    // its intersection point, so its sign shows on which side the real bar lies.
    double offset1 = (axisInd==RvCartesianSystem.AxisIndex.U ? theoCart.getLocalY_Vector(realMinusTheo1) : theoCart.getLocalX_Vector(realMinusTheo1));
    double offset2 = (axisInd==RvCartesianSystem.AxisIndex.U ? theoCart.getLocalY_Vector(realMinusTheo2) : theoCart.getLocalX_Vector(realMinusTheo2));    
 
    
    switch(criteria) {
      case BARRE_OFFSET_1_U : return (m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.U ? offset1 : 0);
      case BARRE_OFFSET_1_V : return (m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.V ? offset1 : 0);
      case BARRE_OFFSET_2_U : return (m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.U ? offset2 : 0);
      case BARRE_OFFSET_2_V : return (m_parent.getAxisIndex()==RvCartesianSystem.AxisIndex.V ? offset2 : 0);
      
      // This fallback is not reached for criteria that apply, since isConcerned accepts only the
      // four offset cases handled above.
      default : return Double.POSITIVE_INFINITY;
    }
  }
  
  
  
  /**
   * Cylinder item that holds a link back to its bar, which lets menus, transparency and colour
   * follow the state of the bar.
   */
  public static class FerraillageCylinder extends RvGenericCylinderItem {

    private FerraillageBarre m_barre;
    public FerraillageBarre getBarre() { return m_barre; }
    
    public FerraillageCylinder(RvProject project, FerraillageBarre barre) {
      super(null, project);
      m_barre = barre;
    }
    
    /**
     * These cylinders cannot be selected in the canvas; the bar is handled through its structure
     * node instead.
     */
    @Override
    public boolean canBeSelected(RvCanvas3D canvas) { return false; }
    

    /**
     * The menu is hidden while the theoretical display is off; otherwise the request is passed to
     * the bar's structure node, and null is returned when there is no such node.
     */
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
      if(!FerraillageModule.showTheoric()) return null;
      FerraillageStructureNode node = (m_barre!=null ? FerraillageModule.getNode(m_barre) : null);
      return (node!=null ? node.getContextualMenuItems(e) : null);
    }
    
    /**
     * While any bar is selected, that bar is drawn opaque (0) and every other bar at 0.3. When
     * something other than a bar is selected, or nothing is, the default transparency applies.
     */
    @Override
    public float overridenTransparency() {

      FerraillageStructureNode selectedNode = FerraillageModule.getSelectedNode();
      FerraillageElement selectedFerElem = (selectedNode!=null? selectedNode.getFerraillageElement() : null);
      if(!(selectedFerElem instanceof FerraillageBarre)) return super.overridenTransparency();
      
      return (selectedFerElem==m_barre ? 0f : 0.3f); 
    }
    
    /**
     * The colour comes from the bar's compliance colour; the selected and hovered states are
     * always off, so highlighting relies on transparency alone.
     */
    @Override
    public Appearance getAppearance(@NotNull RvCanvas3D canvas) {
      
      RvDisplay3DManager.AppearanceParam appParam = new RvDisplay3DManager.AppearanceParam(this.getMyAppearanceKey(), true, canvas)
          .setSelected(false)
          .setHovered(false)
          .setAssemblyPart(false) //false : no inter part management
          .setBehaviorType("") 
          .setOverridenTransparency(overridenTransparency()) 
          .setBasisColor(m_barre.getComplianceColor())
          ;
          return appParam.getAppearanceInstance();

    }
    
    /**
     * Returning false here and in updateAppearance means this class does not update shapes or
     * appearances in place.
     */
    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
      return false;
    }

    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
      return false;
    }

    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
      return false;
    }

    /**
     * The parameters are synchronised with the app state before the shape is built, so the
     * geometry matches the current data.
     */
    @Override
    public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG) {  
      synchronizeParametersWithAppState(false);
      addShapeBG(mgrShapeBG);
    }
    
    
    /**
     * Builds one shape under a transform holding the item's matrix. Here the colour comes from the
     * reference item, not from the compliance colour used in getAppearance.
     */
    private void addShapeBG(RvDEItemShapeManager mgrShapeBG) {
      
    RvGenericCylinderItem asBuiltData = m_barre.getAsBuiltData();
    
    /// COPIE MATRICE L'ELEMENT 
      Matrices.Mat4f myGeomMtx = 
          getCopyMatrixFromShapeToData();
    
    /// AJOUT DE LA GEOMETRIE
    RvCanvas3D canvas = mgrShapeBG.canvas;
    
    RvDisplay3DManager.AppearanceParam  appParam = new RvDisplay3DManager.AppearanceParam(this.getMyAppearanceKey(), true, canvas)
        .setSelected(false)
        .setHovered(false)
        .setAssemblyPart(false) //false : no inter part management
        .setBehaviorType("") 
        .setOverridenTransparency(overridenTransparency()) 
        .setBasisColor(m_barre.getReferenceItem().getBasisColor());
        
    Appearance appearance = appParam.getAppearanceInstance();


    TransformGroup tgTheoric = null;

    tgTheoric = RvScenegraphHelper.createTG(myGeomMtx, false);
    tgTheoric.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
    
    Shape3D shp = new Shape3D();
    // These capabilities let the geometry and appearance of a Java 3D shape be replaced after it
    // becomes live.
    shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    shp.setUserData(mgrShapeBG.itemBranchGroup.getUserData());
    shp.setPickable(isPickable());
    shp.setAppearance(appearance);
    RvGeometryManager.assignGeometryToShape(shp, getGeometryInstance());
    tgTheoric.addChild(shp);
    // The transform group is attached under the item's branch group, which becomes the parent of
    // the new shape.
    mgrShapeBG.itemBranchGroup.addChild(tgTheoric);
    
      
    addPickedElementSupportShapeIfNeeded(mgrShapeBG.itemBranchGroup, mgrShapeBG.canvas);

    }
    
    private void addPickedElementSupportShapeIfNeeded(Group bg, RvCanvas3D canvas) {
    }
    

  }
  
}
