/*
 * Estimates the camera's motion between video frames and reads per-sensor text streams.
 * MovementFromImages keeps a growing list of frames with their features, and matches each new
 * frame against them, newest first, through ImageMatch. ImageMatch filters keypoint matches by
 * Lowe's ratio and by how far each displacement lies from the median, undistorts the fisheye
 * points, and recovers the relative rotation and translation. parseGoProStreams holds one
 * parseGoProStream per sensor tag, each reading its own file one line per sample; readNextSample
 * must run before the getNextDatum* calls. Static helpers extract regex groups with sentinel
 * defaults and do vector and scalar-first [w, x, y, z] quaternion arithmetic.
 */
package util.opencv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;

/**
 * Groups the frame-matching classes, the stream readers and the shared static math helpers; the
 * stream readers are inner (non-static) classes, so creating them needs an enclosing instance.
 */
public class RvUtilPoseEstimation {

  public RvUtilPoseEstimation() {}

  public void examples_and_tests(int iTest) throws IOException {
    // Loads the OpenCV native library, which has to happen before any Mat, Feature2D or Calib3d
    // call in this class.
    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
  }
  
  public static class MovementFromImages {
    // Builds the image matcher objects and a list of images to match image matches against.
    // In addition to the matched features and the matcher, the image "ROI" also records time
    // and orientation at time of image.
    
    Feature2D _detector = null;
    DescriptorMatcher _matcher = null;
    /**
     * Frames are appended in arrival order and are never removed, so the last entry is always the
     * most recently stored frame.
     */
    List<RvUtilOpenCV.ImageFeatures> _imageFtrList = new ArrayList<RvUtilOpenCV.ImageFeatures>();
        
    MovementFromImages() {
      RvUtilOpenCV.FeatureDescriptor descriptor_type = RvUtilOpenCV.FeatureDescriptor.SIFT;
      // The detector and the matcher are built from the same SIFT setting so that the descriptors
      // the detector produces suit the matcher.
      _detector = RvUtilOpenCV.initiateDetector(descriptor_type);
      _matcher = RvUtilOpenCV.initiateMatcher(descriptor_type);
    }
    
    public List<ImageMatch> inferShiftFromNewImage (
      Mat          newImage,
      int          imageIndx,
      double       imageTime
    ) {
      // Check for image blur, then compute the features of the new image.
      // Match the new image against the saved images, newest first, stopping
      // at the first poor match.
      List<ImageMatch> matches = new ArrayList<ImageMatch>();
      // A blurred frame yields an empty list and is neither matched nor stored.
      if (RvUtilOpenCV.isBlurred(newImage)) {
        return matches;
      }
    
      // The clone gives the stored features their own copy of the pixels, so the caller can reuse
      // or change newImage afterwards.
      RvUtilOpenCV.ImageFeatures imgFtrNew = new RvUtilOpenCV.ImageFeatures(
          newImage.clone(),
          _detector,
          imageIndx,
          imageTime,
          null
      );
      
      int iBackward = _imageFtrList.size();
      // Walks the indices from size-1 down to 0; for a list of three frames it visits 2, 1, 0.
      while (iBackward-- > 0) {
        RvUtilOpenCV.ImageFeatures imageFtrFrom = _imageFtrList.get(iBackward);
        // The stored frame becomes image0 (from) and the new frame image1 (to), so the
        // displacements run from old to new.
        ImageMatch match = new ImageMatch(imageFtrFrom, imgFtrNew, _matcher);
        // A poor match ends the whole search, while a failed pose below only skips this frame; the
        // result is therefore drawn from the unbroken run of well-matched recent frames.
        if (!match._isGoodMatch) break;
        
        // Fisheye camera distortion coefficients and intrinsic matrix
        MatOfFloat    fisheyeDistCoeffs = new MatOfFloat(
            new float[] { 0.054477718f , 0.023057126f, -0.021910382f, 0.0056422194f
        });
        // Row-major values for the 3x3 camera matrix, put into a single-channel float Mat; it is
        // rebuilt on every pass of the loop.
        float[] fisheyeCameraData = {
            620f, 0f, 959.5f,
              0f, 620f, 719.5f,
              0f,  0f, 1f
        };
        Mat fisheyeCameraMatrix = new Mat(3, 3, CvType.CV_32F);
        fisheyeCameraMatrix.put(0, 0, fisheyeCameraData);
        // cameraPoseEstimationNoIMU returns whether the match gives a usable pose (rotation, translation)
        if (!match.cameraPoseEstimationNoIMU(fisheyeCameraMatrix, fisheyeDistCoeffs))
          continue;
        // Only matches with more than 100 pose inliers get here, so the returned list is ordered
        // newest stored frame first.
        matches.add(match);
      }
      
      // Append new frame if
      //   - the list is empty
      //   - a match was found for the new frame
      //   - the new frame is more than a second after the last key frame.
      if (
           _imageFtrList.size() == 0         // List empty, add
        || matches.size() > 0                 // At least one match, add
        || _imageFtrList.get(_imageFtrList.size() -1)._time < imageTime - 1.
        )
          _imageFtrList.add(imgFtrNew);
      
      // Under the time rule, a last key frame at 10.0 and a new frame at 11.2 give 10.0 < 10.2, so
      // the frame is stored even with no matches.
      return matches;
    }
    
    /**
     * Writes the frames in list order (oldest first); path and formatString are passed unchanged
     * to each frame's writeImage.
     */
    public void writeSavedImagesToDisk(String path, String formatString) {
      for (RvUtilOpenCV.ImageFeatures imageFeatures : _imageFtrList) {
        imageFeatures.writeImage(path, formatString);
      }
    }
    
  }

  /**
   * The constructor does all the matching and filtering and sets _isGoodMatch. Each pose method
   * returns false at once unless that flag is set, and otherwise fills _rotation, _translation and
   * _inlierCntPose.
   */
  public static class ImageMatch {
    RvUtilOpenCV.ImageFeatures _image0 = null;
    RvUtilOpenCV.ImageFeatures _image1 = null;
    /**
     * _matches, _points0 and _points1 are parallel: entry i of each describes the same accepted
     * match.
     */
    LinkedList<MatOfDMatch> _matches = new LinkedList<MatOfDMatch>();
    List<Point>         _points0 = new ArrayList<Point>();
    List<Point>         _points1 = new ArrayList<Point>();
    boolean             _isGoodMatch = false;
    
    // Relative rotation and translation from findEssentialMat and recoverPose, and the
    // difference of that rotation from the gyroscope estimate.
    Mat                 _rotation = new Mat();
    Mat                 _translation = new Mat();
    /**
     * -1 marks that no pose has been computed yet; recoverPose overwrites it.
     */
    int                 _inlierCntPose = -1;
    /**
     * Stays -1 unless cameraPoseEstimation runs.
     */
    double              _diffFrmGyroMsr = -1.;
    
    /**
     * Runs two passes over the same k-nearest-neighbour results. A strict first pass estimates the
     * typical displacement and its spread, and a looser second pass keeps the matches that lie
     * near that typical displacement.
     */
    ImageMatch(RvUtilOpenCV.ImageFeatures image0, RvUtilOpenCV.ImageFeatures image1, DescriptorMatcher matcher) {
      _image0 = image0;
      _image1 = image1;
      List<MatOfDMatch> knn_matches = new ArrayList<MatOfDMatch>();
      
      /* use the matcher to find the 2 closest matches for each descriptor.  The results
       * are placed in knn_matches.
       */
      matcher.knnMatch(
          _image0._descImg,
          _image1._descImg,
          knn_matches,
          2
      );
      // Each collects one coordinate of the displacement (to minus from) for the first-pass
      // matches; getN() later counts them.
      DescriptiveStatistics xDiff = new DescriptiveStatistics();
      DescriptiveStatistics yDiff = new DescriptiveStatistics();
      
      // Loops through good matches (knn_matches) and find statistical center while removing outliers
      KeyPoint kptsImgFrom_[] = _image0._kptsImg.toArray();
      KeyPoint kptsImgTo_[] = _image1._kptsImg.toArray();
      for (MatOfDMatch match : knn_matches) {
        // The ratio test needs a second neighbour, so an entry with fewer than two candidates is
        // skipped.
        if (match.rows() < 2 ) continue;
        DMatch matchArray[] = match.toArray();
        // There are other algorithms for outlier removal, but use lowe's criteria here for consistancy
        if ( matchArray[0].distance < 0.7 * matchArray[1].distance ) {
          // queryIdx indexes image0's keypoints and trainIdx indexes image1's, because image0's
          // descriptors were passed as the query set.
          Point pntFrom = kptsImgFrom_[matchArray[0].queryIdx].pt;
          Point pntTo   = kptsImgTo_  [matchArray[0].trainIdx].pt;
          xDiff.addValue(pntTo.x - pntFrom.x);
          yDiff.addValue(pntTo.y - pntFrom.y);
        }
      }
      // The interquartile range of each coordinate. With no first-pass matches the percentiles are
      // NaN, the test below fails, and the match stays not good.
      double xMidRange = xDiff.getPercentile(75.) - xDiff.getPercentile(25.);
      double yMidRange = yDiff.getPercentile(75.) - yDiff.getPercentile(25.);
      int dimSum = _image0._image.height() + _image0._image.width();
      // The combined spread must lie strictly between 1% and 5% of width plus height; a 640x480
      // image (sum 1120) needs a spread between 11.2 and 56 pixels.
      if (!(.01 * dimSum < xMidRange + yMidRange && xMidRange + yMidRange < .05 * dimSum) ) return;
      double xMedian = xDiff.getPercentile(50.);
      double yMedian = yDiff.getPercentile(50.);
      
      // Use lowe's to confirm good match, then check that the match is relatively close
      // to center defined above, and if good, add to the list _points0, _points1, _matches
      for (MatOfDMatch match : knn_matches) {
        if (match.rows() < 2 ) continue;
        DMatch matchArray[] = match.toArray();
        // There are other algorithms for outlier removal, but use lowe's criteria here for consistancy
        // the other critera is crude, removes absurd matches and leaves the good ones.
        if ( matchArray[0].distance < 0.95 * matchArray[1].distance ) {
          Point pntFrom = kptsImgFrom_[matchArray[0].queryIdx].pt;
          Point pntTo   = kptsImgTo_  [matchArray[0].trainIdx].pt;
          if (Math.abs(pntTo.x - pntFrom.x - xMedian) < 4. * xMidRange
           && Math.abs(pntTo.y - pntFrom.y - yMedian) < 4. * yMidRange) {
            // The whole two-neighbour entry is stored, but only its first DMatch produced the
            // stored points.
            _matches.add(match);
            _points0.add(pntFrom);
            _points1.add(pntTo);
          }
        }
      }
      // The second pass can keep more matches than the first because its ratio limit is looser.
      // The division is whole-number: 250 kept against 100 first-pass gives 2 and passes, while
      // 400 against 100 gives 4 and fails.
      if (_matches.size() > 100 && _matches.size() / xDiff.getN() <= 3 ) 
        _isGoodMatch = true;
    }
    
    /**
     * Returns true only for a good match whose recovered pose has more than 100 inliers; _rotation
     * and _translation are overwritten whenever the flag is set, even if the method then returns
     * false.
     */
    boolean cameraPoseEstimationNoIMU(Mat fisheyeIntrinsic, Mat fisheyeDistortion ) {
      if (!_isGoodMatch) return false;
      // An identity matrix with focal entries of 10000 and a zero principal point. It serves both
      // as the projection for the undistorted points and as the camera matrix below, so both calls
      // see the same coordinates.
      Mat pinHoleVirtualMatrix = Mat.eye(3,3,CvType.CV_32F);
      pinHoleVirtualMatrix.put(0, 0, new double[]{10000.});
      pinHoleVirtualMatrix.put(1, 1, new double[]{10000.});
      MatOfPoint2f matPnHlPtsFrom = new MatOfPoint2f();
      MatOfPoint2f matFishPtsFrom = new MatOfPoint2f();

      matFishPtsFrom.fromList(_points0);
      MatOfPoint2f matPnHlPtsTo = new MatOfPoint2f();
      MatOfPoint2f matFishPtsTo = new MatOfPoint2f();
      matFishPtsTo.fromList(_points1);
      
      // With an empty rectification Mat no extra rotation is applied; the output points are the
      // undistorted rays scaled by 10000.
      Calib3d.fisheye_undistortPoints(matFishPtsFrom, matPnHlPtsFrom, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
      Calib3d.fisheye_undistortPoints(matFishPtsTo  , matPnHlPtsTo  , fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);

      // The essential matrix is estimated robustly from the point pairs; its row order follows the
      // from/to order of the arguments.
      Mat essentialMatrix = Calib3d.findEssentialMat(matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix);
      Mat mask = new Mat();
      // recoverPose returns how many points pass the cheirality check and writes the rotation and
      // translation from the 'from' view to the 'to' view. The translation is known only up to
      // scale.
      _inlierCntPose  = Calib3d.recoverPose(essentialMatrix, matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix, _rotation, _translation, mask);
      if (_inlierCntPose > 100) return true;
      
      return false;
    }
    
    /**
     * Same undistortion and pose recovery as cameraPoseEstimationNoIMU, plus a check that the
     * image rotation agrees with the rotation between the two frames' stored orientations.
     */
    boolean cameraPoseEstimation(Mat fisheyeIntrinsic, Mat fisheyeDistortion ) {
      if (!_isGoodMatch) return false;
      Mat pinHoleVirtualMatrix = Mat.eye(3,3,CvType.CV_32F);
      pinHoleVirtualMatrix.put(0, 0, new double[]{10000.});
      pinHoleVirtualMatrix.put(1, 1, new double[]{10000.});
      MatOfPoint2f matPnHlPtsFrom = new MatOfPoint2f();
      MatOfPoint2f matFishPtsFrom = new MatOfPoint2f();

      matFishPtsFrom.fromList(_points0);
      MatOfPoint2f matPnHlPtsTo = new MatOfPoint2f();
      MatOfPoint2f matFishPtsTo = new MatOfPoint2f();
      matFishPtsTo.fromList(_points1);
      
      Calib3d.fisheye_undistortPoints(matFishPtsFrom, matPnHlPtsFrom, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
      Calib3d.fisheye_undistortPoints(matFishPtsTo  , matPnHlPtsTo  , fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);

      Mat essentialMatrix = Calib3d.findEssentialMat(matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix);
      Mat mask = new Mat();
      _inlierCntPose  = Calib3d.recoverPose(essentialMatrix, matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix, _rotation, _translation, mask);

      // Compare the image rotation with the rotation between the two gyroscope orientations
      double gyroscopeSays[] = multQuatrnReglConj(_image1._orientationS, _image0._orientationS);
      // Converts the recovered rotation matrix to a quaternion with w >= 0, in the same [w, x, y,
      // z] layout as the orientations.
      double []imageMtchSays = quaternionFromRotationMtrx(_rotation);
      // Multiplies by the conjugate, so the result is the rotation left between the gyroscope
      // estimate and the image estimate; identical rotations give (1, 0, 0, 0).
      double crossQuaternn[] = multQuatrnReglConj(gyroscopeSays, imageMtchSays);
      // For unit quaternions, w is cos(angle/2), so this is 1 - cos(angle/2). A difference
      // quaternion with negative w gives a value above 1.
      _diffFrmGyroMsr = 1. - crossQuaternn[0];
      
      // A limit of 0.000343 means cos(angle/2) > 0.999657, so the two estimates must agree to
      // within about 0.052 rad (about 3 degrees).
      if (_inlierCntPose > 100 && _diffFrmGyroMsr < .000343) return true;
      
      return false;
    }
  }
  
  /**
   * One reader per sensor tag, all under one directory. readNextSample reads the time fields from
   * a blob once and passes them to every stream, and getNextDatumTime reports the earliest pending
   * datum across them.
   */
  class parseGoProStreams {

    /**
     * Group 1 captures the number; the leading \d* also accepts a value such as ".5".
     */
    private Pattern _patternTime     = Pattern.compile("SampleTime = (\\d*(\\.\\d+)?)");
    private Pattern _patternDuratn   = Pattern.compile("SampleDuration = (\\d*(\\.\\d+)?)");
    
    /**
     * Keyed by tag; HashMap iteration order is unspecified, but each stream reads its own file, so
     * the order does not change the results.
     */
    private HashMap<String, parseGoProStream> _streams = new HashMap<String, parseGoProStream>();
    private float _sampleTime, _sampleDuratn;
  
    /**
     * Opens six files of the form path/TAG.txt; a missing file raises an IOException here.
     */
    parseGoProStreams (String path) throws IOException {
      appendStream (path, "ACCL");
      appendStream (path, "GYRO");
      appendStream (path, "MAGN");
      appendStream (path, "GRAV");
      appendStream (path, "CORI");
      appendStream (path, "IORI");
    }
    
    public void appendStream (String path,      // path to file containing sensor stream
      String strmName   // one of above:  ACCL, GYRO, MAGN, GRAV, CORI, IORI
    ) throws IOException {
      // put replaces any stream already registered under the same tag.
      parseGoProStream stream = new parseGoProStream(strmName, path + "/" + strmName + ".txt");
      _streams.put(strmName, stream);
    }
  
    public parseGoProStream stream (String strmName) {
      return _streams.get(strmName);
    }
    
    public void readNextSample (
        String       sampleString  // Whole Meta info blob from parseGoPro
      ) throws IOException {
      // A field that is missing from the blob becomes the -999999 sentinel.
      _sampleTime    =  getFloatFromRegEx(_patternTime, sampleString, 1);
      _sampleDuratn  =  getFloatFromRegEx(_patternDuratn, sampleString, 1);
      for (parseGoProStream strm : _streams.values()) {
        strm.readNextSample (_sampleTime, _sampleDuratn, sampleString);
      }
    }
    
    public float getNextDatumTime () {
      // Returns the starting value of 999999 when no streams are registered.
      float nextDatumTime = 999999f; 
      for (parseGoProStream strm : _streams.values()) {
        if (strm.getNextDatumTime() <  nextDatumTime) {nextDatumTime = strm.getNextDatumTime();}
      }
      return nextDatumTime;
    }
    
    /**
     * Reopens each stream's file so that its next readNextSample reads the first line again.
     */
    public void reset () throws IOException {
      for (parseGoProStream strm : _streams.values()) {
        strm.reset();
      }
    }
  }
  
  /**
   * Holds the state for one sensor tag. Each readNextSample parses that tag's metadata from the
   * blob and loads one line of values from the file, and each getNextDatum* call consumes
   * _datumSize values from that line and advances the clock by one period.
   */
  class parseGoProStream {
    
    private String     _streamName;          // ACCL, GYRO, MAGN, GRAV, etc
    private String     _fileName;
    private Pattern    _metaParsePattern;
    private String     _metaString;          // Meta_String
    private long       _timeStamp;           // Meta_TimeStamp
    private int        _datumSize;           // Meta size=66 samples=3
    private int        _datumTotl;           // Meta count=159 , samples=3
    private float      _period;              // Calculated based on SAMPLE Times* associated with scanned sensor
    private float      _streamTime;          // Left edge of sensor chunk for reads within a block
    private int        _datumCounter ;       // Where are we in chunk?
    private BufferedReader _bufferedReader;
    private Scanner    _streamSample;
  
    private Pattern    _patternTimeStamp;
    private Pattern    _patternDatumTotl;
    private Pattern    _patternDatumSize;
  
    parseGoProStream (String strmName, String fileStr) throws IOException {
      // \d* can match nothing; an empty capture then gives the long sentinel.
      _patternTimeStamp         = Pattern.compile("TimeStamp = (\\d*)");
      _streamName = strmName;
      _fileName = fileStr;
      // The reader stays open for the life of the object, and each readNextSample takes one line
      // from it.
      _bufferedReader = new BufferedReader(new FileReader(fileStr));
      
      /*  To get Accl info use format such as this following:
       *  [\d\D]*(NestedSignalStream[\d\D]+?- Tag 'ACCL',.+?\))
       */
      _metaParsePattern     = Pattern.compile(
          "[\\d\\D]*("
          + "NestedSignalStream"     // Stream start marker
          + "[\\d\\D]+?- Tag \\'"
          +   strmName
          + "\\',.+?\\))"
      );
      // The greedy [\d\D]* selects the last occurrence of the tag in the text. The ".* count=" and
      // the trailing ".+" must stay on that line, because '.' does not match a line break.
      _patternDatumTotl = Pattern.compile(
          "[\\d\\D]*"
          +   strmName
          + ".* count=([\\d]+).+"        
      );
      _patternDatumSize = Pattern.compile(
          "[\\d\\D]*"
          +   strmName
          + ".* size=([\\d]+).+"        
      );
      
    }
      
    public void readNextSample (
        float         sampleTime,     // Sample start time
        float         sampleDuratn,   // Sample duration
        String        sampleString    // Data from parseGoPro
      ) throws IOException {
      // If the tag is absent from the blob, _metaString is empty and the three fields below
      // receive sentinel values.
      _metaString    =  getStringFromRegEx(_metaParsePattern, sampleString, 1);
      _timeStamp  =  getLongFromRegEx(_patternTimeStamp, _metaString, 1);
      _datumTotl  =  getIntFromRegEx (_patternDatumTotl, _metaString, 1);
      // Half of the parsed size, so size=6 gives three values per datum.
      _datumSize  =  getIntFromRegEx (_patternDatumSize, _metaString, 1) / 2;
      // Takes one line per sample; at end of file readLine returns null and creating the Scanner
      // throws a NullPointerException.
      _streamSample = new Scanner (_bufferedReader.readLine());
      // Skips leading letters and whitespace so that the first token the Scanner sees is a number.
      _streamSample.skip("[a-zA-Z\\s]*");
      // Spreads the sample's duration evenly over its datums; a duration of 1.0 with count=200
      // gives 0.005.
      _period = sampleDuratn / _datumTotl;
      // The clock and counter restart at the sample's start on each call.
      _streamTime = sampleTime;
      _datumCounter = 0;
    }
  
    public void reset () throws IOException {
      _bufferedReader.close();
      _bufferedReader = new BufferedReader(new FileReader(_fileName));
    }
    
    /**
     * Called before reading each datum, so after the k-th read the reported time is sampleTime + k
     * * period; with a start of 2.0 and a period of 0.005, the first read moves it to 2.005.
     */
    public void updtStrmTimeCnt () {
      _streamTime += _period;
      _datumCounter++;
    }
  
    /**
     * With count=3, this is true for counters 0, 1 and 2, so exactly three datums count as valid.
     */
    public boolean isStreamValid () {
      if (_datumCounter < _datumTotl) {
        return true;
      }
      return false;
    }
    
    public int getSampleDataCnt() {
      return _datumTotl;
    }
    
    public float getNextDatumTime() {
      return _streamTime;
    }
    
    public float getStreamPeriod() {
      return _period;
    }
    
    /**
     * These read from the current line only; running out of tokens, or meeting text in the wrong
     * format, throws the Scanner's usual exceptions.
     */
    private int getNextInt () {
      return _streamSample.nextInt(); 
    }
    
    private long getNextLong () {
      return _streamSample.nextLong(); 
    }
   
    private float getNextFloat () {
      return _streamSample.nextFloat(); 
    }
    
    private double getNextDouble () {
      return _streamSample.nextDouble(); 
    }
   
    /**
     * Reads _datumSize consecutive tokens; with a size of 3, a line "1 2 3 4 5 6" gives {1, 2, 3}
     * and then {4, 5, 6}.
     */
    public int[] getNextDatumInts () {
      updtStrmTimeCnt();
      int[] val = new int[_datumSize];
      for (int i = 0; i < _datumSize; i++ ) {
        val[i] = getNextInt();
      }
      return val;
    }
  
    public long[] getNextDatumLongs () {
      updtStrmTimeCnt();
      long[] val = new long[_datumSize];
      for (int i = 0; i < _datumSize; i++ ) {
        val[i] = getNextLong();
      }
      return val;
    }
  
    public float[] getNextDatumFloats () {
      updtStrmTimeCnt();
      float[] val = new float[_datumSize];
      for (int i = 0; i < _datumSize; i++ ) {
        val[i] = getNextFloat();
      }
      return val;
    }
    
    public double[] getNextDatumDoubles () {
      updtStrmTimeCnt();
      double[] val = new double[_datumSize];
      for (int i = 0; i < _datumSize; i++ ) {
        val[i] = getNextDouble();
      }
      return val;
    }
  }
  
  /**
   * Returns -999999 when the pattern finds nothing or captures an empty group.
   */
  protected static int getIntFromRegEx
    (Pattern pattern, String dataString, int groupNumber) {
    String valueStr = getStringFromRegEx
        (pattern, dataString, groupNumber);
    if (!valueStr.isEmpty()){
      return Integer.valueOf(valueStr);
    }
    return -999999;
  }
  
  protected static long getLongFromRegEx
  (Pattern pattern, String dataString, int groupNumber) {
    String valueStr = getStringFromRegEx
        (pattern, dataString, groupNumber);
    if (!valueStr.isEmpty()){
      return Long.valueOf(valueStr);
    }
    return (-999999L);
  }
  
  protected static float getFloatFromRegEx
  (Pattern pattern, String dataString, int groupNumber) {
    String valueStr =
      getStringFromRegEx
          (pattern, dataString, groupNumber);
    if (!valueStr.isEmpty()){
      return Float.valueOf(valueStr);
    }
    return ((float)-999999.);
  }
  
  /**
   * Uses only the first match found, and returns "" when there is none, which the numeric wrappers
   * turn into their sentinels.
   */
  protected static String getStringFromRegEx
    (Pattern pattern, String dataString, int groupNumber) {
    Matcher matcher = pattern.matcher(dataString);
    if (matcher.find()){
      String found = matcher.group(groupNumber);
      return found;
    }
    return "";
  }

  /**
   * The length is taken from vA, so vB must have at least as many elements.
   */
  protected static double dot(double vA[], double vB[]) {
    double dot_ = 0.;
    for (int i = 0; i < vA.length; i++) {
      dot_ = dot_ + vA[i] * vB[i];
    }  
    return dot_;
  }

  /**
   * Scales the array itself and returns the same reference, so the caller's data is changed.
   */
  protected static double[] multInPlace (double scale, double v[]) {
    for (int i = 0; i < v.length; i++) {
      v[i] = v[i] * scale;
    }  
    return v;
  }
  
  /**
   * Returns a new array m0*v0 + m1*v1; the length comes from v0.
   */
  protected static double[] addVectors (
      double m0, double v0[],
      double m1, double v1[]
    )
  {
    double retVal[] = new double[v0.length];
    for (int i = 0; i < v0.length; i++) {
      retVal[i] = m0 * v0[i] + m1 * v1[i];
    }
    return retVal;
  }

  protected static double[] addVectors (
      double m0, double v0[],
      double m1, double v1[],
      double m2, double v2[]
    )
  {
    double retVal[] = new double[v0.length];
    for (int i = 0; i < v0.length; i++) {
      retVal[i] = m0 * v0[i] + m1 * v1[i] + m2 * v2[i];
    }
    return retVal;
  }

  /**
   * For a unit-length u, removes the component of v along u, leaving a vector orthogonal to u;
   * only the first three elements are used.
   */
  protected static double[] subtractProjectionOnUnitVector (double v[], double u[]) {
    double dot = v[0] * u[0] + v[1] * u[1] + v[2] * u[2];
    return new double[] {
        v[0] - dot * u[0],
        v[1] - dot * u[1],
        v[2] - dot * u[2],
    };
  }

/**
 * The right-handed cross product of two 3-vectors.
 */
protected static double[] cross(double vA[], double vB[]) {
  double[] retVal = new double[3];
  retVal[0] = vA[1] * vB[2] - vA[2] * vB[1];
  retVal[1] = vA[2] * vB[0] - vA[0] * vB[2];
  retVal[2] = vA[0] * vB[1] - vA[1] * vB[0];
  return retVal;
}

/**
 * Generates a pair of unit vectors orthogonal to each other and to u.
 */
protected static double[][] orthogonalBasisFromUnitVector (double[] u) {
  // Starts from the x axis. If what remains after the projection has squared length under 0.5, u
  // lies mostly along x, so the y axis is used instead and its remainder is then above 0.5. For u
  // = (1,0,0) this gives (0,1,0), and then u x (0,1,0) = (0,0,1).
  double retVal[][] = new double[2][3];
  retVal[0] = subtractProjectionOnUnitVector(new double[] { 1.,0.,0. }, u);
  double orthgMag2 = dot(retVal[0], retVal[0]);
  if (orthgMag2 < .5) {
    retVal[0] = subtractProjectionOnUnitVector(new double[] { 0.,1.,0. }, u);
    orthgMag2 = dot(retVal[0], retVal[0]);
  }
  multInPlace(1. / Math.sqrt(orthgMag2), retVal[0]);
  // Because u and retVal[0] are orthogonal unit vectors, their cross product is already unit
  // length and needs no normalising.
  retVal[1] = cross(u, retVal[0]);
  return retVal;
}

/**
 * Computes the product of two quaternions.
 */
protected static double[] multQuatrnReglRegl(double[] qa, double[] qb) 
{
  // The Hamilton product with the scalar first; for example i times j gives k, that is (0,1,0,0) x
  // (0,0,1,0) = (0,0,0,1).
  double[] retVal = new double[4];
  retVal[0] = qa[0] * qb[0] - qa[1] * qb[1] - qa[2] * qb[2] - qa[3] * qb[3];
  retVal[1] = qa[0] * qb[1] + qa[1] * qb[0] + qa[2] * qb[3] - qa[3] * qb[2];
  retVal[2] = qa[0] * qb[2] - qa[1] * qb[3] + qa[2] * qb[0] + qa[3] * qb[1];
  retVal[3] = qa[0] * qb[3] + qa[1] * qb[2] - qa[2] * qb[1] + qa[3] * qb[0];
  return retVal;
}

// Product of qa and the conjugate of qb
protected static double[] multQuatrnReglConj(double[] qa, double[] qb) 
  {
  // For unit quaternions, qa * conj(qb) is the rotation that takes qb's orientation to qa's.
  double[] retVal = new double[4];
  retVal[0] =   qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3];
  retVal[1] = - qa[0] * qb[1] + qa[1] * qb[0] - qa[2] * qb[3] + qa[3] * qb[2];
  retVal[2] = - qa[0] * qb[2] + qa[1] * qb[3] + qa[2] * qb[0] - qa[3] * qb[1];
  retVal[3] = - qa[0] * qb[3] - qa[1] * qb[2] + qa[2] * qb[1] + qa[3] * qb[0];
  return retVal;
}

// Product of the conjugate of qa and qb
protected static double[] multQuatrnConjRegl(double[] qa, double[] qb) 
{
  // Row 0 matches multQuatrnReglConj; the vector part has the opposite sign pattern because
  // conj(qa) * qb = conj(conj(qb) * qa).
  double[] retVal = new double[4];
  retVal[0] =   qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3];
  retVal[1] =   qa[0] * qb[1] - qa[1] * qb[0] - qa[2] * qb[3] + qa[3] * qb[2];
  retVal[2] =   qa[0] * qb[2] + qa[1] * qb[3] - qa[2] * qb[0] - qa[3] * qb[1];
  retVal[3] =   qa[0] * qb[3] - qa[1] * qb[2] + qa[2] * qb[1] - qa[3] * qb[0];
  return retVal;
}

// Rotates the vector pv by the quaternion qb
protected static double[] rotatePbyB(double[] pv, double[] qb) 
{
  // First forms p * conj(q) for the pure quaternion p = (0, pv), then takes the vector part of q
  // times that, which is q p q*. For q = (cos45, 0, 0, sin45), pv = (1,0,0) becomes (0,1,0); q
  // must be unit length.
  double[] p_bc = new double[4];
  p_bc[0] = +  pv[0] * qb[1] + pv[1] * qb[2] +  pv[2] * qb[3];
  p_bc[1] =  + pv[0] * qb[0] - pv[1] * qb[3] +  pv[2] * qb[2];
  p_bc[2] =  + pv[0] * qb[3] + pv[1] * qb[0] -  pv[2] * qb[1];
  p_bc[3] = -  pv[0] * qb[2] + pv[1] * qb[1] +  pv[2] * qb[0];
  double rtVl[] = new double[3];
  rtVl[0] =     qb[0] * p_bc[1] + qb[1] * p_bc[0] +  qb[2] * p_bc[3] - qb[3] * p_bc[2];
  rtVl[1] =     qb[0] * p_bc[2] - qb[1] * p_bc[3] +  qb[2] * p_bc[0] + qb[3] * p_bc[1];
  rtVl[2] =     qb[0] * p_bc[3] + qb[1] * p_bc[2] -  qb[2] * p_bc[1] + qb[3] * p_bc[0];
  return rtVl;
}

// Rotates the vector pv back by the quaternion qb
protected static double[] rotateBackPbyB(double[] pv, double[] qb) 
{
  // Forms p * q first and then conj(q) times that, which is q* p q, the inverse of rotatePbyB for
  // a unit q; the earlier example maps (0,1,0) back to (1,0,0).
  double[] p_b = new double[4];
  p_b[0] = -   pv[0] * qb[1] - pv[1] * qb[2] - pv[2] * qb[3];
  p_b[1] =     pv[0] * qb[0] + pv[1] * qb[3] - pv[2] * qb[2];
  p_b[2] = -   pv[0] * qb[3] + pv[1] * qb[0] + pv[2] * qb[1];
  p_b[3] =     pv[0] * qb[2] - pv[1] * qb[1] + pv[2] * qb[0];
  double rtVl[] = new double[3];
  rtVl[0] =     qb[0] * p_b[1] - qb[1] * p_b[0] - qb[2] * p_b[3] + qb[3] * p_b[2];
  rtVl[1] =     qb[0] * p_b[2] + qb[1] * p_b[3] - qb[2] * p_b[0] - qb[3] * p_b[1];
  rtVl[2] =     qb[0] * p_b[3] - qb[1] * p_b[2] + qb[2] * p_b[1] - qb[3] * p_b[0];
  return rtVl;
}

/**
 * Builds the unit quaternion (1+uy, -uz, 0, ux) for a unit vector uv. For uv = (1,0,0) it gives
 * (1,0,0,1)/sqrt(2), and rotateBackPbyB then sends uv to (0,-1,0). Near uy = -1 the norm
 * approaches zero, so a half-turn about z is returned instead.
 */
protected static double[] quaternionFromRotOfUnitVectorToNegativeAxis1(double[] uv) {
  if (uv[1] < -.99999) { return new double[] {0.,0., 0., 1.}; }
  double norm = Math.sqrt((1. + uv[1]) * (1. + uv[1]) + uv[2] * uv[2] + uv[0]*uv[0]);
  return new double[] {(1. + uv[1]) / norm, - uv[2] / norm, 0., uv[0] / norm};
}

/**
 * The row-major 3x3 matrix that acts like rotatePbyB for a unit quaternion; (1,0,0,0) gives the
 * identity.
 */
protected static double[] rotationMtrxFromQuaternion(double[] q) {
  double aa = q[0] * q[0];
  double ab = q[0] * q[1];
  double ac = q[0] * q[2];
  double ad = q[0] * q[3];
  double bb = q[1] * q[1];
  double bc = q[1] * q[2];
  double bd = q[1] * q[3];
  double cc = q[2] * q[2];
  double cd = q[2] * q[3];
  double dd = q[3] * q[3];
  return new double[] { 
      aa + bb - cc - dd, 2 * (bc - ad)    , 2 * (bd + ac)    ,
      2 * (bc + ad)    , aa - bb + cc - dd, 2 * (cd - ab)    ,
      2 * (bd - ac)    , 2 * (cd + ab)    , aa - bb - cc + dd
  };
}

/**
 * Each component's size comes from a combination of the diagonal entries, and the signs of x, y
 * and z come from the matching off-diagonal differences, with w kept non-negative. Only element
 * [0] of each get is read, so a single-channel 3x3 Mat is expected; the identity gives (1,0,0,0).
 */
protected static double[] quaternionFromRotationMtrx(Mat rM) {
  double w;
  double x;
  double y;
  double z;
  double t = rM.get(0, 0)[0] + rM.get(1,1)[0] + rM.get(2,2)[0];
   double r = Math.sqrt(1+ t);
   w = r / 2;
   x = Math.sqrt(1 + rM.get(0, 0)[0] - rM.get(1,1)[0] - rM.get(2,2)[0]) / 2;
   if (rM.get(2,1)[0] - rM.get(1,2)[0] < 0) {
     x = -x;
   }
   y = Math.sqrt(1 - rM.get(0, 0)[0] + rM.get(1,1)[0] - rM.get(2,2)[0]) / 2;
   if (rM.get(0,2)[0] - rM.get(2,0)[0] < 0) {
     y = -y;
   }
   z = Math.sqrt(1 - rM.get(0, 0)[0] - rM.get(1,1)[0] + rM.get(2,2)[0]) / 2;
   if (rM.get(1,0)[0] - rM.get(0,1)[0] < 0) {
     z = -z;
   }
  return new double[] { w, x, y, z};
}

}
