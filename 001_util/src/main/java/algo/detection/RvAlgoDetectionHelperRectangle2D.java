/*
 * Finds a flat rectangle in a point cloud around a search pivot, fits a plane frame to it and
 * writes its texture and point-buffer images to disk. The search clips points inside a box around
 * the search frame and histograms their offsets along the box normal. A dense bin is picked as the
 * plane, and a new helper is built per side that carries the fitted frame and copies this helper's
 * parameters. generateBoundingRectangleDataFromSpatialIndex_twoSided drives this through
 * calculateLocalPlane, the histogram search methods and getLocalPlaneData, then renders each
 * side's texture. The two static methods later re-fit a rectangle frame from a saved point buffer.
 */
package algo.detection;

import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctreeNode;

import orys.orga.RvDUS;

import pov.RvLocator;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

public class RvAlgoDetectionHelperRectangle2D extends RvAlgoDetectionHelper{
  /**
   * Values for planeSearchInHistogramStrategy; any other value is treated like FIRST_FOUND by
   * getHighestDensityIndex's default branch.
   */
  public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND = 1;
  public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND = 2;
  public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD = 3;
  
  /**
   * Encoding of the texture and gradient images; the point buffer is always written as PNG
   * instead.
   */
  private static final ImageFileExt TEXTURE_FORMAT = ImageFileExt.JPG;
  
  /*************************************************************
   * inputs controllables
   **************************************************************/
  private RvCartesianSystem searchCartesian = null;
  /**
   * Must be called before the entry method, since a null search pivot makes it return null; the
   * frame is copied, so later reorientation in calculateLocalPlane does not touch the caller's
   * object.
   */
  public void setSearchCartesian(RvCartesianSystem cartesian, RvProject project){
    // dans setSearchCartesian, nous le posons comme centré sur le searchPivot.
    this.searchCartesian = new RvCartesianSystem(cartesian);
    setSearchPivot(new Points.Point3d(searchCartesian.origin()), project);
  }
  private RvCartesianSystem theoricCartesian = null;
  /**
   * Stored by reference without copying; a null value makes the entry method abort and makes
   * getTheoricVerticalAxis throw.
   */
  public void setTheoricCartesian(RvCartesianSystem cartesian){
    this.theoricCartesian = cartesian;
  }
  public Vectors.Vector3f getTheoricVerticalAxis(){
    return new Vectors.Vector3f(theoricCartesian.axisZ());
  }
  /**
   * Filled by getLocalPlaneData on the result helper: the four corners of the enlarged rectangle
   * in the fitted plane, in the order (-U,-V), (-U,+V), (+U,+V), (+U,-V).
   */
  public List<Points.Point3d> theoricBoundingRectangle = null;
  public RvCartesianSystem adjustedPlaneCartesian = null;
  public List<Points.Point3d> minimumBoundingRectangle = null;
  public RvCartesianSystem detectedRectangleCartesian = null;
  /**
   * Expected sizes along the search frame's U, V and normal axes; N times
   * searchThicknessInflateRatio sets the depth of the analysed slab.
   */
  public double theoricLengthU = 0.0;
  public double theoricLengthV = 0.0;
  public double theoricLengthN = 0.0;
  /**
   * Enlarged length floored at boundingRectangleMinSize: a ratio of 1.5 on a length of 2.0 gives
   * 3.0, but with a minimum size of 4.0 the result is 4.0; with the default ratio of 0 it is just
   * the minimum size.
   */
  public double theoricLengthUAugmentee(){
    return Math.max(embeddingAreaRatioU * theoricLengthU, boundingRectangleMinSize);
  }
  public double theoricLengthVAugmentee(){
    return Math.max(embeddingAreaRatioV * theoricLengthV, boundingRectangleMinSize);
  }
  /**
   * Shrunk length used, halved, as the central window for the histogram and the plane fit; ratio
   * 0.8 on 2.0 gives 1.6, and the default ratio of 0 gives 0.
   */
  public double theoricLengthUDiminuee(){
    return innerAreaRatioU * theoricLengthU;
  }
  public double theoricLengthVDiminuee(){
    return innerAreaRatioV * theoricLengthV;
  }
  /**
   * The enlarged length is capped at twice the theoric length, so a large embedding ratio cannot
   * widen the box beyond 2x; a theoric length of 0 gives the whole enlarged length.
   */
  public double lengthU_usedInDetectionProcess(){
    /* dans la méthode d'imagerie ou la théorieorientation n'est pas de confiance, on accepte 
     * que l'orientation de l'objet peut s'éloigner de la théorie. Attention dans le cas d'objet
     * très allongé dans la direction V plane, et quasi vertical, pour un objet tourné à 90 degrés de
     * la théorie, on ne trouversa iamis rien. Donc on autorise cette latitude quoiqu'il en soit,
     * au niveau de la bounding box.
     */
    return theoricLengthU != 0 ? Math.min(2.0 * theoricLengthU, theoricLengthUAugmentee()) : theoricLengthUAugmentee();
  }
  /**
   * Same rule as for U: theoric V of 1.0 with an enlarged length of 3.0 gives min(2.0, 3.0) = 2.0.
   */
  public double lengthV_usedInDetectionProcess(){
    return theoricLengthV != 0 ? Math.min(2.0 * theoricLengthV, theoricLengthVAugmentee()) : theoricLengthVAugmentee();
  }
  /**
   * Half the inner length expressed in pixels of an image spanning the detection length: width
   * 1000, inner length 1.6 and detection length 2.0 give 0.5 * 1.6 * 1000 / 2.0 = 400 pixels
   * either side of centre.
   */
  public int plusOrMinusThisRangeXpix(int width){
    final double formRetainerInnerAreaScaleFactor = 0.5;
    return (int)(formRetainerInnerAreaScaleFactor * theoricLengthUDiminuee() * width / lengthU_usedInDetectionProcess());
  }
  public int plusOrMinusThisRangeYpix(int height){
    final double formRetainerInnerAreaScaleFactor = 0.5;
    return (int)(formRetainerInnerAreaScaleFactor * theoricLengthVDiminuee() * height / lengthV_usedInDetectionProcess());
  }
  /**
   * All four ratios start at 0, which collapses the inner window to nothing and the enlarged box
   * to boundingRectangleMinSize until the setters are called.
   */
  private double embeddingAreaRatioU = 0.0;
  private double embeddingAreaRatioV = 0.0;
  private double innerAreaRatioU = 0.0;
  private double innerAreaRatioV = 0.0;
  public double innerAreaRatioU(){
    return innerAreaRatioU;
  }
  public double innerAreaRatioV(){
    return innerAreaRatioV;
  }
  public void setEmbeddingAreaRatioU(double val){
    this.embeddingAreaRatioU = val;
  }
  public void setEmbeddingAreaRatioV(double val){
    this.embeddingAreaRatioV = val;
  }
  public void setInnerAreaRatioU(double val){
    this.innerAreaRatioU = val;
  }
  public void setInnerAreaRatioV(double val){
    this.innerAreaRatioV = val;
  }
  public boolean trustTheoricOrientation = false;
  public boolean refineAltimetryWithPrecision = false;
  /**
   * A value of 0 makes the entry method abort; it is also passed to the plane fit as the minimum
   * point count.
   */
  public int localNormalCalculationNbPointsMin = 0;
  /**
   * Reset to false at the start of the entry method and set to true only when
   * createRectangleTextureAndPointBuffer finishes both images.
   */
  public boolean boundingRectangleDataCalculationStatus = false;
  public boolean autodetectStatus = false;
  public int colorDeviationNeighborhoodRangeInGrid = 0;
  public int colorDeltaAllowed = 0;
  public int colorDeviationAllowed = 0;
  public double intensityAdjustPercentThreshold = 0.05;
  public Path textureDirectory = null;
  public String boundingTextureFnNoExtension = null;
  /**
   * Texture resolution as a length per pixel; createRectangleTextureAndPointBuffer may coarsen it
   * to keep the image within maxTextureSizeAllowed.
   */
  public double precisionTexture = 0.005;
  public double structureComplianceDeltaMaxAllowed = 0.1;
  /**
   * Built by calculateLocalPlane and handed by reference to every result helper, so all sides
   * share the same clipped points and histograms.
   */
  public RvPointSetResults pointSetResults = null;
  /**************************
   * outputs controllables
   ***************************/
  public double boundingRectangleWidth = 0.0;
  public double boundingRectangleHeight = 0.0;
  /**
   * Both names are set only after the matching image has been saved, and are null after a failed
   * or skipped render.
   */
  public String boundingPointBufferFilename = null;
  public String boundingTextureFilename = null;
  /**
   * Returns null when the directory or file name is unset, and also when reading fails, in which
   * case the failure is logged rather than thrown.
   */
  public BufferedImage getBoundingTextureImage(){
    if((textureDirectory == null) || (boundingTextureFilename == null)){
      return null;
    }
    BufferedImage image = null;  
    Path boundingTexturePath = textureDirectory.resolve(boundingTextureFilename);
    if(boundingTexturePath == null){
      return null;
    }
    try{
      image = ImageIO.read(boundingTexturePath.toFile());
    }
    catch(IOException e){
      Rvlog.logger.error("failed loading image " + boundingTexturePath.toString());
    }
    return image;
  }
  public boolean saveIntermediaryResults = false;
  public double detectedRectangleWidth = 0.0;
  public double detectedRectangleHeight = 0.0;
  /**
   * Receives the SIDE entry in the entry method, either 1 or 2 for two sides or sideWhenSingle for
   * a sided single search.
   */
  public RvMetadataSet metadataset = new RvMetadataSet();  // le déclenchement de la création de la texture va remplir les métadata avec side
  /**
   * Coarsens the texture step as the enlarged area grows: with a threshold of 1.0 and an area of
   * 5.0 the area falls below 8 times the threshold, so the factor is 3 and 0.005 becomes 0.015;
   * areas at or below the threshold keep precisionTexture.
   */
  public double precisionTextureRetained(double surfaceThreshold){
    double precisionTextureRetained = precisionTexture;
    double surfaceAugmentee = theoricLengthUAugmentee() * theoricLengthVAugmentee();
    if(surfaceAugmentee > surfaceThreshold){
      int ratioInt = 2;
      if(surfaceAugmentee < 4.0 * surfaceThreshold){
        ratioInt = 2;
      }
      else if(surfaceAugmentee < 8.0 * surfaceThreshold){
        ratioInt = 3;
      }
      else if(surfaceAugmentee < 12.0 * surfaceThreshold){
        ratioInt = 4;
      }
      else{
        ratioInt = 5;
      }
      precisionTextureRetained *= ratioInt;
    }
    return precisionTextureRetained;
  }
  /**
   * Floor for the enlarged lengths; left at Java's default of 0 unless assigned.
   */
  public double boundingRectangleMinSize;
  public RvDepthBuffer.DepthBufferPointQuality pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;
  /**
   * Defaults to FIRST_FOUND.
   */
  public int planeSearchInHistogramStrategy = 1;
  public double scalThresholdLocatorRasant = RvDUS.cosMax;
  public double distThreshold = RvDUS.maxDist;
  public int maxTextureSizeAllowed = RvDUS.maxTextureSizeAllowed;
  public boolean bAdjustIntensitiesWhenHighQuality = RvDUS.bAdjustIntensitiesWhenHighQuality;
  public boolean bewareOfHolesWhenSmudging = false;
  public boolean smudge = RvDUS.smudge_default;
  public int smudgeRange = RvDUS.smudgeRange_default;
  public double smudgeHoleRatio = RvDUS.smudgeHoleRatio_default;
  public int smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_default;
  public boolean isDetectionUsingImage = RvDUS.isDetectionUsingImageByDefault;
  /**
   * Depth of the slab kept around the chosen plane and the neighbourhood width in histogram
   * searches; a value of 0 makes the entry method abort.
   */
  public double searchAreaThickness(){
    return isDetectionUsingImage ? RvDUS.searchAreaThickness : RvDUS.searchAreaThicknessWhenUsingPointCloud;
  }
  /**
   * Copies settings and output sizes into a freshly built helper. The theoric lengths, both frames
   * and pointSetResults are not copied here; getLocalPlaneData and the entry method set those
   * afterwards.
   */
  public void getAlgoParametersFrom(RvAlgoDetectionHelperRectangle2D srcHelper){
    this.embeddingAreaRatioU = srcHelper.embeddingAreaRatioU;
    this.embeddingAreaRatioV = srcHelper.embeddingAreaRatioV;
    this.innerAreaRatioU = srcHelper.innerAreaRatioU;
    this.innerAreaRatioV = srcHelper.innerAreaRatioV;
    this.trustTheoricOrientation = srcHelper.trustTheoricOrientation;
    this.refineAltimetryWithPrecision = srcHelper.refineAltimetryWithPrecision;
    this.localNormalCalculationNbPointsMin = srcHelper.localNormalCalculationNbPointsMin;
    this.isDetectionUsingImage = srcHelper.isDetectionUsingImage;
    this.colorDeltaAllowed = srcHelper.colorDeltaAllowed;
    this.colorDeviationAllowed = srcHelper.colorDeviationAllowed;
    this.intensityAdjustPercentThreshold = srcHelper.intensityAdjustPercentThreshold;
    this.saveAlgoStepResults = srcHelper.saveAlgoStepResults;
    this.algoResultPath = srcHelper.algoResultPath;
    this.textureDirectory = srcHelper.textureDirectory;
    this.boundingTextureFnNoExtension = srcHelper.boundingTextureFnNoExtension;
    this.precisionTexture = srcHelper.precisionTexture;
    this.structureComplianceDeltaMaxAllowed = srcHelper.structureComplianceDeltaMaxAllowed;
    this.boundingRectangleWidth = srcHelper.boundingRectangleWidth;
    this.boundingRectangleHeight = srcHelper.boundingRectangleHeight;
    this.boundingPointBufferFilename = srcHelper.boundingPointBufferFilename;
    this.boundingTextureFilename = srcHelper.boundingTextureFilename;
    this.saveIntermediaryResults = srcHelper.saveIntermediaryResults;
    this.detectedRectangleWidth = srcHelper.detectedRectangleWidth;
    this.detectedRectangleHeight = srcHelper.detectedRectangleHeight;
    this.boundingRectangleMinSize = srcHelper.boundingRectangleMinSize;
    this.pointQuality = srcHelper.pointQuality;
    this.planeSearchInHistogramStrategy = srcHelper.planeSearchInHistogramStrategy;
    this.scalThresholdLocatorRasant = srcHelper.scalThresholdLocatorRasant;
    this.distThreshold = srcHelper.distThreshold;
    this.maxTextureSizeAllowed = srcHelper.maxTextureSizeAllowed;
    this.bAdjustIntensitiesWhenHighQuality = srcHelper.bAdjustIntensitiesWhenHighQuality;
    this.bewareOfHolesWhenSmudging = srcHelper.bewareOfHolesWhenSmudging;
    this.smudge = srcHelper.smudge;
    this.smudgeRange = srcHelper.smudgeRange;
    this.smudgeHoleRatio = srcHelper.smudgeHoleRatio;
    this.smudgeHoleRangeInflator = srcHelper.smudgeHoleRangeInflator;
    this.messageManager = srcHelper.messageManager;
  }
  /**
   * getLocalPlaneData passes null here for each result helper it builds.
   */
  public RvAlgoDetectionHelperRectangle2D(RvDetectionFactory.RvDetectionJob job){  // job can be null
    super(job);
  } 
  /**
   * Entry point: returns null if a precondition fails, otherwise a two-slot array of result
   * helpers whose slots may be null. Each non-null helper gets a suffixed file name, SIDE
   * metadata, the theoric U and V lengths, a texture precision, and then its texture and point
   * buffer. With bTwoSides, bGenerateSides must hold two flags; a single-side result is always in
   * slot 0.
   */
  public RvAlgoDetectionHelperRectangle2D[] generateBoundingRectangleDataFromSpatialIndex_twoSided(boolean bFilteredWithMask, int mask, 
    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, int densityMinInHistogramSearch, double searchThicknessInflateRatio,
    double searchThicknessInflateValueDefault, boolean bTwoSides, boolean bIsSidedWhenSingle, String sideSuffixWhenSingle, int sideWhenSingle, double surfaceThreshold, 
    boolean bHighQuality, double precisionTextureWhenHighQuality, boolean[] bGenerateSides, Point3[] imposedPointPerSide)
  {
    boolean bAbort = false;
    if(this.getSearchPivot() == null){
      bAbort = true;
    }
    if(localNormalCalculationNbPointsMin == 0){
      bAbort = true;
    }
    if(searchAreaThickness() == 0.0){
      bAbort = true;
    }
    if(theoricCartesian == null){
      bAbort = true;
    }
    // Reset before the abort check, so a rejected call also leaves the status false.
    boundingRectangleDataCalculationStatus = false;
    if(bAbort){
      return null;
    }
    // Creates the parent folder of the texture name, so a name such as sub/roof yields the folder
    // textureDirectory/sub.
    if((textureDirectory != null) && (boundingTextureFnNoExtension != null)){
      Path boundingDataDirectory = textureDirectory.resolve(boundingTextureFnNoExtension).getParent();
      RvUtilFile.ensureFolderExists(boundingDataDirectory);
    }
    if(saveAlgoStepResults){
      RvUtilFile.ensurePathToFileExists(algoResultPath);
    }
    // détermination du plan le plus "épais"
    RvAlgoDetectionHelperRectangle2D[] resultHelpersBothSides = 
      calculateLocalPlane(densityMinInHistogramSearch, searchThicknessInflateRatio, searchThicknessInflateValueDefault, bTwoSides, bGenerateSides, imposedPointPerSide, bIsSidedWhenSingle, sideWhenSingle); 
    // Side numbers are 1-based: slot 0 is side 1 and slot 1 is side 2.
    int[] side = new int[2];
    side[0] = 1;
    side[1] = 2;
    for(int iSide = 0; iSide < 2; iSide++){
      RvAlgoDetectionHelperRectangle2D resultHelper = resultHelpersBothSides[iSide];
      if(resultHelper == null){
        continue;
      }
      // un déterminant important est le numésro côté, s'il y en a 2, ou si on est imposé à 1 (ou 2)
      String sideSuffix = "";
      // With two sides a base name roof becomes roof_1 and roof_2; with one side the caller's
      // suffix is used, or none.
      if(bTwoSides){
        sideSuffix = "_" + String.valueOf(side[iSide]);
      }
      else{
        sideSuffix = sideSuffixWhenSingle != null? sideSuffixWhenSingle : "";
      }
      resultHelper.boundingTextureFnNoExtension = boundingTextureFnNoExtension + sideSuffix;
      if(bTwoSides){
        resultHelper.metadataset.addMetadata("SIDE", side[iSide]);
      }
      else{
        if(bIsSidedWhenSingle){
          resultHelper.metadataset.addMetadata("SIDE", sideWhenSingle);
        }
      }
      // si on veut augmenter la précision de la texture lors de son calcul "final", par exemple, en mode "déclenchement-fin-de-job-de-détection"
      resultHelper.theoricLengthU = this.theoricLengthU;
      resultHelper.theoricLengthV = this.theoricLengthV;
      resultHelper.precisionTexture = bHighQuality ? precisionTextureWhenHighQuality : precisionTextureRetained(surfaceThreshold);
      resultHelper.messageManager = this.messageManager;
      // The boolean result is not checked; a failed render shows as null file names and a false
      // status on that helper.
      resultHelper.createRectangleTextureAndPointBuffer(bHighQuality, RvDUS.isgenerateGradient_POC);
    }
    return resultHelpersBothSides;
  }
  /*******************************************************************************
   * nota : pas de mask dans le filtre octree spatial
   *******************************************************************************
  */
    private RvAlgoDetectionHelperRectangle2D[] calculateLocalPlane(int densityMinInHistogramSearch, double searchThicknessInflateRatio, 
    double searchThicknessInflateValueDefault, boolean bTwoSides, boolean[] bGenerateSides, Point3[] imposedPointPerSide, boolean bIsSidedWhenSingle, int sideWhenSingle)
  {
    // Builds the clipped point set and its depth histogram, then finds up to two plane helpers.
    // Slab depth is the inflate ratio times theoric N, for example 3 * 0.2 = 0.6, with the default
    // value used when that product is 0.
    double epaisseurZonePourAnalyse = searchThicknessInflateRatio * theoricLengthN;
    if(epaisseurZonePourAnalyse == 0.0){
      epaisseurZonePourAnalyse = searchThicknessInflateValueDefault;
    }
    double epaisseurPourVignette = searchAreaThickness(); // ce n'est pas le vrai enveloppeur car on n'a encore le véritable centre
    // When the theoric orientation is not trusted, the normal is re-estimated at the frame origin
    // or at the first non-null imposed point. It is adopted only if its score is below 0.01, and
    // is flipped if needed to stay on the same side as the current Z axis, so bin order and side
    // numbering keep their direction.
    if(!trustTheoricOrientation){
      // on ré-oriente à partir de la normale locale, si le calcul est assez fiable
      Point3 atThisPosition = searchCartesian.getOrigin();
      if(imposedPointPerSide != null){
        if(imposedPointPerSide[0] != null){
          atThisPosition = imposedPointPerSide[0];
        }
        else if(imposedPointPerSide[1] != null){
            atThisPosition = imposedPointPerSide[1];
        }
      }
      RvPointCloudNormalCalculator normalCalc = 
        RvPointCloudNormalCalculator.getLocalNormal(atThisPosition, refProject, 
          0.1, this.getSpatialIndexingHelper(), 
          2, null, 
          RvClippingManager.getMaskPredicate(false, 0), true, true);
      if((normalCalc != null) && (normalCalc.normal != null)){
        if((normalCalc.score < 0.01)){
          if(RvUtilGeom.produitScalaire(normalCalc.normal, searchCartesian.axisZ()) < 0.0){
            normalCalc.normal.negate();
          }
          searchCartesian = searchCartesian.getAdjustedCartesian(searchCartesian.getOrigin(), normalCalc.normal);
        }
      }
    }
    double lambda = 1.0;
    // Box centred on the search frame, half extents being half the enlarged U and V lengths and
    // half the slab depth.
    RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(searchCartesian, refProject, 
      (lambda * theoricLengthUAugmentee()) / 2.0, (lambda * theoricLengthVAugmentee()) / 2.0, epaisseurZonePourAnalyse / 2.0, "", -1.0f, false, false, false, false, false);
    ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
    List<RegionContainer> insideTheseVolumes = new ArrayList<>();
    insideTheseVolumes.add(embeddingBoxContainer);
    // Replaces any earlier point set; the ColoredCoord3D constructor is passed in to build each
    // record.
    pointSetResults = new RvPointSetResults(this.getSpatialIndexingHelper(), insideTheseVolumes, 
      IRvSpatialIndexingRecord.ColoredCoord3D::new); // ColoredCoord3D ::new est un callBack
    // 500 bins on each side plus a centre bin gives 1001 bins. A slab of 0.6 gives a step of about
    // 0.0006, and the theoric index, half the slab over the step, lands near bin 500, the centre.
    final int sideHistoSize = 500;
    final int histoSize = 2 * sideHistoSize + 1;
    double histoStep = epaisseurZonePourAnalyse / histoSize;
    int theoricIndexFromStart = (int)((0.5 * epaisseurZonePourAnalyse) / histoStep);
    // Neighbourhood width in bins over which the histogram integrates, fixed at 20 bins for the
    // FORWARD strategy.
    int integralRange = (int)Math.ceil(epaisseurPourVignette / histoStep);
    if(planeSearchInHistogramStrategy == LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD){
      integralRange = 20;
    }
    pointSetResults.calculateHistogramData(searchCartesian, histoStep, sideHistoSize, integralRange, 
      0.5 * theoricLengthUDiminuee(), 0.5 * theoricLengthVDiminuee());
    RvAlgoDetectionHelperRectangle2D[] resultHelpersBothSides = new RvAlgoDetectionHelperRectangle2D[2];
    resultHelpersBothSides[0] = null;
    resultHelpersBothSides[1] = null;
    RvMutable.Int startIdx = new RvMutable.Int();
    RvMutable.Int endIdx = new RvMutable.Int();
    RvMutable.Boolean searchAroundTheo = new RvMutable.Boolean();
    RvAlgoDetectionHelperRectangle2D[] resultHelperPtr = new RvAlgoDetectionHelperRectangle2D[1];
    // The lambda reads startIdx, endIdx and searchAroundTheo when it runs, so each caller sets
    // them before accept; the helper comes back through the one-element array.
    Consumer<RvAlgoDetectionHelperRectangle2D[]> whatToDo = helperPtr -> {
      helperPtr[0] = null;
      helperPtr[0] = getLocalPlaneDataFromSpatialIndex_optimized(startIdx.get(), endIdx.get(), 
        densityMinInHistogramSearch, theoricIndexFromStart, 
        searchAroundTheo.get(), planeSearchInHistogramStrategy, 0.5 * theoricLengthUDiminuee(), 0.5 * theoricLengthVDiminuee());
    };
    // Taken after any reorientation; getAdjustedCartesian is given the same origin, so this is
    // still the search centre.
    Points.Point3f startingPoint = searchCartesian.origin(); // point de référence pour choisir le plan le plus proche
    // recherche des densités les plus importantes
    startIdx.set(sideHistoSize);
    // Side 1 searches from the centre toward the last bin and side 2 toward bin 0, ignoring the
    // theoric index; a side whose flag is false stays null.
    if(bTwoSides){ 
      RvHistogram globalHistogram = pointSetResults.getGlobalHistogram();
      for(int iSide = 0; iSide < 2; iSide++){
        if(bGenerateSides[iSide]){
          searchAroundTheo.set(false);
          endIdx.set(iSide == 0 ? (globalHistogram.getHistogram().length - 1) : 0);
          whatToDo.accept(resultHelperPtr);
          resultHelpersBothSides[iSide] = resultHelperPtr[0];
        }
      }
    }
    else{
      // Only the first non-null imposed point is used.
      Point3 imposedPoint = null;
      if(imposedPointPerSide != null){
        if(imposedPointPerSide[0] != null){
          imposedPoint = imposedPointPerSide[0];
        }
        else if(imposedPointPerSide[1] != null){
            imposedPoint = imposedPointPerSide[1];
        }
      }
      // si un côté est déjà connu, on ne cherche pas d'autres histogrammes de densités
      if(imposedPoint != null){
        // The imposed point's bin comes from its signed depth in the plane frame: with a minimum
        // of -0.3, a depth of 0.05 and a step of 0.0006, (0.05 + 0.3) / 0.0006 gives bin 583.
        RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
        double dmin = histoMgr_pics.getHistoXMin();
        double distSignee = pointSetResults.getPlaneCartesian().getLocalZ(imposedPoint);
        int planeHistoIndex = (int)((distSignee - dmin) / histoStep);
        resultHelpersBothSides[0] = getLocalPlaneData(planeHistoIndex, theoricIndexFromStart, planeSearchInHistogramStrategy != LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD, 0.5 * theoricLengthUDiminuee(), 0.5 * theoricLengthVDiminuee());
      }
      else{
        // A sided single search looks toward the last bin for side 1 and toward bin 0 for any
        // other side value.
        searchAroundTheo.set(true);
        if(bIsSidedWhenSingle){
          endIdx.set(sideWhenSingle == 1 ? histoSize -1 : 0);
          whatToDo.accept(resultHelperPtr);
          resultHelpersBothSides[0] = resultHelperPtr[0];
        }
        else{
          // examen du voisinage par défaut
          RvAlgoDetectionHelperRectangle2D resultHelper1 = null;
          RvAlgoDetectionHelperRectangle2D resultHelper2 = null;
          endIdx.set(histoSize -1);
          whatToDo.accept(resultHelperPtr);
          resultHelper1 = resultHelperPtr[0];
          if(planeSearchInHistogramStrategy != LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD){ // en FORWARD on ne cherche que dans un sens
            endIdx.set(0);
            whatToDo.accept(resultHelperPtr);
            resultHelper2 = resultHelperPtr[0];
          }
          // on retient le plan le plus proche du point de départ
          if((resultHelper1 != null) && (resultHelper1.adjustedPlaneCartesian != null)){
            resultHelpersBothSides[0] = resultHelper1;
            double d1 = RvUtilGeom.distanceAuPlan(startingPoint, resultHelper1.adjustedPlaneCartesian.origin(), resultHelper1.adjustedPlaneCartesian.axisZ());
            if((resultHelper2 != null) && (resultHelper2.adjustedPlaneCartesian != null)){
              double d2 = RvUtilGeom.distanceAuPlan(startingPoint, resultHelper2.adjustedPlaneCartesian.origin(), resultHelper2.adjustedPlaneCartesian.axisZ());
              if(d2 < d1){
                resultHelpersBothSides[0] = resultHelper2;
              }
            }
          }
          else{
            resultHelpersBothSides[0] = resultHelper2;
          }
        }
      }
    }
    return resultHelpersBothSides;
  }
    /**
     * Returns the chosen bin index in the peak histogram, or -1 when none qualifies. The direction
     * follows from the order of the two indices, and the neighbourhood width is the slab depth in
     * bins.
     */
    private int getHighestDensityIndex(int startIndex, int endIndex, int theoricIndexFromStart, 
    boolean bSearchAroundTheoric, int densityThreshold)
  {
    int highestDensityIndex = -1;
    RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
    double histoStep = histoMgr_pics.getHistoStep();
    int histoSize = histoMgr_pics.getHistoSize();
    histoMgr_pics.getHistoXMin();
    int nbStepsRelatedToSearchAreaThickness = (int)Math.ceil(searchAreaThickness() / histoStep);
    int sens = (endIndex < startIndex) ? -1 : 1;
    int[] histogram_pics = histoMgr_pics.getHistogram();
    switch(planeSearchInHistogramStrategy){
      case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND:{
          // BEST_FOUND seeds the range search with the bin found around the theoric index, or with
          // -1 when that search is not requested or finds nothing.
          if(bSearchAroundTheoric && (theoricIndexFromStart != -1)){
            highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
          }
        highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, false, 0);
        } break;
      case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD:{
          // FORWARD swaps the bounds and moves the start back by one slab width, clamped to the
          // array: start 500, end 1000 and 10 steps give a search from 1000 back to 490.
          int startIndexOffseted = sens > 0 ? Math.max(startIndex - nbStepsRelatedToSearchAreaThickness, 0) : Math.min(startIndex + nbStepsRelatedToSearchAreaThickness, histogram_pics.length -1);
          highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, endIndex, startIndexOffseted, histoSize, -1, true, densityThreshold);
        } break;
      case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND:
      default:{
          // FIRST_FOUND looks around the theoric bin first and falls back to scanning the whole
          // range only when that yields -1.
          if(bSearchAroundTheoric && (theoricIndexFromStart != -1)){
          highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
        }
        if(highestDensityIndex == -1){
          highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, true, densityThreshold);
        }
      } break;
    }
    return highestDensityIndex;
  }
  /**
   * Turns a bin into a result helper: it crops the shared point set to a slab around that bin and
   * fits a frame at the bin centre. A new helper is built around that frame and the enlarged
   * rectangle, or null is returned when the index is -1 or the fit fails.
   */
  private RvAlgoDetectionHelperRectangle2D getLocalPlaneData(int planeHistoIndex, int theoricIndexFromStart, boolean bUseLegacyCode,
    double halfWinMetersForIntensityAdjust, double halfHinMetersForIntensityAdjust)
  {
      /*************************************************************************************
       * nota : selon la méthode de recherche du plan le plus dense, on entre dans cette fonction
       *        avec soit un plan le plus dense èn bestMode soit le plus proche en shallowMode
     **************************************************************************************/
    if(planeHistoIndex == -1){
      return null;
    }
    RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
    double histoStep = histoMgr_pics.getHistoStep();
    histoMgr_pics.getHistoSize();
    double dmin = histoMgr_pics.getHistoXMin();
    // The crop modifies pointSetResults in place, and that object is shared with every helper from
    // the same search.
    pointSetResults.cropWithHistogram(planeHistoIndex, searchAreaThickness());
    // Bin centre as depth: minimum -0.3, bin 583 and step 0.0006 give -0.3 + 583.5 * 0.0006 =
    // 0.0501. Callers pass true for the last flag unless the strategy is FORWARD.
    RvCartesianSystem adjustedPlaneCartesian = pointSetResults.calculateAsBuiltCartesianSystem(searchCartesian, theoricLengthUDiminuee(), theoricLengthVDiminuee(), 
      refProject, this.getSearchPivot(), localNormalCalculationNbPointsMin, dmin + (planeHistoIndex + 0.5) * histoStep, 
      refineAltimetryWithPrecision, trustTheoricOrientation, bUseLegacyCode);
    if(adjustedPlaneCartesian == null){
      return null;
    }
    double boundingRectangleLengthU = theoricLengthUAugmentee();
    double boundingRectangleLengthV = theoricLengthVAugmentee();
    List<Points.Point3d> theoricBoundingRectangle = new ArrayList<>();
    theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(-boundingRectangleLengthU / 2.0, -boundingRectangleLengthV / 2.0, 0.0));
    theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(-boundingRectangleLengthU / 2.0, +boundingRectangleLengthV / 2.0, 0.0));
    theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU / 2.0, +boundingRectangleLengthV / 2.0, 0.0));
    theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU / 2.0, -boundingRectangleLengthV / 2.0, 0.0));
    RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
    helper.getAlgoParametersFrom(this);
    helper.setTheoricCartesian(theoricCartesian);
    // Also moves the new helper's search pivot to the fitted origin.
    helper.setSearchCartesian(adjustedPlaneCartesian, refProject);
    helper.setSpatialIndexingHelper(this.getSpatialIndexingHelper());
    helper.theoricBoundingRectangle = theoricBoundingRectangle;
    helper.boundingRectangleWidth = boundingRectangleLengthU;
    helper.boundingRectangleHeight = boundingRectangleLengthV;
    helper.adjustedPlaneCartesian = adjustedPlaneCartesian; 
    helper.pointSetResults = this.pointSetResults;
    return helper;
  }
  /**
   * Sets the density threshold and picks a bin before delegating to getLocalPlaneData.
   */
  private RvAlgoDetectionHelperRectangle2D getLocalPlaneDataFromSpatialIndex_optimized(
    int startIndex, int endIndex, int densityThresholdInHistogramSearch, int theoricIndexFromStart,
    boolean bSearchAroundTheoric, int planeSearchInHistogramStrategy,
    double halfWinMetersForIntensityAdjust, double halfHinMetersForIntensityAdjust)
  {
    // le seuil de densité est une fraction du pic le plus haut de l'histogramme
    final double searchDensityRatio = 0.2;
    RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
    int[] histogram_pics = histoMgr_pics.getHistogram();
    int highestDensityInHistogram = 0;
    for(int i=0; i< histogram_pics.length; i++){
      if(histogram_pics[i] > highestDensityInHistogram){
        highestDensityInHistogram = histogram_pics[i];
      }
    }
    // A tallest bin of 400 with a caller minimum of 50 gives max(80, 50) = 80; an empty or
    // all-zero histogram leaves just the caller minimum.
    int densityThreshold = Math.max((int)(searchDensityRatio * highestDensityInHistogram), densityThresholdInHistogramSearch);
    int highestDensityIndex = getHighestDensityIndex(startIndex, endIndex, theoricIndexFromStart, bSearchAroundTheoric, densityThreshold);
    return getLocalPlaneData(highestDensityIndex, theoricIndexFromStart, planeSearchInHistogramStrategy != LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD, 
      halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);
  }
  
  /**
   * Renders the fitted rectangle into a texture and a depth point buffer, saves both and records
   * their names. Returns false, with both names null, when a setting or fit output is missing, or
   * when filling the texture fails.
   */
  private boolean createRectangleTextureAndPointBuffer(boolean bHighQualityWhenPossible, boolean isgenerateGradient_POC){  // en cas d'erreur renvoie false
    boundingTextureFilename = null;
    boundingPointBufferFilename = null;
    if((textureDirectory == null) || (boundingTextureFnNoExtension == null) || (TEXTURE_FORMAT == null)){
      return false;
    }
    boolean bOk = true;
    if(theoricBoundingRectangle == null){
      bOk = false;
    }
    if(adjustedPlaneCartesian == null){
      bOk = false;
    }
    if(boundingRectangleWidth == 0.0){
      bOk = false;
    }
    if(boundingRectangleHeight == 0.0){
      bOk = false;
    }
    if(!bOk){
      return false;
    }
    boolean bHighQuality = bHighQualityWhenPossible;
    /********************************************************************************************************
     * la taille de l'image est bornée par maxTextureSizeAllowed :
     * la précision de la texture est dégradée si nécessaire
     *******************************************************************************************************/
    double maxLengthInMeters = Math.max(boundingRectangleWidth, boundingRectangleHeight);
    double finestPrecisionAllowed = maxLengthInMeters / maxTextureSizeAllowed;
    double precisionTextureAllowed =  Math.max(finestPrecisionAllowed, precisionTexture);
    precisionTexture = precisionTextureAllowed;
    BufferedImage textureBuff = null;
    BufferedImage pointBuff = null;
    RvAlgoTexture algoTexture = new RvAlgoTexture(adjustedPlaneCartesian, refProject, boundingRectangleWidth, boundingRectangleHeight, 
      precisionTexture, maxTextureSizeAllowed, false, 
      false, true, smudgeRange);
    algoTexture.setIdentifyHoles(this.bewareOfHolesWhenSmudging);
    List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = pointSetResults.getGlobalSortedList();
    Map<Integer, Integer> meanIntensityMap = pointSetResults.getCentricMeanIntensityMap();
    // le masterLoc utilisé est la plus proche
    RvLocator masterLoc = (RvUtil.isNullOrEmpty(globalSortedList) || (globalSortedList.get(0) == null)) ? null : globalSortedList.get(0).getFirst();
    IRvProject masterLocProj = (masterLoc == null) ? null : masterLoc.getProject();
    String masterProjLocId = null;
    if(masterLoc != null){
      masterProjLocId = ((masterLocProj != null) ? masterLocProj.getProjectID() : "") + "/" + String.valueOf(masterLoc.id());
      // Intensity control applies in standard quality always, and in high quality only when
      // bAdjustIntensitiesWhenHighQuality is set.
      if(!bHighQuality || bAdjustIntensitiesWhenHighQuality){
        algoTexture.setIntensityControl(meanIntensityMap, refProject, masterProjLocId, true);
      }
    }
    precisionTexture = algoTexture.precisionTextureAllowed(); // si le rectangle a changé
    // High quality reprojects from the sorted locators, passing half the slab depth; standard
    // quality fills from the clipped points already collected.
    boolean bSuccess = 
    bHighQuality ?
      algoTexture.fillTextureWithLocators(globalSortedList, 0.5 * searchAreaThickness(), 
        this.scalThresholdLocatorRasant, false, false, null)
      : pointSetResults.fillTexture(algoTexture, this.scalThresholdLocatorRasant, 
        false, false, null);
    if(!bSuccess){
      return false;
    }
    algoTexture.compile();
    textureBuff = algoTexture.getTextureBuffer();
    pointBuff = algoTexture.getPointBuffer();
    if(textureBuff != null){
      boundingTextureFilename = boundingTextureFnNoExtension + TEXTURE_FORMAT.getDotExt();
      // Depth-gradient overlay: each pixel with a depth is compared with the next pixel that has
      // one, up to 5 to the right and 5 below. Per-step slope magnitude is scaled by 1000 to match
      // the millimetre bounds below, and pixels without depth keep 0.
      if(isgenerateGradient_POC){
        final int size = textureBuff.getHeight() * textureBuff.getWidth(); 
        double[] normGradiant = new double[size];
        int W = textureBuff.getWidth();
        int H = textureBuff.getHeight();
        int searchNextRange = 5;
        for(int iCol = 0; iCol < W; iCol ++){
          for(int iRow = 0; iRow < H; iRow ++){
            double signedD = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol, iRow);
            if(signedD != Double.POSITIVE_INFINITY){
              double signedDNextCol = 0.;
              int stepNextCol = 0;
              // If no later pixel has a depth, the neighbour value stays +infinity and its delta
              // is set to 0 below.
              for(int k = 0; k < searchNextRange ; k++){
                if((iCol + 1 + k ) < W) {
                  signedDNextCol = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol + 1 + k, iRow);
                  stepNextCol ++;
                  if(signedDNextCol != Double.POSITIVE_INFINITY){
                    break;
                  }
                }
              }
              double signedDNextRow = 0.;
              int stepNextRow = 0;
              for(int k = 0; k < searchNextRange ; k++){
                if((iRow + 1 + k) < H) {
                  signedDNextRow = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol, iRow + 1 + k);
                  stepNextRow ++;
                  if(signedDNextRow != Double.POSITIVE_INFINITY){
                    break;
                  }
                }
              }  
              double deltaCol = (stepNextCol != 0) && (signedDNextCol != Double.POSITIVE_INFINITY) ? (signedDNextCol-signedD) / stepNextCol : 0.;
              double deltaRow = (stepNextRow != 0) && (signedDNextRow != Double.POSITIVE_INFINITY) ? (signedDNextRow-signedD) / stepNextRow : 0.;
              double norm = Math.sqrt(deltaRow * deltaRow + deltaCol * deltaCol);
              if(norm != 0.){
                int index = iRow * W + iCol;
                normGradiant[index] = 1000 * norm;
              }
            } 
          }
        }
        BufferedImage  gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        double gradientMin = 3.; // en millimètre
        double gradientMax = 100.; // en millimètre
        // Magnitudes above 3 are drawn green, clamped at 100: a magnitude of 10 gives (int)(0.1 *
        // 255) = 25. The same colour overwrites the texture itself, so the saved texture carries
        // this overlay.
        for(int iCol = 0; iCol < W; iCol ++){
          for(int iRow = 0; iRow < H; iRow ++){
            int index = iRow * W + iCol;
            double gradient = normGradiant[index];
            double gradientAbs = Math.abs(gradient);
            if(gradientAbs <= gradientMin){continue;}
            double g = Math.min(gradientAbs, gradientMax);
            double lambda = g/gradientMax;
            int val = (int)(lambda * 255);
            int colGrad = RvColorHelper.colorToRGB(0,  val, 0, 0);
            gradientBuffer.setRGB(iCol, iRow, colGrad);
            textureBuff.setRGB(iCol, iRow, colGrad);
          }
        }
        File outputfile = textureDirectory.resolve("GRADIANT_POINTS_3D.png").toFile();
        RvUtilImage.saveImage(gradientBuffer, outputfile, TEXTURE_FORMAT);
      } // fin isgenerateGradient_POC
      // Intensity-gradient overlay read from the texture after the green pass has been drawn into
      // it. Each pixel is compared with the next non-black pixel within 2 to the right and 2
      // below.
      if(isgenerateGradient_POC){
        final int size = textureBuff.getHeight() * textureBuff.getWidth(); 
        double[] normGradiant = new double[size];
        int W = textureBuff.getWidth();
        int H = textureBuff.getHeight();
        int searchNextRange = 2;
        for(int iCol = 0; iCol < W; iCol ++){
          for(int iRow = 0; iRow < H; iRow ++){
            double intensity = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow));
            double intensityNextCol = 0.;
            int stepNextCol = 0;
            for(int k = 0; k < searchNextRange ; k++){
              if((iCol + 1 + k ) < W) {
                intensityNextCol = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol + 1 + k, iRow));
                stepNextCol ++;
                if(intensityNextCol != 0.){break;}
              }
            }
            double intensityNextRow = 0.;
            int stepNextRow = 0;
            for(int k = 0; k < searchNextRange ; k++){
              if((iRow + 1 + k) < H) {
                intensityNextRow = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow + 1 + k));
                stepNextRow ++;
                if(intensityNextRow != 0.){break;}
              }
            }  
            double deltaCol = (stepNextCol != 0) ? (intensityNextCol-intensity) / stepNextCol : 0.;
            double deltaRow = (stepNextRow != 0) ? (intensityNextRow-intensity) / stepNextRow : 0.;
            double norm = Math.sqrt(deltaRow * deltaRow + deltaCol * deltaCol);
            int index = iRow * W + iCol;
            normGradiant[index] = norm;
          }
        }
        BufferedImage  gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        double gradientMin = RvDUS.generateGradient_POC_MIN;
        double gradientMax = RvDUS.generateGradient_POC_MAX;
        // Only magnitudes strictly between the two configured bounds are drawn, in blue, into the
        // separate image; the texture is left unchanged.
        for(int iCol = 0; iCol < W; iCol ++){
          for(int iRow = 0; iRow < H; iRow ++){
            int index = iRow * W + iCol;
            double gradient = normGradiant[index];
            double gradientAbs = Math.abs(gradient);
            if(gradientAbs <= gradientMin) continue;
            if(gradientAbs >= gradientMax) continue;
            double g = Math.min(gradientAbs, gradientMax);
            double lambda = g/gradientMax;
            int val = (int)(lambda * 255);
            gradientBuffer.setRGB(iCol, iRow, RvColorHelper.colorToRGB(0,  0, val, 0));
          }
        }
        File outputfile = textureDirectory.resolve("GRADIANT.png").toFile();
        RvUtilImage.saveImage(gradientBuffer, outputfile, TEXTURE_FORMAT);
      } // fin isgenerateGradient_POC
      // The texture is saved after both overlays, and the image the resource manager returns for
      // that file is then flushed.
      File outputfile = textureDirectory.resolve(boundingTextureFilename).toFile();
      RvUtilImage.saveImage(textureBuff, outputfile, TEXTURE_FORMAT);
      ResourceManager.DEFAULT.getImage(outputfile).flush();
    }
    // Point buffer name: the base name plus _POINTS and the PNG extension.
    if(pointBuff != null){
      /**********
       * les points sont stockés à part des textures, sous extension différente : PNG (pour conserver la transparence !)
       ****************************************************************************************************************************/
      boundingPointBufferFilename = boundingTextureFnNoExtension + "_POINTS" + ImageFileExt.PNG.getDotExt();
      File outputfile = textureDirectory.resolve(boundingPointBufferFilename).toFile();
      RvUtilImage.saveImage(pointBuff, outputfile, ImageFileExt.PNG);
      pointBuff = null;
      ResourceManager.DEFAULT.getImage(outputfile).flush();
    }
    // Reached only when filling succeeded; either image may still be missing if its buffer was
    // null.
    this.boundingRectangleDataCalculationStatus = true;
    return true;
  }
  /**
   * Re-fits a rectangle frame from a saved point buffer. It gathers buffer points within the depth
   * tolerance and the two ranges, fits a normal, and returns false with the frame untouched when
   * the fit score exceeds 1e-5. Otherwise it moves the centre, tilts the frame, and overwrites
   * both cartesianCalculatedRectangle and calculatedVertices in place.
   */
  public static boolean fitRectangleToPointCloud(
      BufferedImage boundingPointBuffer, double precisionBuffer
    , RvCartesianSystem boundingCartesian, double ecartZAccepte
    , RvCartesianSystem cartesianCalculatedRectangle, List<Points.Point3f> calculatedVertices, double lengthU, double lengthV
    , Points.Point2d insideThisCenteredRange, Points.Point2d outsideThisCenteredRange)
  {
    List<Points.Point3d> retainedPoints = RvAlgoTexture.getRectanglePoints(boundingPointBuffer, precisionBuffer, 
      boundingCartesian, ecartZAccepte, cartesianCalculatedRectangle, insideThisCenteredRange, outsideThisCenteredRange);
    RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
    if(normalInfo.score > 1.e-5){
      return false;
    }
    // The centre is shifted only along the bounding Z axis to the barycentre depth: barycentre
    // local Z 0.03 and centre local Z 0.01 give a shift of +0.02.
    double offsetZ = boundingCartesian.getLocalZ(normalInfo.barycenter);
    // translation le long de l'axe Z du repère englobant, pour ramener le centre à l'altitude du barycentre
    Points.Point3d calculatedCenter = cartesianCalculatedRectangle.getOrigin();
    double calculatedCenterInBoudingCartesian = boundingCartesian.getLocalZ(calculatedCenter);
    Vectors.Vector3d translationLocal = new Vectors.Vector3d(0.0, 0.0, offsetZ - calculatedCenterInBoudingCartesian);
    Vectors.Vector3d translation = boundingCartesian.localToGlobal_Vector(translationLocal.x, translationLocal.y, translationLocal.z);
    Points.Point3d affinedCenter = RvUtilGeom.additionne(calculatedCenter, translation);
    Vectors.Vector3d newNormal = normalInfo.normal;
    Vectors.Vector3d projectionNormal = boundingCartesian.axisZ_double();
    RvCartesianSystem refinedCartesian = affineRectangle(newNormal, affinedCenter, projectionNormal, calculatedVertices, lengthU, lengthV);
    cartesianCalculatedRectangle.set(refinedCartesian);
    return true;
  }
  /**
   * Builds a rectangle frame on the plane through affinedCenter with normal newNormal. Vertices
   * are projected onto it along projectionNormal; U runs from vertex 0 to 1 and V from 1 to 2, so
   * the list needs at least four consecutive corners. The list is then refilled with corners of
   * the given lengths in the order (-U,-V), (+U,-V), (+U,+V), (-U,+V).
   */
  public static RvCartesianSystem affineRectangle(
      Vectors.Vector3d newNormal, Points.Point3d affinedCenter, Vectors.Vector3d projectionNormal
    , List<Points.Point3f> calculatedVertices, double lengthU, double lengthV)
  {
    // projection des sommets sur le plan affiné, le long de projectionNormal
    Points.Point3d p0 = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal
        , calculatedVertices.get(0), projectionNormal);
    Points.Point3d p1 = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal
        , calculatedVertices.get(1), projectionNormal);
    Points.Point3d p2 = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal
        , calculatedVertices.get(2), projectionNormal);
    RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal
        , calculatedVertices.get(3), projectionNormal);
    Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(p0, p1);
    Vectors.Vector3d v = RvUtilGeom.vecteurUnitaire(p1, p2);
    RvCartesianSystem cartesianCalculatedRectangle = new RvCartesianSystem();
    cartesianCalculatedRectangle.setAxis(u, v, true, true);
    cartesianCalculatedRectangle.setOrigin(affinedCenter);
    // The rebuilt corners use lengthU and lengthV, not the projected edge lengths, so the size
    // stays fixed while the orientation follows the new plane.
    calculatedVertices.clear();
    calculatedVertices.add(new Points.Point3f(cartesianCalculatedRectangle.localToGlobal(-0.5 * lengthU, -0.5 * lengthV, 0.0)));
    calculatedVertices.add(new Points.Point3f(cartesianCalculatedRectangle.localToGlobal( 0.5 * lengthU, -0.5 * lengthV, 0.0)));
    calculatedVertices.add(new Points.Point3f(cartesianCalculatedRectangle.localToGlobal( 0.5 * lengthU,  0.5 * lengthV, 0.0)));
    calculatedVertices.add(new Points.Point3f(cartesianCalculatedRectangle.localToGlobal(-0.5 * lengthU,  0.5 * lengthV, 0.0)));
    return cartesianCalculatedRectangle;
  }
}
