/*
 * Holds the outcome of a least-squares fit (optimised parameters, uncertainties, Hessian, residual
 * spread, score, point and outlier counts, distance histogram) and can produce it by scanning
 * voxel points. compute reads the current parameters, sends every accepted voxel point through
 * addToFitResults to fill a score list and a Hessian, then hands both to
 * calculateMeanSquareFitResults. Setters and getters give the fitter access to the stored state.
 * getDescriptionAsList and fromString turn the state into "tag:: value" lines and back, with the
 * histogram nested between begin and end markers.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;

import lorranix.RegionContainer;

public abstract class RvMeanSquareFitParameters implements IRvMeanSquareFitter {
  protected double sumMeanSquare;
  /**
   * Stays at positive infinity until setScore or fromString assigns a score.
   */
  protected double fitScoreMeanSquare = Double.POSITIVE_INFINITY;
  protected double[] incertitudes;
  protected double[] parametresOptimises;
  protected double ecartTypeResidus;
  protected double[][] Hoptimum;
  protected int nbPoints;
  protected int nbOutliers;

  protected RvHistogram distanceHistogram;

  public abstract int classId();

  /**
   * Replaces all three arrays with new zeroed ones, dropping earlier values; parameters and
   * uncertainties get length n and the Hessian gets n by n.
   */
  public void initialize(int n) {
    parametresOptimises = new double[n];
    incertitudes = new double[n];
    Hoptimum = new double[n][n];
  }

  public void compute(RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> insideTheseVolumes,
      List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, double voxelApproxSize) {

    // With no spatial index there are no points to scan, so the stored results stay unchanged.
    if (spatialIndexingHelper == null) {
      return;
    }

    // This is the stored array itself, so the search dimension equals the current parameter count.
    double[] parameters = getParameters();
    double[] supportParams = calculateSupportParameters(parameters);
    int searchDim = parameters.length;
    List<Double> pointsScores = new ArrayList<>();

    // The Hessian is filled by every visited point and read once the scan ends.
    double[][] hessienne = new double[searchDim][searchDim];
    for (int i = 0; i < searchDim; i++) {
      for (int j = 0; j < searchDim; j++) {
        hessienne[i][j] = 0f;
      }
    }
    // the following Consumer<IRvSpatialIndexingRecord> is called for each voxel point
    Consumer<IRvSpatialIndexingRecord> whatToDo = rec -> {
      addToFitResults(rec, parameters, supportParams, pointsScores, hessienne);
    };
    // With filtering turned off no predicate is passed, so the mask plays no part in choosing
    // points.
    Predicate<IRvSpatialIndexingRecord> conditionOnMasks = bFilteredWithMask
        ? rec -> rec.isAnyFieldTrue(mask)
        : null;
    // no progress bar
    RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
        .setDestinationProject(spatialIndexingHelper.getProject())
        .setIsolationVolumes(insideTheseVolumes)
        .setExclusionVolumes(outsideTheseVolumes)
        .setConditionOnMask(conditionOnMasks)
        .setGranularity(1)
        .setTask(null, 0)
        .setMapper(IRvSpatialIndexingRecord.Default::new)
        .setLoadNodeMap(null);
    spatialIndexingHelper.forEachVoxelPoint(whatToDo, pointSearchParams, false, false, null, voxelApproxSize, 1, false);

    // Calcul resultats
    calculateMeanSquareFitResults(pointsScores, null, hessienne);

  }

  @Override
  public void setParameters(double[] val) {
    // Allocates only when no array exists yet; otherwise the values are copied into the existing
    // array in place.
    if (parametresOptimises == null) {
      parametresOptimises = new double[val.length];
    }
    for (int i = 0; i < val.length; i++) {
      parametresOptimises[i] = val[i];
    }
  }
  
  @Override
  public double[] getParameters() {
    // Returns the live array rather than a copy, so changes made by the caller alter the stored
    // parameters.
    return parametresOptimises;
  }
  


  @Override
  public void setSumMeanSquare(double val) {
    this.sumMeanSquare = val;
  }
  
  @Override
  public void setResidualStandardDeviation(double val) {
    this.ecartTypeResidus=val;
  }

  /**
   * Copies into the array made by initialize or fromString.
   */
  @Override
  public void setUncertainties(double[] val) {
    for (int i = 0; i < val.length; i++) {
      this.incertitudes[i] = val[i];
    }
  }

  @Override
  public void setNbPoints(int val) {
    this.nbPoints = val;
  }

  @Override
  public void setNbOutliers(int val) {
    this.nbOutliers = val;
  }

  @Override
  public void setDistanceHistogram(RvHistogram histo) {
    this.distanceHistogram = histo;
  }

  @Override
  public double getSumMeanSquare() {
    return sumMeanSquare;
  }

  @Override
  public int getNbOutliers() {
    return nbOutliers;
  }

  @Override
  public int getNbPoints() {
    return nbPoints;
  }

  @Override
  public RvHistogram getDistanceHistogram() {
    return distanceHistogram;
  }

  @Override
  public double getScore() {
    return this.fitScoreMeanSquare;
  }

  @Override
  public void setHessian(double[][] val) {
    // As in setParameters, an existing matrix is reused and only its first val.length rows and
    // columns are overwritten.
    if (Hoptimum == null) {
      Hoptimum = new double[val.length][val.length];
    }
    for (int i = 0; i < val.length; i++) {
      for (int j = 0; j < val.length; j++) {
        Hoptimum[i][j] = val[i][j];
      }
    }
  }

  @Override
  public void setScore(double val) {
    fitScoreMeanSquare = val;
  }

  @Override
  public String toString() {
    // Gives the same lines that fromString reads back.
    List<String> lines = getDescriptionAsList();
    return String.join("\n", lines);
  }

  public void fromString(String[] lines) {
    if (RvUtil.isNullOrEmpty(lines)) {
      return;
    }

    int searchDim = 0;
    String incertitudesAsString = "";
    String parametresOptimisesAsString = "";

    boolean bInsideHisto = false;
    List<String> histoDescAsLines = null;

    String line = null;
    // Each line is split on "::"; for "MSFnbPoints:: 12" the tag is "MSFnbPoints" and the value "
    // 12" parses to 12, while a line with no value or with more than one "::" gets an empty value.
    for (int i = 0; i < lines.length; i++) {
      line = lines[i];
      String[] tmpSplit = line.split("::");
      String tag = tmpSplit[0];
      String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";

      switch (tag) {
      case "MSFsearchDim":
        // Each scalar tag is applied only outside the histogram block, so histogram lines cannot
        // overwrite fit fields.
        if (!bInsideHisto) {
          searchDim = Integer.parseInt(dataStr.trim());
        }
        continue;
      case "MSFincertitudes":
        if (!bInsideHisto) {
          incertitudesAsString = dataStr.trim();
        }
        continue;
      case "MSFparametresOptimises":
        if (!bInsideHisto) {
          parametresOptimisesAsString = dataStr.trim();
        }
        continue;
      case "MSFsumMeanSquare":
        if (!bInsideHisto) {
          this.sumMeanSquare = Double.parseDouble(dataStr.trim());
        }
        continue;
        
      case "MSFecartTypeResidus":
        if (!bInsideHisto) {
          this.ecartTypeResidus = Double.parseDouble(dataStr.trim());
        }
        continue;

      case "MSFfitScoreMeanSquare":
        if (!bInsideHisto) {
          this.fitScoreMeanSquare = Double.parseDouble(dataStr.trim());
        }
        continue;
      case "MSFnbPoints":
        if (!bInsideHisto) {
          this.nbPoints = Integer.parseInt(dataStr.trim());
        }
        continue;

      case "MSFnbOutliers":
        if (!bInsideHisto) {
          this.nbOutliers = Integer.parseInt(dataStr.trim());
        }
        continue;

      // The begin marker starts a new list and is itself left out of it, because continue skips
      // the collecting step below.
      case "MSFhistoBEGIN":
        bInsideHisto = true;
        histoDescAsLines = new ArrayList<>();
        continue;

      case "MSFhistoEND":
        // The end marker clears the flag before the collecting step, so it too is left out of the
        // histogram text.
        bInsideHisto = false;
        break;

      default:
        break;
      }

      // Any other line seen between the markers becomes part of the histogram description.
      if (bInsideHisto) {
        histoDescAsLines.add(line);
      }
    }

    // Arrays are built only when a positive dimension was read; otherwise the uncertainties,
    // parameters and histogram in the text are ignored.
    if (searchDim > 0) {
      initialize(searchDim);

      if (!RvUtil.isNullOrEmpty(incertitudesAsString)) {
        String[] strSplit = incertitudesAsString.split(",");
        for (int i = 0; i < strSplit.length; i++) {
          // Values are filled in order from index 0, so "0.1,0.2" sets the first two
          // uncertainties.
          incertitudes[i] = Double.parseDouble(strSplit[i].trim());
        }
      }

      if (!RvUtil.isNullOrEmpty(parametresOptimisesAsString)) {
        String[] strSplit = parametresOptimisesAsString.split(",");
        for (int i = 0; i < strSplit.length; i++) {
          parametresOptimises[i] = Double.parseDouble(strSplit[i].trim());
        }
      }

      if (!RvUtil.isNullOrEmpty(histoDescAsLines)) {
        // The collected lines are joined back into one text for the histogram parser.
        this.distanceHistogram = RvHistogram.createFrom(String.join("\n", histoDescAsLines));
      }
    }
  }

  public void fromString(String description) {
    fromString(description.split("\n"));
  }

  public List<String> getDescriptionAsList() {
    // The parameter array sets the dimension; with no parameters it is 0 and both lists are
    // written empty.
    int searchDim = this.parametresOptimises != null ? parametresOptimises.length : 0;
    List<String> lines = new ArrayList<>();

    lines.add("MSFCLASSID:: " + classId());
    lines.add("MSFsearchDim:: " + searchDim);
    lines.add("MSFnbPoints:: " + nbPoints);
    lines.add("MSFnbOutliers:: " + nbOutliers);
    lines.add("MSFsumMeanSquare:: " + sumMeanSquare);
    lines.add("MSFecartTypeResidus:: " + ecartTypeResidus);
    lines.add("MSFfitScoreMeanSquare:: " + fitScoreMeanSquare);
    
    if (this.incertitudes != null) {
      String str = "";
      // Values are comma-separated with none after the last, e.g. {1.0, 2.5} gives "1.0,2.5".
      for (int i = 0; i < searchDim; i++) {
        str += incertitudes[i];
        if (i < searchDim - 1) {
          str += ",";
        }
      }
      lines.add("MSFincertitudes:: " + str);
    }

    if (this.parametresOptimises != null) {
      String str = "";
      for (int i = 0; i < searchDim; i++) {
        str += parametresOptimises[i];
        if (i < searchDim - 1) {
          str += ",";
        }
      }
      lines.add("MSFparametresOptimises:: " + str);
    }

    // The histogram is wrapped in begin and end markers so fromString can tell its lines apart
    // from the fit fields.
    if (distanceHistogram != null) {
      lines.add("MSFhistoBEGIN::");
      List<String> histoDescAsLines = distanceHistogram.getDescriptionAsList();
      lines.addAll(histoDescAsLines);
      lines.add("MSFhistoEND::");
    }

    return lines;
  }
}
