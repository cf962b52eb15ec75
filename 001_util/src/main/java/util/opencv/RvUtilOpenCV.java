/*
 * Estimates the pose of a photo relative to panoramic scan stations. It matches OpenCV features
 * between a station panorama and the photo, lifts the panorama keypoints to 3D through a depth
 * buffer, and solves a perspective-n-point problem in two RANSAC passes. The pick methods try
 * several photo sizes or stations and keep the candidate with the highest trustworthiness, while
 * the median helpers reject outlier candidates by inlier count and by pairwise rotation and
 * translation distances. ImageFeatures caches downscaled images, keypoints and descriptors on disk
 * per station, KeyPointStore turns keypoints into relative or undistorted pinhole coordinates, and
 * IntrinsicInfo carries the lens model. Keypoints must stay tied to the image size they were
 * detected on, because relative positions are computed by dividing by that size.
 */
package util.opencv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.AgastFeatureDetector;
import org.opencv.features2d.BRISK;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FastFeatureDetector;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.Features2d;
import org.opencv.features2d.GFTTDetector;
import org.opencv.features2d.KAZE;
import org.opencv.features2d.MSER;
import org.opencv.features2d.ORB;
import org.opencv.features2d.SIFT;
import org.opencv.highgui.HighGui;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

import pov.RvLocator;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.logging.Rvlog;

public class RvUtilOpenCV {

    /**
     * Shared default descriptor choice; in initiateMatcher, SIFT pairs with the FLANN-based
     * matcher.
     */
    static public FeatureDescriptor s_featureDescriptorDEFAULT = FeatureDescriptor.SIFT;

    /**
     * Lens models that decide how KeyPointStore maps keypoints. PANORAMIC uses relative positions,
     * and PINHOLE1000 treats points as already in a pinhole frame with focal length 1000 and
     * origin at zero. PINHOLE and RADIAL go through undistortPoints, and FISHEYE goes through the
     * fisheye model.
     */
    static public enum CameraLensDescriptor{PANORAMIC, PINHOLE1000, PINHOLE, RADIAL, FISHEYE};
    /**
     * Descriptor kinds accepted by initiateMatcher; initiateDetector has no case for
     * BriefDescriptorExtractor or BEBLID and returns null for them.
     */
    static public enum FeatureDescriptor	{SIFT, AKAZE, BriefDescriptorExtractor, BRISK, AGAST,
        FAST, GFTT, KAZE, MSER, ORB, BEBLID};

    /**
     * Treats an image as blurred when the standard deviation of its grayscale Laplacian falls
     * below 11. Strong edges give large positive and negative Laplacian responses and so a wide
     * spread, while a soft image stays close to zero everywhere. The RGB-to-gray conversion
     * expects a three- or four-channel input.
     */
    public static boolean isBlurred(final Mat imageColor) {

        Mat imageGray = new Mat();//grayscale
        Mat imageLplc = new Mat();//Laplacian of the grayscale image

        // Convert this image to a gray scale
        Imgproc.cvtColor(imageColor, imageGray, Imgproc.COLOR_RGB2GRAY);
        // CV_16S keeps the negative second-derivative values that an 8-bit unsigned result would
        // clip to zero, so the spread reflects both sides of each edge.
        Imgproc.Laplacian(imageGray, imageLplc, CvType.CV_16S);

        MatOfDouble avg = new MatOfDouble();
        MatOfDouble std = new MatOfDouble();
        // For a single-channel input both outputs are 1x1, and only the standard deviation is read
        // below.
        Core.meanStdDev(imageLplc, avg, std);

        double stdValue = std.get(0, 0)[0];
        // Threshold example: a Laplacian spread of 8.5 counts as blurred, while 11.0 or more
        // counts as sharp.
        if (stdValue < 11.0) {
            return true;  // we have a blurry image
        } else {
            return false; // we have a sharp image
        }
    }

    /**
     * Convenience overload that tries the photo at 1/3, 1/5 and 1/9 of its linear size.
     */
    protected static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(final Path pathRoot,
                                                                  final String imgStr, final int[] scanStations,
                                                                  final Feature2D detector, final DescriptorMatcher matcher,
                                                                  final Mat cameraImage, final IntrinsicInfo cameraIntrinsics) {
        final float[] divisors = {3.0f, 5.0f, 9.0f};
        return pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, cameraImage, cameraIntrinsics, divisors);
    }

    /**
     * Detects photo features once per divisor. For each station it then loads the cached panorama
     * features and the depth buffer, scales the camera matrix to each photo size, and estimates
     * one pose per size. The pose with the highest trustworthiness over all stations and sizes
     * wins and is tagged with its station. Only the first three divisors are read. If reading a
     * depth image throws, the best pose so far is returned and later stations are not tried; a
     * missing panorama image makes readImageFromDisk throw IllegalArgumentException.
     */
    public static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(final Path pathRoot,
                                                                  final String imgStr, final int[] scanStations,
                                                                  final Feature2D detector, final DescriptorMatcher matcher,
                                                                  final Mat cameraImage, final IntrinsicInfo cameraIntrinsics,
                                                                  final float[] divisors) {

        String tmpHdr = "tmp\\tmpB_";

        final float imageSizeDivisorA = divisors[0], imageSizeDivisorB = divisors[1], imageSizeDivisorC = divisors[2];

        ImageFeatures img2dFtrsA = new ImageFeatures();
        // Pixel budget is the area divided by the divisor squared. Example: a 4000x3000 photo with
        // divisor 3 gives 12,000,000 / 9 = 1,333,333 pixels, so resizeAndDetect shrinks it by
        // sqrt(1/9) = 1/3 to about 1333 by 1000.
        img2dFtrsA.resizeAndDetect(cameraImage, detector, (int) (cameraImage.size(0) * cameraImage.size(1) / imageSizeDivisorA / imageSizeDivisorA));
        ImageFeatures img2dFtrsB = new ImageFeatures();
        img2dFtrsB.resizeAndDetect(cameraImage, detector, (int) (cameraImage.size(0) * cameraImage.size(1) / imageSizeDivisorB / imageSizeDivisorB));
        ImageFeatures img2dFtrsC = new ImageFeatures();
        img2dFtrsC.resizeAndDetect(cameraImage, detector, (int) (cameraImage.size(0) * cameraImage.size(1) / imageSizeDivisorC / imageSizeDivisorC));

        // Baseline for the comparisons below: any computed pose with higher trustworthiness
        // replaces it, so when nothing beats it this empty-matrix result is returned.
        TransformationMatrixImg1ToImg2 transferMtrxBest = new TransformationMatrixImg1ToImg2(new Mat());

        // iterate over scanStations and find the best result
        for (int iScan3d : scanStations) {

            // imgStr is a String.format pattern that receives the station number.
            final Mat imgFull = readImageFromDisk(pathRoot, imgStr, iScan3d);

            // Panorama features are cached under tmp\tmpB_ plus the station number and limited to
            // 8388608 (2^23) pixels. The cache file names include neither the detector nor the
            // pixel limit, so files written with other settings are read back unchanged.
            ImageFeatures ftrs3d = new ImageFeatures(pathRoot, tmpHdr, iScan3d, imgFull, 8388608,
                    detector);

            // Per-station depth image path relative to pathRoot, using Windows separators; the one
            // station number fills both placeholders.
            Path img3dDpthPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3d));
            Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3d));
            RvLocator loc3d = new RvLocator(img3dLocPath);
            loc3d.load(null, null, null);

            // read depth image
            BufferedImage img3dDepth;
            try {
                img3dDepth = ImageIO.read(img3dDpthPath.toFile());
            } catch (IOException e) {
                Rvlog.logger.error("Cannot read depth image!");
                return transferMtrxBest;
            }
            RvDepthBufferPano depthBufferImg3d =
                    RvDepthBufferPano.create(img3dDepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);


            // The divisor shrinks the photo in both axes, so fx, fy, cx and cy shrink by the same
            // factor and the last row stays 0 0 1. Example: fx 3000 and cx 2000 with divisor 5
            // become 600 and 400. The skew entry is written as zero.
            Mat cM0 = cameraIntrinsics._cameraMtrx;
            Mat cMA = new Mat(3, 3, CvType.CV_32F);
            final float iSDA = imageSizeDivisorA;
            Mat cMB = new Mat(3, 3, CvType.CV_32F);
            final float iSDB = imageSizeDivisorB;
            Mat cMC = new Mat(3, 3, CvType.CV_32F);
            final float iSDC = imageSizeDivisorC;

            cMA.put(0, 0, new double[]{cM0.get(0, 0)[0]/iSDA, 0.0, cM0.get(0, 2)[0]/iSDA,
                    0.0, cM0.get(1, 1)[0]/iSDA, cM0.get(1, 2)[0]/iSDA,
                    0.0, 0.0, 1.0});
            cMB.put(0, 0, new double[]{cM0.get(0, 0)[0]/iSDB, 0.0, cM0.get(0, 2)[0]/iSDB,
                    0.0, cM0.get(1, 1)[0]/iSDB, cM0.get(1, 2)[0]/iSDB,
                    0.0, 0.0, 1.0});
            cMC.put(0, 0, new double[]{cM0.get(0, 0)[0]/iSDC, 0.0, cM0.get(0, 2)[0]/iSDC,
                    0.0, cM0.get(1, 1)[0]/iSDC, cM0.get(1, 2)[0]/iSDC,
                    0.0, 0.0, 1.0});

            // Distortion coefficients are shared unchanged across sizes because OpenCV applies
            // them to normalized coordinates, which do not depend on image scale.
            IntrinsicInfo intrinsicsA = new IntrinsicInfo(cMA, cameraIntrinsics._distCoeffs, cameraIntrinsics._type);
            IntrinsicInfo intrinsicsB = new IntrinsicInfo(cMB, cameraIntrinsics._distCoeffs, cameraIntrinsics._type);
            IntrinsicInfo intrinsicsC = new IntrinsicInfo(cMC, cameraIntrinsics._distCoeffs, cameraIntrinsics._type);

            // numTry and numTryMax of 1 mean a single match-and-solve attempt per size, with no
            // reruns.
            TransformationMatrixImg1ToImg2 transferMtrxA = buildThenPickTransferFromKeypointMatches(
                    depthBufferImg3d, ftrs3d, img2dFtrsA, intrinsicsA, matcher, 1, 1);
            TransformationMatrixImg1ToImg2 transferMtrxB = buildThenPickTransferFromKeypointMatches(
                    depthBufferImg3d, ftrs3d, img2dFtrsB, intrinsicsB, matcher, 1, 1);
            TransformationMatrixImg1ToImg2 transferMtrxC = buildThenPickTransferFromKeypointMatches(
                    depthBufferImg3d, ftrs3d, img2dFtrsC, intrinsicsC, matcher, 1, 1);

            // Strict less-than keeps the earlier candidate on ties: size A beats B and C, and
            // earlier stations beat later ones, at equal trustworthiness.
            if (transferMtrxBest.getTrustworthiness() < transferMtrxA.getTrustworthiness()) {
                transferMtrxBest = transferMtrxA;
                transferMtrxBest.setStationID(iScan3d);
            }
            if (transferMtrxBest.getTrustworthiness() < transferMtrxB.getTrustworthiness()) {
                transferMtrxBest = transferMtrxB;
                transferMtrxBest.setStationID(iScan3d);
            }
            if (transferMtrxBest.getTrustworthiness() < transferMtrxC.getTrustworthiness()) {
                transferMtrxBest = transferMtrxC;
                transferMtrxBest.setStationID(iScan3d);
            }

        }

        return transferMtrxBest;
    }

    /**
     * Variant for a photo described only by one focal length. The principal point is taken as the
     * image centre and distortion as zero, because getPointListsFromKeypointMatchesOnPinHoleImage
     * re-centres photo keypoints and the camera matrix has principal point 0. The fixed divisors
     * 3, 5 and 9 scale both the photo and the focal length.
     */
    protected static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(final Path pathRoot,
                                                                  final String imgStr, final int[] scanStations,
                                                                  final Feature2D detector, final DescriptorMatcher matcher,
                                                                  final Mat img2Dpnhl, final float focalLength) {

        String tmpHdr = "tmp\\tmpB_";

        final float imageSizeDivisorA = 3.0f, imageSizeDivisorB = 5.0f, imageSizeDivisorC = 9.0f;

        // Keypoints detected on these copies stay in the scaled image's pixel frame, which is why
        // each copy's own size is passed to the point-list builder below.
        final Mat img2DpnhlSmallA = imageScaleDownWithCheck(img2Dpnhl,
                (int) (img2Dpnhl.size(0) * img2Dpnhl.size(1) / imageSizeDivisorA / imageSizeDivisorA));
        final Mat img2DpnhlSmallB = imageScaleDownWithCheck(img2Dpnhl,
                (int) (img2Dpnhl.size(0) * img2Dpnhl.size(1) / imageSizeDivisorB / imageSizeDivisorB));
        final Mat img2DpnhlSmallC =	imageScaleDownWithCheck(img2Dpnhl,
                (int) (img2Dpnhl.size(0) * img2Dpnhl.size(1) / imageSizeDivisorC / imageSizeDivisorC));


        Mat desc_img2dA = new Mat();
        MatOfKeyPoint kpts_img2dA = new MatOfKeyPoint();
        Mat desc_img2dB = new Mat();
        MatOfKeyPoint kpts_img2dB = new MatOfKeyPoint();
        Mat desc_img2dC = new Mat();
        MatOfKeyPoint kpts_img2dC = new MatOfKeyPoint();
        // An empty Mat mask means detection over the whole image.
        detector.detectAndCompute(img2DpnhlSmallA, new Mat(), kpts_img2dA, desc_img2dA);
        detector.detectAndCompute(img2DpnhlSmallB, new Mat(), kpts_img2dB, desc_img2dB);
        detector.detectAndCompute(img2DpnhlSmallC, new Mat(), kpts_img2dC, desc_img2dC);

        TransformationMatrixImg1ToImg2 transferMtrxBest = new TransformationMatrixImg1ToImg2(new Mat());

        // iterate over scanStations and find the best result
        for (int iScan3D : scanStations) {

            final Mat imgFull = readImageFromDisk(pathRoot, imgStr, iScan3D);

            ImageFeatures ftrs3D = new ImageFeatures(pathRoot, tmpHdr, iScan3D, imgFull, 8388608,
                    detector);

            Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3D));
            Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3D));
            RvLocator loc3D = new RvLocator(img3DLoc_path);
            loc3D.load(null, null, null);

            // read depth image
            BufferedImage img3Ddepth;
            try {
                img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
            } catch (IOException e) {
                Rvlog.logger.error("Cannot read depth image!");
                return transferMtrxBest;
            }
            RvDepthBufferPano depthBufferImg3D =
                    RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);

            // The focal length is divided by the same divisor as the image, e.g. 2400 px at
            // divisor 3 gives 800 px for the one-third-size photo.
            TransformationMatrixImg1ToImg2 transferMtrxA = getPointListsFromKeypointMatchesOnPinHoleImag(
                    depthBufferImg3D,
                    ftrs3D._image.size(),
                    img2DpnhlSmallA.size(),
                    ftrs3D._kptsImg,
                    kpts_img2dA,
                    ftrs3D._descImg,
                    desc_img2dA,
                    focalLength / imageSizeDivisorA,
                    matcher,
                    1, 1);
            TransformationMatrixImg1ToImg2 transferMtrxB = getPointListsFromKeypointMatchesOnPinHoleImag(
                    depthBufferImg3D,
                    ftrs3D._image.size(),
                    img2DpnhlSmallB.size(),
                    ftrs3D._kptsImg,
                    kpts_img2dB,
                    ftrs3D._descImg,
                    desc_img2dB,
                    focalLength / imageSizeDivisorB,
                    matcher,
                    1, 1);
            TransformationMatrixImg1ToImg2 transferMtrxC = getPointListsFromKeypointMatchesOnPinHoleImag(
                    depthBufferImg3D,
                    ftrs3D._image.size(),
                    img2DpnhlSmallC.size(),
                    ftrs3D._kptsImg,
                    kpts_img2dC,
                    ftrs3D._descImg,
                    desc_img2dC,
                    focalLength / imageSizeDivisorC,
                    matcher,
                    1, 1);

            if (transferMtrxBest.getTrustworthiness() < transferMtrxA.getTrustworthiness()) {
                transferMtrxBest = transferMtrxA;
                transferMtrxBest.setStationID(iScan3D);
            }
            if (transferMtrxBest.getTrustworthiness() < transferMtrxB.getTrustworthiness()) {
                transferMtrxBest = transferMtrxB;
                transferMtrxBest.setStationID(iScan3D);
            }
            if (transferMtrxBest.getTrustworthiness() < transferMtrxC.getTrustworthiness()) {
                transferMtrxBest = transferMtrxC;
                transferMtrxBest.setStationID(iScan3D);
            }

        }

        return transferMtrxBest;
    }

    /**
     * Refines an earlier result on one known station by sweeping the photo scale. Each pass
     * shrinks the photo's linear size by 0.9, detects features again and solves a pose with the
     * focal length scaled the same way, keeping whichever pose beats transferMtrxPrev. Panorama
     * features use their own cache header tmp\tmpA_ and a larger limit of 52428800 pixels (50 x
     * 2^20). If reading the depth image throws, an empty zero-inlier matrix is returned instead of
     * transferMtrxPrev.
     */
    protected static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScalings(final Path pathRoot,
                                                                     final Feature2D detector, final DescriptorMatcher matcher,
                                                                     final Mat img2Dpnhl, final float focalLength,
                                                                     final TransformationMatrixImg1ToImg2 transferMtrxPrev,
                                                                     final String imgStr, final int scanStation) {

        // The previous result is the baseline, so apart from a failed depth read the method
        // returns nothing less trustworthy than it.
        TransformationMatrixImg1ToImg2 transferMtrxBest = transferMtrxPrev;
        String tmpHdr = "tmp\\tmpA_";

        final Mat imgFull = readImageFromDisk(pathRoot, imgStr, scanStation);

        ImageFeatures ftrs3D = new ImageFeatures(pathRoot, tmpHdr, scanStation, imgFull, 52428800,
                detector);

        Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", scanStation));

        // read depth image
        BufferedImage img3Ddepth;
        try {
            img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
        } catch (IOException e) {
            Rvlog.logger.error("Cannot read depth image!");
            return new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
        }
        RvDepthBufferPano depthBufferImg3D =
                RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);

        // try successively smaller scalings of the pinhole image
        for (float iScale = 1.0f; iScale > 0.1; iScale *= 0.9) {

            // Scales run 1.0, 0.9, 0.81 and so on until the float product reaches 0.1 or below,
            // which gives 22 passes (0.9^21 ≈ 0.109 still runs, 0.9^22 ≈ 0.098 ends). At scale 1.0
            // the budget equals the image size, so imageScaleDownWithCheck returns the original
            // Mat.
            final Mat img2DpnhlDown = imageScaleDownWithCheck(img2Dpnhl,
                    (int) (img2Dpnhl.size(0) * img2Dpnhl.size(1) * iScale * iScale));

            Mat desc_img2d = new Mat();
            MatOfKeyPoint kpts_img2d = new MatOfKeyPoint();
            detector.detectAndCompute(img2DpnhlDown, new Mat(), kpts_img2d, desc_img2d);

            TransformationMatrixImg1ToImg2 transferMtrx = getPointListsFromKeypointMatchesOnPinHoleImag(
                    depthBufferImg3D,
                    ftrs3D._image.size(),
                    img2DpnhlDown.size(),
                    ftrs3D._kptsImg,
                    kpts_img2d,
                    ftrs3D._descImg,
                    desc_img2d,
                    focalLength * iScale,
                    matcher,
                    1, 1);

            // The station ID is rewritten on each new winner; here it is always scanStation.
            if (transferMtrxBest.getTrustworthiness() < transferMtrx.getTrustworthiness()) {
                transferMtrxBest = transferMtrx;
                transferMtrxBest.setStationID(scanStation);
            }
        }

        return transferMtrxBest;
    }

    /**
     * Estimates one pose from cached panorama features and photo features taken with a calibrated
     * lens. Panorama keypoints become relative positions looked up in the depth buffer, photo
     * keypoints are undistorted into a zero-centred pinhole frame, and solvePnPRansac runs on the
     * pairs. Attempts repeat up to numTryMax times to fill numTry accepted slots, and the median
     * of the slots is returned.
     */
    protected static TransformationMatrixImg1ToImg2 buildThenPickTransferFromKeypointMatches(
            RvDepthBufferPano depthBufferImg3D,
            ImageFeatures ftrs3d, ImageFeatures ftrs2d,
            IntrinsicInfo cam2D, DescriptorMatcher matcher, final int numTry, final int numTryMax) {

        TransformationMatrixImg1ToImg2 transfer_matrices[] = new TransformationMatrixImg1ToImg2[numTry];

        // Zero distortion, since KeyPointStore has already undistorted the photo points and the
        // solver must not apply the lens model a second time.
        MatOfDouble distCoeffs = new MatOfDouble(new double[4]);
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        Mat inliers = new Mat();
        MatOfPoint3f matPts3dImg1 = new MatOfPoint3f();
        MatOfPoint2f matPts2dImg2 = new MatOfPoint2f();
        List<MatOfDMatch> knn_matches = new ArrayList<>();

        // IntrinsicInfo(Size) stores the panorama width and height in the principal-point slots,
        // and getRelativePoint divides by them to get fractions from 0 to 1. The size must
        // therefore be that of the cached, possibly downscaled image the keypoints were detected
        // on.
        KeyPointStore img3dKeyPoints = new KeyPointStore(ftrs3d._kptsImg, new IntrinsicInfo(ftrs3d._image.size()));
        KeyPointStore img2dKeyPoints = new KeyPointStore(ftrs2d._kptsImg, cam2D);

        // Slot i_cnt is overwritten on each rerun until its pose passes isValid(10, -1.0) or
        // i_rerun has reached i_cnt + numTry. Example with numTry 2 and numTryMax 6: invalid
        // results at reruns 0 and 1 are overwritten, slot 0 is accepted at rerun 2 (0 + 2 <= 2),
        // and slot 1 is accepted at rerun 3 even if invalid (1 + 2 <= 3).
        for(int i_rerun = 0, i_cnt = 0; (i_rerun < numTryMax) && (i_cnt < numTry); ++i_rerun) {

            // Two nearest neighbours per panorama descriptor feed the ratio test. The panorama is
            // the query and the photo the train set, so queryIdx indexes panorama keypoints and
            // trainIdx indexes photo keypoints.
            matcher.knnMatch(ftrs3d._descImg, ftrs2d._descImg, knn_matches, 2);

            // Both output Mats are refilled with fromList on every rerun rather than appended to.
            getPointListsFromKeypointMatches(depthBufferImg3D, img3dKeyPoints,
                    img2dKeyPoints, knn_matches, matPts3dImg1, matPts2dImg2);

            // _pinHoleMt is created inside getMatOfPointPinhole during the call above, so this
            // order matters. It is still null if no call so far produced a surviving match; the
            // solver then throws inside its try block and reports false.
            boolean is_matrix_found = buildTransformationParametersFrom_3D_2D_Pairs(matPts3dImg1,
                    matPts2dImg2, img2dKeyPoints._pinHoleMt, distCoeffs, rvec, tvec, inliers);

            if (!is_matrix_found) {
                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
            } else {

                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(rvec, tvec, inliers.height(), 0.0f);
            }
            // The recorded focal length is fx of the pinhole matrix, which
            // getPointListsFromKeypointMatches sets to 2.5 times the lens's larger image
            // dimension.
            if (img2dKeyPoints._pinHoleMt != null) {
                transfer_matrices[i_cnt].setFocalLength((float)img2dKeyPoints._pinHoleMt.get(0, 0)[0]);
            }
            // if the transferMatrix is valid (in the right range), accept it
            if (transfer_matrices[i_cnt].isValid(10, -1.0) || (i_cnt + numTry) <= i_rerun) {
                i_cnt++;
            }

        }

        // Slots never reached because numTryMax ran out get an empty placeholder, so the median
        // sees no null entries.
        for(int i_cnt = 0; i_cnt < numTry; ++i_cnt) {
            if (transfer_matrices[i_cnt] == null) {
                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(new Mat());
            }
        }

        // With numTry 1 the single slot comes back unchanged, since the median of one candidate is
        // that candidate.
        return getMedianTrasformationMatrix(transfer_matrices);
    }

    /**
     * Overload that allows three attempts per wanted result, e.g. numTry 2 allows up to 6
     * attempts.
     */
    protected static TransformationMatrixImg1ToImg2 getPointListsFromKeypointMatchesOnPinHoleImag( RvDepthBufferPano depthBufferImg3D,
                                                                                   Size img1Sz, Size img2Sz, MatOfKeyPoint kptsImg1,
                                                                                   MatOfKeyPoint kptsImg2, Mat descImg3D, Mat descImg2D, float focalLength,
                                                                                   DescriptorMatcher matcher, final int numTry) {

        final int numTryMax = numTry * 3;
        return getPointListsFromKeypointMatchesOnPinHoleImag( depthBufferImg3D,
                img1Sz, img2Sz, kptsImg1, kptsImg2, descImg3D, descImg2D, focalLength, matcher, numTry, numTryMax);
    }

    /**
     * Same retry and median scheme as buildThenPickTransferFromKeypointMatches, but for a photo
     * described only by one focal length. The camera matrix has fx = fy = focalLength and
     * principal point 0, matching the re-centred photo keypoints.
     */
    protected static TransformationMatrixImg1ToImg2 getPointListsFromKeypointMatchesOnPinHoleImag( RvDepthBufferPano depthBufferImg3D,
                                                                                   Size img1Sz, Size img2Sz, MatOfKeyPoint kptsImg1,
                                                                                   MatOfKeyPoint kptsImg2, Mat descImg3D, Mat descImg2D, float focalLength,
                                                                                   DescriptorMatcher matcher, final int numTry, final int numTryMax) {

        float arrCamArg[] = {focalLength, 0.0f, 0.0f, 0.0f, focalLength, 0.0f, 0.0f, 0.0f, 1.0f};
        Mat cameraMatrix = new Mat(3, 3, CvType.CV_32F);
        cameraMatrix.put(0, 0, arrCamArg);

        TransformationMatrixImg1ToImg2 transfer_matrices[] = new TransformationMatrixImg1ToImg2[numTry];

        MatOfDouble distCoeffs = new MatOfDouble(new double[4]);
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        Mat inliers = new Mat();
        MatOfPoint3f matPts3dImg1 = new MatOfPoint3f();
        MatOfPoint2f matPts2dImg2 = new MatOfPoint2f();
        List<MatOfDMatch> knn_matches = new ArrayList<>();


        for(int i_rerun = 0, i_cnt = 0; (i_rerun < numTryMax) && (i_cnt < numTry); ++i_rerun) {

            matcher.knnMatch(descImg3D, descImg2D, knn_matches, 2);

            // Builds the pairs from raw keypoint Mats and image sizes instead of KeyPointStore, so
            // no undistortion takes place.
            getPointListsFromKeypointMatchesOnPinHoleImage(depthBufferImg3D, img1Sz, img2Sz, kptsImg1,
                    kptsImg2, knn_matches, matPts3dImg1, matPts2dImg2);

            boolean is_matrix_found = buildTransformationParametersFrom_3D_2D_Pairs(matPts3dImg1,
                    matPts2dImg2, cameraMatrix, distCoeffs, rvec, tvec, inliers);

            if (!is_matrix_found) {
                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
            }
            else {
                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(rvec, tvec, inliers.height(), 0.0f);
            }
            // The focal length is stored even on failed poses, so each candidate records which
            // scale produced it.
            transfer_matrices[i_cnt].setFocalLength(focalLength);

            // if the transferMatrix is valid (in the right range), accept it
            if (transfer_matrices[i_cnt].isValid(10, -1.0) || (i_cnt + numTry <= i_rerun)) {
                i_cnt++;
            }

        }

        for(int i_cnt = 0; i_cnt < numTry; ++i_cnt) {
            if (transfer_matrices[i_cnt] == null) {
                transfer_matrices[i_cnt] = new TransformationMatrixImg1ToImg2(new Mat());
            }
        }

        return getMedianTrasformationMatrix(transfer_matrices);
    }


    /**
     * Median of up to numTry poses between a spherical panorama with depth and a second spherical
     * image. Precomputed keypoints and descriptors are reused, so each rerun repeats only the
     * matching and the pose search.
     */
    static public TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(
            Mat img3Dsphr, Mat img2Dsphr, final @NotNull RvDepthBufferPano depthBufferImg3D,
            MatOfKeyPoint kpts_img3D, MatOfKeyPoint kpts_img2D,
            Mat desc_img3D, Mat desc_img2D, DescriptorMatcher matcher, final int numTry) {

        final int numTryMax = numTry * 3;
        TransformationMatrixImg1ToImg2 transfer_matrices[] = new TransformationMatrixImg1ToImg2[numTry];
        List<MatOfDMatch> knn_matches = new ArrayList<>();

        for(int i_rerun = 0, i_cnt = 0; (i_rerun < numTryMax) && (i_cnt < numTry); ++i_rerun) {

            matcher.knnMatch(desc_img3D, desc_img2D, knn_matches, 2);

            // Each attempt evaluates 18 virtual pinhole headings and already returns their median,
            // so the final result is a median of medians.
            transfer_matrices[i_cnt] = getGlobalTransformImgSphrcl3dToImgSphrcl2dFromMatches(
                    img3Dsphr, img2Dsphr, depthBufferImg3D, kpts_img3D, kpts_img2D, knn_matches);

            // if the transferMatrix is valid (in the right range), accept it
            if (transfer_matrices[i_cnt].isValid(10, -1.0) || (i_cnt + numTry <= i_rerun)) {
                i_cnt++;
            }

        }

        return getMedianTrasformationMatrix(transfer_matrices);
    }

    /**
     * Same retry scheme, but every attempt reruns the whole pipeline on the full images, including
     * downscaling, SIFT detection and matching.
     */
    public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2dMedian(Mat img3Dsphr_full,
                                                                                   Mat img2Dsphr_full, RvDepthBufferPano depthBufferImg3D, final int numTry) {

        final int numTryMax = numTry * 3;
        TransformationMatrixImg1ToImg2 transfer_matrices[] = new TransformationMatrixImg1ToImg2[numTry];

        for(int i_rerun = 0, i_cnt = 0; (i_rerun < numTryMax) && (i_cnt < numTry); ++i_rerun) {
            transfer_matrices[i_cnt] = getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);

            // if the transferMatrix is valid (in the right range), accept it
            if (transfer_matrices[i_cnt].isValid(10, -1.0) || (i_cnt + numTry <= i_rerun)) {
                i_cnt++;
            }

        }

        return getMedianTrasformationMatrix(transfer_matrices);
    }

    /**
     * Picks a representative pose. Candidates with at most a tenth of the best inlier count are
     * dropped first. While more than four remain, each pass drops the candidate with the largest
     * summed rotation distance and then the one with the largest summed translation distance. Of
     * the survivors, the one with the smallest summed rotation distance to the others is returned.
     * Candidates failing isValid with 10 inliers get distances of 360 degrees and 1e100, so their
     * row sums are large and they are removed early.
     */
    public static TransformationMatrixImg1ToImg2 getMedianTrasformationMatrix(
                        final TransformationMatrixImg1ToImg2[] transferMatrices) {

        final int numMatrices = transferMatrices.length;
        boolean[] rejectColumn = new boolean[numMatrices];
        // Symmetric distance tables indexed like transferMatrices; rejected candidates are skipped
        // as columns when summing, but rows stay so indices remain stable.
        double[][] angleDistances = new double[numMatrices][numMatrices];
        double[][] trnslDistances = new double[numMatrices][numMatrices];
        int[] supportMatches = new int[numMatrices];
        int maxMatches = 0;

        // initialize difference and inlier arrays
        for (int iMatrix = 0; iMatrix < numMatrices; ++iMatrix) {
            for (int jMatrix = iMatrix + 1; jMatrix < numMatrices; ++jMatrix) {
                angleDistances[iMatrix][jMatrix] = RvUtilOpenCV.getRotationDifference(
                        transferMatrices[iMatrix], transferMatrices[jMatrix]);
                angleDistances[jMatrix][iMatrix] = angleDistances[iMatrix][jMatrix];
                trnslDistances[iMatrix][jMatrix] = RvUtilOpenCV.getTransltnDifference(
                        transferMatrices[iMatrix], transferMatrices[jMatrix]);
                trnslDistances[jMatrix][iMatrix] = trnslDistances[iMatrix][jMatrix];
            }
            angleDistances[iMatrix][iMatrix] = 0;
            trnslDistances[iMatrix][iMatrix] = 0;
            supportMatches[iMatrix] = transferMatrices[iMatrix].getInlierCnt();
            if (maxMatches < supportMatches[iMatrix]) {
                maxMatches = supportMatches[iMatrix];
            }
        }

        // remove outliers by number of inliners
        int unrejectedCnt = numMatrices;
        for (int iMatrix = 0; 1 < unrejectedCnt && iMatrix < numMatrices; ++iMatrix) {
            // Example: inlier counts 200, 15 and 0 give a maximum of 200. Since 15 * 10 = 150 <=
            // 200 and 0 <= 200, both are rejected and only the first remains. The loop stops once
            // one candidate is left, so when all counts are 0 the last index survives.
            if (transferMatrices[iMatrix].getInlierCnt() * 10 <= maxMatches) {
                rejectColumn[iMatrix] = true;
                unrejectedCnt--;
            }
        }

        // remove outliers by angles and translations
        for(; 4 < unrejectedCnt; --unrejectedCnt) {

            // Each pass removes two candidates and lowers unrejectedCnt twice, once here and once
            // in the loop update. Starting from 18 the count goes 18, 16, ..., 4; from 17 it ends
            // at 3. The translation step can remove a different candidate than the rotation step.
            double[] angleDistanceSum = getRowSumDoubleArray(numMatrices, rejectColumn, angleDistances);
            int mostAngle = getArgMaxDoubleArray(angleDistanceSum, rejectColumn);
            rejectColumn[mostAngle] = true;
            --unrejectedCnt;

            // Sums are recomputed after the rotation rejection, so the candidate just removed no
            // longer counts in the translation sums.
            double[] trnslDistanceSum = getRowSumDoubleArray(numMatrices, rejectColumn, trnslDistances);
            int mostTrnltn = getArgMaxDoubleArray(trnslDistanceSum, rejectColumn);
            rejectColumn[mostTrnltn] = true;

        }

        // find median by angle
        double[] angleDistanceSum = getRowSumDoubleArray(numMatrices, rejectColumn, angleDistances);
        // The rotation medoid among the survivors; at least three survive whenever the distance
        // passes ran, and at least one otherwise.
        int closestMatrix = getArgMinDoubleArray(angleDistanceSum, rejectColumn);
        return transferMatrices[closestMatrix];
    }

    /**
     * Returns the index pair with the largest rotation difference, compared with a minimum inlier
     * argument of -1. The first pair found wins ties, and lists with fewer than two entries give
     * {0, 0}.
     */
    public static int[] getPairMaxDeviationAngle(List<TransformationMatrixImg1ToImg2> transferMatrices) {

        int[] retVal = new int[2];
        double maxVal = -Double.MAX_VALUE;
        for (int iMatrix = 0; iMatrix < transferMatrices.size(); ++iMatrix) {
            for (int jMatrix = iMatrix + 1; jMatrix < transferMatrices.size(); ++jMatrix) {

                double val = RvUtilOpenCV.getRotationDifference(transferMatrices.get(iMatrix),
                                                                transferMatrices.get(jMatrix), -1);
                if (maxVal < val) {
                    maxVal = val;
                    retVal[0] = iMatrix;
                    retVal[1] = jMatrix;
                }
            }
        }

        return retVal;
    }

    /**
     * Translation counterpart of getPairMaxDeviationAngle with the same tie and short-list
     * behaviour.
     */
    public static int[] getPairMaxDeviationDstnc(List<TransformationMatrixImg1ToImg2> transferMatrices) {

        int[] retVal = new int[2];
        double maxVal = -Double.MAX_VALUE;
        for (int iMatrix = 0; iMatrix < transferMatrices.size(); ++iMatrix) {
            for (int jMatrix = iMatrix + 1; jMatrix < transferMatrices.size(); ++jMatrix) {

                double val = RvUtilOpenCV.getTransltnDifference(transferMatrices.get(iMatrix),
                        transferMatrices.get(jMatrix), -1);
                if (maxVal < val) {
                    maxVal = val;
                    retVal[0] = iMatrix;
                    retVal[1] = jMatrix;
                }
            }
        }

        return retVal;
    }

    /**
     * Result of the selection by angle or by distance: the largest pairwise difference among the
     * survivors, the station IDs of that pair, and the station IDs of all survivors.
     */
    static public class MaxDifferenceInfo {
        public double _maxResidual = 0.0;
        int[] _maxPairIDs = null;
        /**
         * TreeSet keeps the IDs ascending and merges survivors that share a station, so its size
         * can be smaller than the survivor count.
         */
        public Set<Integer> _medianMtrxIDs = new TreeSet<>();
    }

    /**
     * Keeps cntMatrixReturn candidates by removing, one per pass, the candidate with the largest
     * summed rotation distance to the remaining ones. Example: 6 candidates and cntMatrixReturn 3
     * take three passes. If cntMatrixReturn is at least the list size, nothing is removed.
     */
    public static MaxDifferenceInfo getMedianTrasformationMatricesByAngle(
            List<TransformationMatrixImg1ToImg2> transferMatrices, int cntMatrixReturn) {

        final int numMatrices = transferMatrices.size();
        boolean[] rejectColumn = new boolean[numMatrices];
        double[][] angleDistances = new double[numMatrices][numMatrices];

        // initialize difference and inlier arrays
        for (int iMatrix = 0; iMatrix < numMatrices; ++iMatrix) {
            for (int jMatrix = iMatrix + 1; jMatrix < numMatrices; ++jMatrix) {
                angleDistances[iMatrix][jMatrix] = RvUtilOpenCV.getRotationDifference(
                        transferMatrices.get(iMatrix), transferMatrices.get(jMatrix), -1);
                angleDistances[jMatrix][iMatrix] = angleDistances[iMatrix][jMatrix];
            }
            angleDistances[iMatrix][iMatrix] = 0;
        }

        // remove outliers by angles
        for(int unrejectedCnt = numMatrices; cntMatrixReturn < unrejectedCnt; --unrejectedCnt) {

            // Sums are recomputed after each removal because the removed column no longer counts
            // toward the others.
            double[] angleDistanceSum = getRowSumDoubleArray(numMatrices, rejectColumn, angleDistances);
            int mostAngle = getArgMaxDoubleArray(angleDistanceSum, rejectColumn);
            rejectColumn[mostAngle] = true;
        }

        MaxDifferenceInfo retVal = new MaxDifferenceInfo();
        // The diagonal is scanned too, so with a single survivor the residual is 0 and both pair
        // IDs are that station.
        int[] argMax = getArgMaxDoubleArray(angleDistances, rejectColumn);
        retVal._maxResidual = angleDistances[argMax[0]][argMax[1]];
        retVal._maxPairIDs = new int[]{transferMatrices.get(argMax[0]).getStationID(),
                                       transferMatrices.get(argMax[1]).getStationID()};
        for(int iMatrix = 0; iMatrix < numMatrices; ++iMatrix) {
            if (!rejectColumn[iMatrix]) {
                retVal._medianMtrxIDs.add(transferMatrices.get(iMatrix).getStationID());
            }
        }

        return retVal;
    }

    /**
     * Same procedure as getMedianTrasformationMatricesByAngle but on translation distances; the
     * local names mention angle yet hold translation sums.
     */
    public static MaxDifferenceInfo getMedianTrasformationMatricesByDstnc(
            List<TransformationMatrixImg1ToImg2> transferMatrices, int cntMatrixReturn) {

        final int numMatrices = transferMatrices.size();
        boolean[] rejectColumn = new boolean[numMatrices];
        double[][] trnslDistances = new double[numMatrices][numMatrices];

        // initialize difference and inlier arrays
        for (int iMatrix = 0; iMatrix < numMatrices; ++iMatrix) {
            for (int jMatrix = iMatrix + 1; jMatrix < numMatrices; ++jMatrix) {
                trnslDistances[iMatrix][jMatrix] = RvUtilOpenCV.getTransltnDifference(
                        transferMatrices.get(iMatrix), transferMatrices.get(jMatrix), -1);
                trnslDistances[jMatrix][iMatrix] = trnslDistances[iMatrix][jMatrix];
            }
            trnslDistances[iMatrix][iMatrix] = 0;
        }

        // remove outliers by distance
        for(int unrejectedCnt = numMatrices; cntMatrixReturn < unrejectedCnt; --unrejectedCnt) {

            double[] angleDistanceSum = getRowSumDoubleArray(numMatrices, rejectColumn, trnslDistances);
            int mostAngle = getArgMaxDoubleArray(angleDistanceSum, rejectColumn);
            rejectColumn[mostAngle] = true;
        }

        MaxDifferenceInfo retVal = new MaxDifferenceInfo();
        int[] argMax = getArgMaxDoubleArray(trnslDistances, rejectColumn);
        retVal._maxResidual = trnslDistances[argMax[0]][argMax[1]];
        retVal._maxPairIDs = new int[]{transferMatrices.get(argMax[0]).getStationID(),
                                       transferMatrices.get(argMax[1]).getStationID()};
        for(int iMatrix = 0; iMatrix < numMatrices; ++iMatrix) {
            if (!rejectColumn[iMatrix]) {
                retVal._medianMtrxIDs.add(transferMatrices.get(iMatrix).getStationID());
            }
        }

        return retVal;
    }

    /**
     * Sums each row over unrejected columns only. Rows of rejected candidates are still computed
     * but skipped later by the argmax and argmin helpers. Example: row {0, 5, 7} with column 2
     * rejected sums to 5.
     */
    private static double[] getRowSumDoubleArray(int cnt, boolean[] rejectColumn, double[][] matrix) {
        double[] sumArray = new double[cnt];
        for(int iMatrix = 0; iMatrix < cnt; ++iMatrix) {
            sumArray[iMatrix] = 0;
            for(int jMatrix = 0; jMatrix < cnt; ++jMatrix) {
                if (!rejectColumn[jMatrix]) {
                    sumArray[iMatrix] += matrix[iMatrix][jMatrix];
                }
            }
        }
        return sumArray;
    }

    /**
     * Euclidean distance between the translation columns of two 4x4 matrices, e.g. (1, 2, 2)
     * against (0, 0, 0) gives 3.
     */
    static public double getTransltnDifference(Matrices.Mat4d mtrxA, Matrices.Mat4d mtrxB) {

        double diff0 = mtrxA.m03 - mtrxB.m03;
        double diff1 = mtrxA.m13 - mtrxB.m13;
        double diff2 = mtrxA.m23 - mtrxB.m23;

        return Math.sqrt(diff0 * diff0 + diff1 * diff1 + diff2 * diff2);
    }

    static public double getTransltnDifference(TransformationMatrixImg1ToImg2 mtrxA, TransformationMatrixImg1ToImg2 mtrxB) {
        return getTransltnDifference(mtrxA, mtrxB, 10);
    }

    /**
     * Returns 1e100 when either matrix fails isValid with the given inlier minimum, so such poses
     * appear far from every other pose.
     */
    static public double getTransltnDifference(TransformationMatrixImg1ToImg2 mtrxA, TransformationMatrixImg1ToImg2 mtrxB,
                                               final int minInlinerCnt) {

        if (!mtrxA.isValid(minInlinerCnt, -1.0) || !mtrxB.isValid(minInlinerCnt, -1.0)) {
            return 1e100;
        }

        double diff0 = mtrxA.at(0, 3) - mtrxB.at(0, 3);
        double diff1 = mtrxA.at(1, 3) - mtrxB.at(1, 3);
        double diff2 = mtrxA.at(2, 3) - mtrxB.at(2, 3);

        return Math.sqrt(diff0 * diff0 + diff1 * diff1 + diff2 * diff2);
    }

    /**
     * Angle of the relative rotation. The summed column dot products equal trace(A^T B) = 1 + 2
     * cos θ. Identical rotations give trace 3 and 0°, and rotations 90° apart about one axis give
     * trace 1 and 90°. Clamping keeps rounding from pushing the acos argument outside [-1, 1].
     */
    static public double getRotationDifference(Matrices.Mat4d mtrxA, Matrices.Mat4d mtrxB) {

        double dotAB0 = mtrxA.m00 * mtrxB.m00 + mtrxA.m10 * mtrxB.m10 + mtrxA.m20 * mtrxB.m20;
        double dotAB1 = mtrxA.m01 * mtrxB.m01 + mtrxA.m11 * mtrxB.m11 + mtrxA.m21 * mtrxB.m21;
        double dotAB2 = mtrxA.m02 * mtrxB.m02 + mtrxA.m12 * mtrxB.m12 + mtrxA.m22 * mtrxB.m22;

        double cosAng = Math.min(Math.max((dotAB0 + dotAB1 + dotAB2 - 1) / 2, -1.0), 1.0);

        // convert to angle

        return Math.acos(cosAng) * (180 / Math.PI);
    }

    static public double getRotationDifference(TransformationMatrixImg1ToImg2 mtrxA, TransformationMatrixImg1ToImg2 mtrxB) {
        return getRotationDifference(mtrxA, mtrxB, 10);
    }

    /**
     * Same trace formula, but each column pair is divided by its lengths, so scaled columns in the
     * upper 3x3 block do not change the angle. Matrices that fail isValid give 360, above the 180°
     * maximum of any real difference.
     */
    static public double getRotationDifference(TransformationMatrixImg1ToImg2 mtrxA, TransformationMatrixImg1ToImg2 mtrxB,
                                               final int minInlinerCnt) {

        if (!mtrxA.isValid(minInlinerCnt, -1.0) || !mtrxB.isValid(minInlinerCnt, -1.0)) {
            return 360;
        }

        double dotAA0 = mtrxA.at(0, 0) * mtrxA.at(0, 0) + mtrxA.at(1, 0) * mtrxA.at(1, 0) + mtrxA.at(2, 0) * mtrxA.at(2, 0);
        double dotAA1 = mtrxA.at(0, 1) * mtrxA.at(0, 1) + mtrxA.at(1, 1) * mtrxA.at(1, 1) + mtrxA.at(2, 1) * mtrxA.at(2, 1);
        double dotAA2 = mtrxA.at(0, 2) * mtrxA.at(0, 2) + mtrxA.at(1, 2) * mtrxA.at(1, 2) + mtrxA.at(2, 2) * mtrxA.at(2, 2);

        double dotBB0 = mtrxB.at(0, 0) * mtrxB.at(0, 0) + mtrxB.at(1, 0) * mtrxB.at(1, 0) + mtrxB.at(2, 0) * mtrxB.at(2, 0);
        double dotBB1 = mtrxB.at(0, 1) * mtrxB.at(0, 1) + mtrxB.at(1, 1) * mtrxB.at(1, 1) + mtrxB.at(2, 1) * mtrxB.at(2, 1);
        double dotBB2 = mtrxB.at(0, 2) * mtrxB.at(0, 2) + mtrxB.at(1, 2) * mtrxB.at(1, 2) + mtrxB.at(2, 2) * mtrxB.at(2, 2);

        double dotAB0 = mtrxA.at(0, 0) * mtrxB.at(0, 0) + mtrxA.at(1, 0) * mtrxB.at(1, 0) + mtrxA.at(2, 0) * mtrxB.at(2, 0);
        double dotAB1 = mtrxA.at(0, 1) * mtrxB.at(0, 1) + mtrxA.at(1, 1) * mtrxB.at(1, 1) + mtrxA.at(2, 1) * mtrxB.at(2, 1);
        double dotAB2 = mtrxA.at(0, 2) * mtrxB.at(0, 2) + mtrxA.at(1, 2) * mtrxB.at(1, 2) + mtrxA.at(2, 2) * mtrxB.at(2, 2);

        double cosAng = Math.min(Math.max(
                (dotAB0 / Math.sqrt(dotAA0*dotBB0) + dotAB1 / Math.sqrt(dotAA1*dotBB1) + dotAB2 / Math.sqrt(dotAA2*dotBB2) - 1) / 2, -1.0), 1.0);

        // convert to angle
        return Math.acos(cosAng) * (180 / Math.PI);
    }

    /**
     * Index of the smallest value among unrejected entries. While best points at a rejected entry
     * it jumps to the next index; after that only unrejected, smaller values replace it. Example:
     * arr {1, 5, 3} with reject {true, false, false} moves to 1, then to 2 because 3 < 5. If every
     * entry is rejected, the last index is returned.
     */
    public static int getArgMinDoubleArray(double arr[], boolean[] reject) {

        int best = 0;
        for (int i = 1; i < arr.length; ++i) {
            if (reject[best] || (!reject[i] && arr[i] < arr[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Maximum counterpart of getArgMinDoubleArray; ties keep the lower index.
     */
    public static int getArgMaxDoubleArray(double arr[], boolean[] reject) {

        int best = 0;
        for (int i = 1; i < arr.length; ++i) {
            if (reject[best] || (!reject[i] && arr[i] > arr[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Same scan over every (i, j) pair with both i and j unrejected, diagonal included; ties keep
     * the earlier pair in row-major order. Expects a square table whose size matches reject.
     */
    public static int[] getArgMaxDoubleArray(double[][] arr, boolean[] reject) {

        int[] best = new int[2];
        for (int i = 0; i < arr.length; ++i) {
            for (int j = 0; j < arr[0].length; ++j) {
                if (reject[best[0]] || reject[best[1]] || (!reject[i] && !reject[j] && arr[i][j] > arr[best[0]][best[1]])) {
                    best[0] = i;
                    best[1] = j;
                }
            }
        }
        return best;
    }

    /**
     * Loads two spherical panoramas and the depth image for the first, then estimates the pose.
     * Returns null if reading the depth image throws or if either panorama comes back empty.
     */
    static public TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2d(
            Path img3Dsphr_path,
            Path img3Ddpth_path,
            Path img2Dsphr_path
    ){

        Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
        Mat img2Dsphr_full = Imgcodecs.imread(img2Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);

        // read depth image
        BufferedImage img3Ddepth;
        try {
            img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
        } catch (IOException e) {
            return null;
        }
        RvDepthBufferPano depthBufferImg3D =
                RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);

        if (img3Dsphr_full.empty() || img2Dsphr_full.empty()) {
            Rvlog.logger.error("Cannot read images!");
            return null;
        }

        return getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);
    }

    static public TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2d(Mat img3Dsphr_full,
                                                                                         Mat img2Dsphr_full,
                                                                                         final @NotNull RvDepthBufferPano depthBufferImg3D) {

        // 2^29 = 536,870,912 pixels is an absolute cap. Example: an 8000x4000 (32 MP) panorama
        // against a 4000x2000 (8 MP) image is cut to 16 MP, about 5656x2828. The second image
        // stays at full size, since its cap of 64 MP exceeds its size.
        int max_pixels = (int)Math.pow(2, 29);
        // limit each image to at most twice the pixel count of the other one
        Mat img3Dsphr = imageScaleDownWithCheck(img3Dsphr_full, Math.min(max_pixels, 2 * img2Dsphr_full.size(0) * img2Dsphr_full.size(1)));
        Mat img2Dsphr = imageScaleDownWithCheck(img2Dsphr_full, Math.min(max_pixels, 2 * img3Dsphr_full.size(0) * img3Dsphr_full.size(1)));


        // With SIFT fixed here, initiateMatcher returns a FLANN-based matcher suited to its float
        // descriptors.
        final FeatureDescriptor descriptor_type = FeatureDescriptor.SIFT;
        final Feature2D detector = initiateDetector(descriptor_type);
        final DescriptorMatcher matcher = initiateMatcher(descriptor_type);

        MatOfKeyPoint kpts_img3D = new MatOfKeyPoint();
        MatOfKeyPoint kpts_img2D = new MatOfKeyPoint();
        Mat desc_img3D = new Mat();
        Mat desc_img2D = new Mat();
        List<MatOfDMatch> knn_matches = new ArrayList<>();

        detector.detectAndCompute(img3Dsphr, new Mat(), kpts_img3D, desc_img3D);
        detector.detectAndCompute(img2Dsphr, new Mat(), kpts_img2D, desc_img2D);
        // The first panorama is the query and the second image the train set, which the point
        // builders rely on for queryIdx and trainIdx.
        matcher.knnMatch(desc_img3D, desc_img2D, knn_matches, 2);

        return getGlobalTransformImgSphrcl3dToImgSphrcl2dFromMatches(img3Dsphr, img2Dsphr, depthBufferImg3D,
                kpts_img3D, kpts_img2D, knn_matches);
    }

    protected static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSphrcl2dFromMatches(
            Mat img3Dsphr, Mat img2Dsphr, final @NotNull RvDepthBufferPano depthBufferImg3D,
            MatOfKeyPoint kpts_img3D, MatOfKeyPoint kpts_img2D, List<MatOfDMatch> matches_list){

        // 18 slots, one per 20° heading from 0 to 340.
        TransformationMatrixImg1ToImg2 transfer_matrices[] = new TransformationMatrixImg1ToImg2[18];

        for(int i_angle = 0; i_angle < 360; i_angle += 20) {

            // Degrees to radians, e.g. heading 20 gives about 0.349 rad.
            float pin_hole_angle_horizontal = (float) i_angle * (float)Math.PI / 180.0f;

            transfer_matrices[i_angle / 20] =
                getGlobalTransformationFromKeypointMatches( depthBufferImg3D, img3Dsphr.size(),
                    img2Dsphr.size(), kpts_img3D, kpts_img2D, matches_list, pin_hole_angle_horizontal);
        }

        return getMedianTrasformationMatrix(transfer_matrices);
    }

    /**
     * Converts the keypoint Mats to fresh arrays on each call and delegates.
     */
    protected static TransformationMatrixImg1ToImg2 getGlobalTransformationFromKeypointMatches(
        final @NotNull RvDepthBufferPano depthBufferImg3D, Size img1_sz, Size img2_sz,
        MatOfKeyPoint kpts_img1, MatOfKeyPoint kpts_img2,
        List<MatOfDMatch> matches_list, float pin_hole_angle_horizontal) {

        KeyPoint[] kpts_img1_ = kpts_img1.toArray();
        KeyPoint[] kpts_img2_ = kpts_img2.toArray();
        return getGlobalTransformationFromKeypointMatches(depthBufferImg3D, img1_sz, img2_sz,
                kpts_img1_, kpts_img2_, matches_list, pin_hole_angle_horizontal);
    }


    /**
     * Builds 3D–2D pairs for one virtual pinhole view. Matches passing the ratio test take their
     * panorama position as a relative cell in the depth buffer to get the 3D point. The matched
     * keypoint in the second image is projected onto a pinhole whose focal length equals that
     * image's height. Pairs outside the view's front half are dropped.
     */
    protected static TransformationMatrixImg1ToImg2 getGlobalTransformationFromKeypointMatches(
        final @NotNull RvDepthBufferPano depthBufferImg3D, Size img1_sz, Size img2_sz,
        KeyPoint[] kpts_img1_, KeyPoint[] kpts_img2_,
        List<MatOfDMatch> matches_list, float pin_hole_angle_horizontal) {

        // The focal length equals the height of the second image; e.g. 2000 rows give f = 2000, so
        // a direction 45° above the view axis lands 2000 px from the centre.
        float focalLength = (float)img2_sz.height;
        List<Point3> pts3D_img1 = new ArrayList<>();
        List<Point> pts2D_img2 = new ArrayList<>();

        final float ratioThresh = 0.7f;

        // iterate over the matches list and select matches to build the transformation matrix
        for (int i = 0; i < matches_list.size(); ++i) {

            // Entries without any neighbour are skipped.
            if (matches_list.get(i).rows() < 1) {
                continue;
            }

            DMatch[] matches = matches_list.get(i).toArray();

            // Ratio test example: best 0.5 against second 0.8 is kept (0.5 < 0.56), while best 0.6
            // is rejected as ambiguous.
            if (matches[0].distance < ratioThresh*matches[1].distance) {

                // Dividing by the image size makes the position usable for a depth buffer of any
                // resolution. Example: x 2048 in a 4096-wide panorama gives 0.5, which is column
                // 1000 of a 2000-wide depth buffer.
                Point rltv_pos_img1 = kpts_img1_[matches[0].queryIdx].pt;
                rltv_pos_img1.x /= img1_sz.width;
                rltv_pos_img1.y /= img1_sz.height;

                Point rltv_pos_img2 = kpts_img2_[matches[0].trainIdx].pt.clone();
                rltv_pos_img2.x /= img2_sz.width;
                rltv_pos_img2.y /= img2_sz.height;

                // get 3D coordinate
                Points.Point3d pt3D = new Points.Point3d();

                // Truncation to int picks the cell that contains the point; only the STANDARD and
                // FOREIGN qualities count as usable depth below.
                RvDepthBuffer.DepthBufferPointQuality quality = depthBufferImg3D.getDepthBufferLocalCoordinates(
                        (int)(rltv_pos_img1.x * depthBufferImg3D.getWidth()),
                        (int)(rltv_pos_img1.y * depthBufferImg3D.getHeight()), null, pt3D);

                if (quality == RvDepthBuffer.DepthBufferPointQuality.STANDARD || quality == RvDepthBuffer.DepthBufferPointQuality.FOREIGN) {
                    // After projection, x is the depth along the view axis, so x > 0 keeps only
                    // directions within 90° of the view heading. For heading 0 those are centred
                    // on relative x 0 and its wrap at 1.
                    Point3 pin_hole_coordinate = getPinHoleCoordinateFromSpherical(
                            rltv_pos_img2, pin_hole_angle_horizontal, focalLength);

                    // pin hole image is only visible for x > 0!
                    if (pin_hole_coordinate.x > 0) {

                        // The swap (x, y, z) to (z, y, -x) is a 90° rotation about y with
                        // determinant +1, so handedness is kept while the depth buffer's local
                        // axes are mapped into the frame used for the pose.
                        Point3 img1_3D_coordinate = new Point3();
                        img1_3D_coordinate.x = pt3D.z;
                        img1_3D_coordinate.y = pt3D.y;
                        img1_3D_coordinate.z = -pt3D.x;

                        // The projected (z, y) pair becomes the image point (u, v), with origin 0
                        // to match the camera matrix built from focalLength.
                        Point img2_PH_coordinate = new Point(pin_hole_coordinate.z, pin_hole_coordinate.y);

                        pts3D_img1.add(img1_3D_coordinate);
                        pts2D_img2.add(img2_PH_coordinate);
                    }
                }
            }
        }

        // The heading is passed along so the result records which virtual view produced it.
        return buildTransformationFrom_3D_2D_Pairs(pts3D_img1, pts2D_img2, focalLength, pin_hole_angle_horizontal);
    }

    /**
     * Calibrated-lens variant. Panorama keypoints become relative positions through kpts_img1,
     * which must be PANORAMIC. Photo keypoints are collected in raw pixels and undistorted
     * afterwards in one batch. The results replace the contents of both output Mats.
     */
    static protected void getPointListsFromKeypointMatches( RvDepthBufferPano depthBufferImg3D,
            KeyPointStore kpts_img1, KeyPointStore kpts_img2,
            List<MatOfDMatch> matches_list, MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2) {

        List<Point3> pts3D_panorm 	= new ArrayList<>();
        List<Point>  pts2D_keyPnt 	= new ArrayList<>();

        pts3D_panorm.clear();
        pts2D_keyPnt.clear();

        final float ratioThresh = 0.7f;

        // iterate over the matches list and select matches to build the transformation matrix
        for (int i = 0; i < matches_list.size(); ++i) {

            if (matches_list.get(i).rows() < 1) {
                continue;
            }

            DMatch[] matches = matches_list.get(i).toArray();

            if (matches[0].distance < ratioThresh*matches[1].distance) {

                Point rltv_pos_img1 = kpts_img1.getRelativePoint(matches[0].queryIdx);
                // Photo points stay in raw pixels here; undistortion runs once for all survivors
                // at the end.
                Point actl_pos_img2 = kpts_img2.getActualPoint(matches[0].trainIdx);

                // get 3D coordinate
                Points.Point3d pt3D = new Points.Point3d();
                RvDepthBuffer.DepthBufferPointQuality quality = depthBufferImg3D.getDepthBufferLocalCoordinates(
                        (int)(rltv_pos_img1.x * depthBufferImg3D.getWidth()),
                        (int)(rltv_pos_img1.y * depthBufferImg3D.getHeight()), null, pt3D);

                if (quality == RvDepthBuffer.DepthBufferPointQuality.STANDARD || quality == RvDepthBuffer.DepthBufferPointQuality.FOREIGN) {

                    Point3 img1_3D_coordinate = new Point3();
                    img1_3D_coordinate.x = pt3D.z;
                    img1_3D_coordinate.y = pt3D.y;
                    img1_3D_coordinate.z = -pt3D.x;

                    pts3D_panorm.add(img1_3D_coordinate);
                    pts2D_keyPnt.add(actl_pos_img2);
                }
            }
        }

        mat_pts3D_img1.fromList(pts3D_panorm);
        // The target pinhole focal length is 2.5 times the lens's larger image dimension from
        // getMaxDimension; e.g. cx 959.5 and cy 539.5 give 1920 and then 4800. The first call with
        // points fixes _pinHoleMt at that value for this KeyPointStore.
        mat_pts2D_img2.fromList(kpts_img2.getMatOfPointPinhole(pts2D_keyPnt, kpts_img2.getMaxDimension()*5/2).toList());
    }



    /**
     * Variant for an uncalibrated pinhole photo. Panorama keypoints are scaled by img1_sz to
     * relative positions, and photo keypoints are only shifted so the image centre becomes the
     * origin, matching a camera matrix with principal point 0.
     */
    static protected void getPointListsFromKeypointMatchesOnPinHoleImage( RvDepthBufferPano depthBufferImg3D,
            Size img1_sz, Size img2_sz,
            MatOfKeyPoint kpts_img1, MatOfKeyPoint kpts_img2,
            List<MatOfDMatch> matches_list, MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2) {

        List<Point3> pts3D_sphrcl 	= new ArrayList<>();
        List<Point> pts2D_pin_hl = new ArrayList<>();

        pts3D_sphrcl.clear();
        pts2D_pin_hl.clear();

        final float ratioThresh = 0.7f;

        KeyPoint[] kpts_img1_ = kpts_img1.toArray();
        KeyPoint[] kpts_img2_ = kpts_img2.toArray();

        // iterate over the matches list and select matches to build the transformation matrix
        for (int i = 0; i < matches_list.size(); ++i) {

            if (matches_list.get(i).rows() < 1) {
                continue;
            }

            DMatch[] matches = matches_list.get(i).toArray();

            if (matches[0].distance < ratioThresh*matches[1].distance) {

                Point rltv_pos_img1 = kpts_img1_[matches[0].queryIdx].pt;
                rltv_pos_img1.x /= img1_sz.width;
                rltv_pos_img1.y /= img1_sz.height;

                Point actl_pos_img2 = kpts_img2_[matches[0].trainIdx].pt.clone();
                // The centre is at (size - 1) / 2: for width 1000 that is 499.5, so pixel 0
                // becomes -499.5 and pixel 999 becomes 499.5.
                actl_pos_img2.x -= (img2_sz.width - 1.0)/ 2.0;
                actl_pos_img2.y -= (img2_sz.height - 1.0)/ 2.0;


                // get 3D coordinate
                Points.Point3d pt3D = new Points.Point3d();
                RvDepthBuffer.DepthBufferPointQuality quality = depthBufferImg3D.getDepthBufferLocalCoordinates(
                        (int)(rltv_pos_img1.x * depthBufferImg3D.getWidth()),
                        (int)(rltv_pos_img1.y * depthBufferImg3D.getHeight()), null, pt3D);

                if (quality == RvDepthBuffer.DepthBufferPointQuality.STANDARD || quality == RvDepthBuffer.DepthBufferPointQuality.FOREIGN) {

                    Point3 img1_3D_coordinate = new Point3();
                    img1_3D_coordinate.x = pt3D.z;
                    img1_3D_coordinate.y = pt3D.y;
                    img1_3D_coordinate.z = -pt3D.x;

                    pts3D_sphrcl.add(img1_3D_coordinate);
                    pts2D_pin_hl.add(actl_pos_img2);
                }
            }
        }

        mat_pts3D_img1.fromList(pts3D_sphrcl);
        mat_pts2D_img2.fromList(pts2D_pin_hl);
    }

    /**
     * Public overloads that fix the heading at 0.
     */
    static public TransformationMatrixImg1ToImg2 buildTransformationFrom_3D_2D_Pairs(
            List<Point3> pts3D_img1, List<Point> pts2D_img2, float focalDistance) {
        return buildTransformationFrom_3D_2D_Pairs(pts3D_img1, pts2D_img2, focalDistance, 0.0f);
    }

    static public TransformationMatrixImg1ToImg2 buildTransformationFrom_3D_2D_Pairs(
            MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2,
            float focalDistance) {
        return buildTransformationFrom_3D_2D_Pairs(mat_pts3D_img1, mat_pts2D_img2, focalDistance, 0.0f);
    }

    static private TransformationMatrixImg1ToImg2 buildTransformationFrom_3D_2D_Pairs(
            List<Point3> pts3D_img1, List<Point> pts2D_img2,
            float focalDistance, float pin_hole_angle_horizontal
    ) {

        // Fewer than 10 pairs cannot reach the more than 10 inliers required later, so the solver
        // is not run.
        if(pts3D_img1.size() < 10) {
            return new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
        }

        MatOfPoint3f mat_pts3D_img1 = new MatOfPoint3f(
                Converters.vector_Point3f_to_Mat(pts3D_img1));
        MatOfPoint2f mat_pts2D_img2 = new MatOfPoint2f(
                Converters.vector_Point2f_to_Mat(pts2D_img2));

        return buildTransformationFrom_3D_2D_Pairs(
                 mat_pts3D_img1, mat_pts2D_img2, focalDistance, pin_hole_angle_horizontal);
    }

    /**
     * Builds a camera matrix with principal point 0 and the given focal distance, assumes no
     * distortion, solves the pose, and wraps rvec, tvec, inlier count and heading. Results with 10
     * or fewer inliers come back as empty zero-inlier matrices.
     */
    static private TransformationMatrixImg1ToImg2 buildTransformationFrom_3D_2D_Pairs(
            MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2,
            float focalDistance, float pin_hole_angle_horizontal
    ) {

        // size(0) is the row count, i.e. the number of points.
        if(mat_pts3D_img1.size(0) < 10) {
            return new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
        }

        float[] camera_data = new float []
                {focalDistance, 0.0f, 0.0f, 0.0f, focalDistance, 0.0f, 0.0f, 0.0f, 1.0f};

        Mat camera_matrix = new Mat(3, 3, CvType.CV_32F);
        camera_matrix.put(0,0, camera_data);

        MatOfDouble dist_coeffs = new MatOfDouble(new double[4]);
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        Mat inliers = new Mat();
        boolean is_matrix_found = buildTransformationParametersFrom_3D_2D_Pairs(
                mat_pts3D_img1, mat_pts2D_img2, camera_matrix, dist_coeffs, rvec, tvec, inliers);

        if (!is_matrix_found || inliers.height() <= 10) {
            return new TransformationMatrixImg1ToImg2(new Mat(), 0, 0.0f);
        }

        int inlier_cnt = inliers.height();
        return new TransformationMatrixImg1ToImg2(rvec, tvec, inlier_cnt, pin_hole_angle_horizontal);
    }

    /**
     * Two-pass RANSAC PnP. A loose first pass (300 px reprojection threshold, 500 iterations, 0.99
     * confidence) finds a coarse pose and a generous inlier set. The second pass starts from that
     * pose with useExtrinsicGuess true, on those inliers only. rvec, tvec and inliers are output
     * parameters and may hold partial results when false is returned. Any exception, such as from
     * empty or mismatched inputs or a null camera matrix, becomes false.
     */
    static private boolean buildTransformationParametersFrom_3D_2D_Pairs(
            MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2, Mat camera_matrix,
            MatOfDouble dist_coeffs, Mat rvec, Mat tvec, Mat inliers
    ) {

        try {
            Mat inliersA = new Mat();
            boolean is_matrix_foundA = Calib3d.solvePnPRansac(
                    mat_pts3D_img1, mat_pts2D_img2, camera_matrix, dist_coeffs, rvec, tvec, false,
                    500,300.0f,0.99, inliersA);


            // More than 10 inliers are needed: 10 fails, 11 passes.
            if (!is_matrix_foundA || inliersA.height() <= 10) {
                return false;
            }

            Point3[] mat_pts3D_img1_p = mat_pts3D_img1.toArray();
            Point3[] mat_pts3D_img1_p_ = new Point3[inliersA.height()];
            Point[] mat_pts2D_img2_p = mat_pts2D_img2.toArray();
            Point[] mat_pts2D_img2_p_ = new Point[inliersA.height()];

            // inliersA holds one index per row into the original point lists; the matching 3D and
            // 2D points are gathered in that order.
            for(int i = 0; i < inliersA.height(); ++i) {
                mat_pts3D_img1_p_[i] = mat_pts3D_img1_p[(int) inliersA.get(i, 0)[0]];
                mat_pts2D_img2_p_[i] = mat_pts2D_img2_p[(int) inliersA.get(i, 0)[0]];
            }

            // Reassigning the parameters changes only the local references; the caller's Mats keep
            // all their points.
            mat_pts3D_img1 = new MatOfPoint3f(mat_pts3D_img1_p_);
            mat_pts2D_img2 = new MatOfPoint2f(mat_pts2D_img2_p_);

            // refine using only the inliers of the first pass, with a tighter reprojection error
            boolean is_matrix_foundB = Calib3d.solvePnPRansac(
                    mat_pts3D_img1, mat_pts2D_img2, camera_matrix, dist_coeffs, rvec, tvec, true,
                    500, 15.0f, 0.99, inliers);

            if (!is_matrix_foundB || inliersA.height() <= 10) {
                return false;
            }

            // we have to correct the inliers
            for(int i = 0; i < inliers.height(); ++i) {
                // Second-pass indices refer to the subset, so they are remapped through inliersA
                // to index the caller's lists. Example: inliersA [3, 7, 9] and second-pass index 1
                // give 7.
                inliers.put(i, 0, inliersA.get((int)inliers.get(i, 0)[0], 0)[0]);
            }

            return true;
        }
        catch (Exception E) {

            return false;
        }
    }

    /**
     * Projects a direction on a spherical image onto a virtual pinhole at heading
     * angle_horizontal. x is negated so that positive means in front, then z and y are divided by
     * x and scaled by focal_length. Example: heading 0, relative (0, 0.25) and f = 1000 give x
     * 0.707, y 1000 and z 0. A direction with x exactly 0 is returned unscaled.
     */
    static private Point3 getPinHoleCoordinateFromSpherical(Point relative_position,
                                                             float angle_horizontal, float focal_length) {
        Point3 pin_hole_coordinate = getXYZCoordinateFromSpherical(relative_position, 1, angle_horizontal);

        if (pin_hole_coordinate.x == 0) {
            return pin_hole_coordinate;
        }

        pin_hole_coordinate.x = -pin_hole_coordinate.x;
        pin_hole_coordinate.z = pin_hole_coordinate.z * focal_length / pin_hole_coordinate.x;
        pin_hole_coordinate.y = pin_hole_coordinate.y * focal_length / pin_hole_coordinate.x;

        return pin_hole_coordinate;
    }

    /**
     * Unit-sphere mapping. Relative x spans theta over 0 to 2π minus the heading, and relative y
     * spans phi over 0 to π, from y = +r at the top to y = -r at the bottom. Example: relative
     * (0.5, 0.5) with heading 0 gives theta π and phi π/2, hence (1, 0, about 0).
     */
    static private Point3 getXYZCoordinateFromSpherical(Point relative_position,
                                                        float r_distance, float angle_horizontal) {

        Point3 pin_hole_coordinate = new Point3();
        double coord_theta = relative_position.x * 2 * Math.PI - angle_horizontal;
        double coord_phi   = relative_position.y * Math.PI;

        pin_hole_coordinate.x = -r_distance*Math.sin(coord_phi)*Math.cos(coord_theta);
        pin_hole_coordinate.z = -r_distance*Math.sin(coord_phi)*Math.sin(coord_theta);
        pin_hole_coordinate.y =  r_distance*Math.cos(coord_phi);

        return pin_hole_coordinate;
    }

    /**
     * Shrinks img with its aspect ratio kept so that rows times cols is at most about max_pixels.
     * The input Mat itself is returned when it already fits. Example: 4000x3000 with 1,333,333
     * gives factor 1/3 and about 1333x1000. Size takes width (cols) first, then height (rows).
     */
    static public Mat imageScaleDownWithCheck(final Mat img, final int max_pixels) {

            final double factor = Math.min(1.0, Math.sqrt((double)max_pixels / (img.size(0) * img.size(1))));
            if (factor < 1.0) {
                Mat resizeimage = new Mat();
                Size sz = new Size((int)(img.size(1) * factor), (int)(img.size(0) * factor));
                Imgproc.resize(img, resizeimage, sz, 3.0);
                return resizeimage;
            }

        return img;
    }

    /**
     * Shows the matches with the default ratio threshold of 0.7.
     */
    public static void displayMatches(Mat img1, Mat img2, MatOfKeyPoint kpts1, MatOfKeyPoint kpts2,
                                      List<MatOfDMatch> matches_list) {
        final float ratioThresh_ = 0.7f;
        displayMatches(img1, img2, kpts1, kpts2, matches_list, ratioThresh_);
    }

        /**
         * Draws the matches whose best neighbour is clearly better than the second in green. They
         * appear in a window titled "Good Matches", scaled to about 1.1 million pixels. It then
         * waits 27 ms for a key, which lets HighGui process the window. A desktop GUI backend is
         * needed.
         */
        public static void displayMatches(Mat img1, Mat img2, MatOfKeyPoint kpts1, MatOfKeyPoint kpts2,
                                      List<MatOfDMatch> matches_list, final float ratioThresh_) {

        List<DMatch> listOfGoodMatches_ = new ArrayList<>();

        // iterate over the matches list and keep the matches passing the ratio test
        for (int i = 0; i < matches_list.size(); ++i) {

            // Entries with fewer than two neighbours are skipped, since the ratio test reads both.
            if (matches_list.get(i).rows() > 1) {
                DMatch[] matches = matches_list.get(i).toArray();
                if (matches[0].distance < ratioThresh_*matches[1].distance) {
                    listOfGoodMatches_.add(matches[0]);
                }
            }
        }

        final MatOfDMatch goodMatches = new MatOfDMatch();
        goodMatches.fromList(listOfGoodMatches_);

        double[] match_color = {0, 255, 0};

        //-- Draw matches
        Mat imgMatches = new Mat();
        // Flag 2 is NOT_DRAW_SINGLE_POINTS, so keypoints without a drawn match are left out.
        Features2d.drawMatches(img1, kpts1, img2, kpts2, goodMatches, imgMatches,
                new Scalar(match_color), Scalar.all(-1),
                new MatOfByte(), 2);

        // The scale cap keeps the side-by-side image small enough for a screen.
        HighGui.imshow("Good Matches", imageScaleDownWithCheck(imgMatches, 1100000));

        HighGui.waitKey(27);
    }

    /**
     * Reads an nHrztl by nVrtcl grid of tiles under pathRoot, named beginning + column + separator
     * + row + ending, and shrinks each tile to an equal share of maxPixels. Tiles are joined into
     * row strips with hconcat, and the strips are stacked with vconcat. Each new tile is placed
     * before the tiles read so far, and each new strip above the earlier strips. Returns null as
     * soon as a tile is missing or unreadable. Tiles in a row must share height and type; strips
     * must share width and type.
     */
    @SuppressWarnings("unused")
    static Mat readConcatenateImageWithDownSample(final Path pathRoot, final String beginning,
                                                  final int nHrztl, final String separator, final int nVrtcl, final String ending,
                                                  final int maxPixels) {

        // Integer share per tile, e.g. 8,000,000 pixels over a 4 by 2 grid gives 1,000,000.
        final int maxPixelsSmall = maxPixels / nHrztl / nVrtcl;

        Mat imageFull = null;

        for (int iVrtcl = 0; iVrtcl < nVrtcl; ++iVrtcl) {

            Mat imageHrztl = null;

            for (int iHrztl = 0; iHrztl < nHrztl; ++iHrztl) {

                Path full_path = pathRoot.resolve( String.format(
                        beginning + String.valueOf(iHrztl) + separator + String.valueOf(iVrtcl) + ending));

                Mat imageSmall = Imgcodecs.imread(full_path.toString(), Imgcodecs.IMREAD_UNCHANGED);

                if (imageSmall.empty()) {
                    Rvlog.logger.error("Cannot read images!");
                    return null;
                }

                imageSmall = imageScaleDownWithCheck(imageSmall, maxPixelsSmall);

                if (imageHrztl == null) {
                    imageHrztl = imageSmall;
                } else {
                    List<Mat> src = Arrays.asList(imageSmall, imageHrztl);
                    Core.hconcat(src, imageHrztl);
                }
            }

            if (imageFull == null) {
                imageFull = imageHrztl;
            } else {
                List<Mat> src = Arrays.asList(imageHrztl, imageFull);
                Core.vconcat(src, imageFull);
            }
        }

        return imageFull;
    }

    /**
     * Same grid stitching and ordering as readConcatenateImageWithDownSample, at full resolution.
     */
    static public Mat readConcatenateImage(final Path pathRoot, final String beginning,
                                           final int nHrztl, final String separator,
                                           final int nVrtcl, final String ending) {

        Mat imageFull = null;

        for (int iVrtcl = 0; iVrtcl < nVrtcl; ++iVrtcl) {

            Mat imageHrztl = null;

            for (int iHrztl = 0; iHrztl < nHrztl; ++iHrztl) {

                Path full_path = pathRoot.resolve( String.format(
                        beginning + String.valueOf(iHrztl) + separator + String.valueOf(iVrtcl) + ending));

                Mat imageSmall = Imgcodecs.imread(full_path.toString(), Imgcodecs.IMREAD_UNCHANGED);

                if (imageSmall.empty()) {
                    Rvlog.logger.error("Cannot read images!");
                    return null;
                }

                if (imageHrztl == null) {
                    imageHrztl = imageSmall;
                } else {
                    List<Mat> src = Arrays.asList(imageSmall, imageHrztl);
                    Core.hconcat(src, imageHrztl);
                }
            }

            if (imageFull == null) {
                imageFull = imageHrztl;
            } else {
                List<Mat> src = Arrays.asList(imageHrztl, imageFull);
                Core.vconcat(src, imageFull);
            }
        }

        return imageFull;
    }

    /**
     * Writes a keypoint Mat as cols, rows, type and its float data using Java object
     * serialization. MatOfKeyPoint holds 7 floats per keypoint (x, y, size, angle, response,
     * octave, class id), hence total() * channels() floats. Parent folders are created first, and
     * errors go to stderr rather than being thrown.
     */
    static public final void saveKPTS(String path, MatOfKeyPoint mat) {
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try {
            int cols = mat.cols();
            int rows = mat.rows();
            int type = mat.type();
            float[] data = new float[(int) mat.total() * mat.channels()];
            mat.get(0, 0, data);

            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path))) {
                oos.writeInt(cols);
                oos.writeInt(rows);
                oos.writeInt(type);
                oos.writeObject(data);
            }
        } catch (IOException | ClassCastException ex) {
            System.err.println("ERROR: Could not save mat to file: " + path);
        }
    }

    /**
     * Reverses saveKPTS and returns null on any read or format error; ImageFeatures then keeps
     * that null as its keypoints.
     */
    static public final MatOfKeyPoint loadKPTS(String path) {
        try {
            int cols, rows, type;
            float[] data;
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path))) {
                cols = ois.readInt();
                rows = ois.readInt();
                type = ois.readInt();
                data = (float[]) ois.readObject();
            }
            MatOfKeyPoint keyPoints = new MatOfKeyPoint();
            // create allocates the stored shape and type before put copies the floats in row-major
            // order.
            keyPoints.create(rows, cols, type);
            keyPoints.put(0, 0, data);
            return keyPoints;
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            ex.printStackTrace();
            System.err.println("ERROR: Could not load mat from file: " + path);
            return null;
        }
    }

    /**
     * Fills imgStr with the station number and reads the image unchanged. An empty read, from a
     * missing or undecodable file, is logged and raised as IllegalArgumentException, which the
     * pick methods do not catch.
     */
    static public Mat readImageFromDisk(final Path pathRoot, final String imgStr, final int iStation) {

        Path imgPath = pathRoot.resolve(String.format(imgStr, iStation));

        Mat imgFull = Imgcodecs.imread(imgPath.toString(), Imgcodecs.IMREAD_UNCHANGED);

        if (imgFull.empty()) {
            Rvlog.logger.error("Cannot read scan image: "+ iStation);
            throw new IllegalArgumentException();
        }

        return imgFull;
    }

    /**
     * Creates each algorithm with default parameters; kinds without a case here log an error and
     * return null.
     */
    static public Feature2D initiateDetector(final FeatureDescriptor descriptor_type) {
        switch (descriptor_type) {
            case SIFT:
                return SIFT.create();
            case AKAZE:
                return AKAZE.create();
            case BRISK:
                return BRISK.create();
            case AGAST:
                return AgastFeatureDetector.create();
            case FAST:
                return FastFeatureDetector.create();
            case GFTT:
                return GFTTDetector.create();
            case KAZE:
                return KAZE.create();
            case MSER:
                return MSER.create();
            case ORB:
                return ORB.create();
            default:
                Rvlog.logger.error("Undefined descriptor! " + descriptor_type);
                return null;
        }
    }

    /**
     * Binary descriptors (AKAZE, BRISK, ORB, BriefDescriptorExtractor) get a Hamming brute-force
     * matcher. The others get FLANN, whose default index works on float descriptors such as SIFT
     * and KAZE.
     */
    static public DescriptorMatcher initiateMatcher(final FeatureDescriptor descriptor_type) {
        switch (descriptor_type) {
            case SIFT:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case AKAZE:
                return DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
            case BriefDescriptorExtractor:
                return DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
            case BRISK:
                return DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
            case AGAST:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case FAST:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case GFTT:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case KAZE:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case MSER:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            case ORB:
                return DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
            case BEBLID:
                return DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
            default:
                Rvlog.logger.error("Undefined descriptor! " + descriptor_type);
                return null;
        }
    }

    /**
     * One image with its keypoints and descriptors, plus optional time, orientation and location.
     * Keypoints are in the pixel frame of _image, which after resizeAndDetect or a cache read is
     * the downscaled image, so sizes for relative positions must come from _image.
     */
    static public class ImageFeatures {
        int _index = -1;
        double _time = -1.0;
        Mat _image = null;
        double[] _orientationS = null;
        Mat _descImg = new Mat();
        MatOfKeyPoint _kptsImg = new MatOfKeyPoint();
        double[] _locationF = null;

        ImageFeatures() {}

        ImageFeatures(final Mat image, final Mat descriptors, final MatOfKeyPoint keypoints)
        {
            _image = image;
            _descImg = descriptors;
            _kptsImg = keypoints;
        }

        ImageFeatures(final int index, final double time, final Mat image,
                      final Mat descriptors, final MatOfKeyPoint keypoints,
                      final double[] orientationSensor, final double[] locationOfCamera)
        {
            _index = index;
            _time = time;
            _image = image;
            _orientationS = orientationSensor;
            _descImg = descriptors;
            _kptsImg = keypoints;
            _locationF = locationOfCamera;
        }

        /**
         * Loads image, descriptors and keypoints from three cache files.
         */
        ImageFeatures(final int index, final Path pathKpts, final Path pathDesc, final Path pathImgT) {
            readFromDisk(index, pathKpts, pathDesc, pathImgT);
        }

        /**
         * Reads the per-station cache, or if any cache file is missing, detects on a downscaled
         * imgFull and writes the cache.
         */
        ImageFeatures(final Path pathRoot, final String tmpHdr, final int iStation, final Mat imgFull,
                      final int maxPixels, final Feature2D detector) {
            readOrDetectWrite(pathRoot, tmpHdr, iStation, imgFull, maxPixels, detector);
        }

        /**
         * Detects on the image exactly as given, without downscaling.
         */
        ImageFeatures(final Mat image, final Feature2D detector, final int index,
                      final double time, final double[] orientationSensor) {
            _index = index;
            _time = time;
            _image = image;
            _orientationS = orientationSensor;
            detector.detectAndCompute(_image, new Mat(), _kptsImg, _descImg);
        }

        /**
         * Resets every field so that no values from an earlier load survive a reload.
         */
        private void clean() {
            _index = -1;
            _time = -1.0;
            _image = null;
            _orientationS = null;
            _descImg = new Mat();
            _kptsImg = new MatOfKeyPoint();
            _locationF = null;
        }

        /**
         * Clears all fields, downscales to at most maxPixels, and detects on the downscaled image
         * so the keypoints match _image.
         */
        public void resizeAndDetect (final Mat imgFull, final Feature2D detector, final int maxPixels) {
            clean();
            _image = RvUtilOpenCV.imageScaleDownWithCheck(imgFull, maxPixels);
            detector.detectAndCompute(_image, new Mat(), _kptsImg, _descImg);
        }

        private void readOrDetectWrite(final Path pathRoot, final String tmpHdr, final int iStation, final Mat imgFull,
                                       final int maxPixels, final Feature2D detector) {
            clean();
            // Keypoints go to a serialized .KPTS file, and descriptors and image go to TIFF files;
            // the names depend only on tmpHdr and iStation.
            Path pathKpts = pathRoot.resolve(String.format("%1$sKeyPt%2$d.KPTS", tmpHdr, iStation));
            Path pathDesc = pathRoot.resolve(String.format("%1$sDscrp%2$d.tiff", tmpHdr, iStation));
            Path pathImgT = pathRoot.resolve(String.format("%1$sImage%2$d.tiff", tmpHdr, iStation));

            // All three files must exist; a partial cache triggers fresh detection, which rewrites
            // all three.
            if (Files.exists(pathKpts) && Files.exists(pathDesc) && Files.exists(pathImgT)) {
                readFromDisk(iStation, pathKpts, pathDesc, pathImgT);
            }
            else {
                _index = iStation;
                resizeAndDetect(imgFull, detector, maxPixels);
                writeToDisk(pathKpts, pathDesc, pathImgT);
                Rvlog.logger.info("Finished features to disk for station " + iStation + " and stored using header: " + tmpHdr);
            }
        }

        /**
         * IMREAD_UNCHANGED keeps the stored depth and channel count of image and descriptors;
         * _kptsImg is null if the keypoint file fails to load.
         */
        private void readFromDisk(final int index, final Path pathKpts, final Path pathDesc, final Path pathImgT) {
            clean();
            _index = index;
            _image = Imgcodecs.imread(pathImgT.toString(), Imgcodecs.IMREAD_UNCHANGED);
            _descImg = Imgcodecs.imread(pathDesc.toString(), Imgcodecs.IMREAD_UNCHANGED);
            _kptsImg = loadKPTS(pathKpts.toString());
        }

        /**
         * Write results are not checked; a failed write leaves some files missing, so the next run
         * detects again.
         */
        private void writeToDisk(final Path pathKpts, final Path pathDesc, final Path pathImgT) {
            saveKPTS(pathKpts.toString(), _kptsImg);
            Imgcodecs.imwrite(pathDesc.toString(), _descImg);
            Imgcodecs.imwrite(pathImgT.toString(), _image);
        }

        void setLocationFromFilter(double[] location) {
            _locationF = location;
        }

        /**
         * The file name is path followed by formatString filled with _index.
         */
        void writeImage(final String path, final String formatString) {
            Imgcodecs.imwrite(path + String.format(formatString, _index), _image);
        }

        /**
         * Pixel count is rows times cols, e.g. 1000 by 1333 gives 1,333,000.
         */
        int getPixelCnt() {
            return _image.size(0) * _image.size(1);
        }
    }

    /**
     * Wraps one image's keypoints with its lens model and converts them to relative positions or
     * undistorted pinhole coordinates. The keypoint array is converted once and cached, and
     * _pinHoleMt is fixed by the first pinhole conversion that has points.
     */
    static public class KeyPointStore {

        MatOfKeyPoint _keyPoints = null;
        KeyPoint[] _keyPntArry = null;
        IntrinsicInfo _intrinsic = null;
        /**
         * Target pinhole matrix: identity with fx = fy = focal length and principal point 0, null
         * until getMatOfPointPinhole receives points.
         */
        Mat _pinHoleMt = null;

        KeyPointStore(MatOfKeyPoint keyPoints) {
            _keyPoints = keyPoints;
            _intrinsic = new IntrinsicInfo();
        }

        KeyPointStore(MatOfKeyPoint keyPoints, IntrinsicInfo intrinsicInfo) {
            _keyPoints = keyPoints;
            _intrinsic = intrinsicInfo;
        }

        MatOfKeyPoint getKeyPointMat() {
            return _keyPoints;
        }

        KeyPoint[] getKeyPointArray() {
            if (_keyPntArry == null) {
                _keyPntArry = _keyPoints.toArray();
            }
            return _keyPntArry;
        }

        /**
         * Returns the keypoint's own Point from the cached array, so changing the returned object
         * changes the cache.
         */
        Point getActualPoint(int iKeyPoint) {
            if (_keyPntArry == null) {
                _keyPntArry = _keyPoints.toArray();
            }
            return _keyPntArry[iKeyPoint].pt;
        }

        /**
         * Only meaningful for PANORAMIC intrinsics, whose matrix holds the image width and height
         * in the principal-point slots. The division yields fractions from 0 to 1, e.g. x 1024 of
         * width 4096 gives 0.25.
         */
        Point getRelativePoint(int iKeyPoint) {
            assert _intrinsic._type == CameraLensDescriptor.PANORAMIC;
            return getRelativePoint(iKeyPoint,
                    new Size(_intrinsic._cameraMtrx.get(0,2)[0], _intrinsic._cameraMtrx.get(1,2)[0]));
        }

        Point getRelativePoint(int iKeyPoint, Size size) {
            if (_keyPntArry == null) {
                _keyPntArry = _keyPoints.toArray();
            }

            Point relativePosition = new Point();
            relativePosition.x = _keyPntArry[iKeyPoint].pt.x / size.width;
            relativePosition.y = _keyPntArry[iKeyPoint].pt.y / size.height;
            return relativePosition;
        }

        /**
         * Converts every stored keypoint with the list overload.
         */
        MatOfPoint2f getMatOfPointPinhole(float focalLength) {
            List<Point> points = new ArrayList<>();
            for (KeyPoint keyPoint : _keyPoints.toArray()) {
                points.add(keyPoint.pt);
            }
            return getMatOfPointPinhole(points, focalLength);
        }

        /**
         * Maps pixel points by lens type into a pinhole frame with fx = fy = focalLength and
         * principal point 0. An empty list returns an empty Mat without creating _pinHoleMt. Later
         * calls must use the same focalLength, which only an assert checks.
         */
        MatOfPoint2f getMatOfPointPinhole(List<Point> points, float focalLength) {

            MatOfPoint2f pointsMat = new MatOfPoint2f();
            pointsMat.fromList(points);
            MatOfPoint2f pointsMatPinhole = new MatOfPoint2f();
            if (points.size() <= 0) {
                return pointsMatPinhole;
            }
            if (_pinHoleMt == null) {
                _pinHoleMt = Mat.eye(3,3, CvType.CV_32F);
                _pinHoleMt.put(0,0,new double[]{focalLength});
                _pinHoleMt.put(1,1,new double[]{focalLength});
            } else {
                assert  _pinHoleMt.get(0,0)[0] == focalLength && _pinHoleMt.get(1,1)[0] == focalLength;
            }

            // When the target focal length is also 1000, points already in the 1000-focal centred
            // frame are returned as they are.
            if(_intrinsic._type == CameraLensDescriptor.PINHOLE1000 && focalLength == 1000.0f) {
                return pointsMat;
            }
            else if (_intrinsic._type == CameraLensDescriptor.FISHEYE) {
                Calib3d.fisheye_undistortPoints(pointsMat, pointsMatPinhole,
                        _intrinsic._cameraMtrx, _intrinsic._distCoeffs, new Mat(), _pinHoleMt);
            }
            else if (_intrinsic._type == CameraLensDescriptor.RADIAL) {
                // undistortPoints with P = _pinHoleMt removes distortion, normalizes, then
                // multiplies by focalLength with no offset; e.g. normalized (0.1, -0.05) with f =
                // 4800 gives (480, -240).
                Calib3d.undistortPoints(pointsMat, pointsMatPinhole, _intrinsic._cameraMtrx,
                        _intrinsic._distCoeffs, new Mat(), _pinHoleMt);
            }
            else if (_intrinsic._type == CameraLensDescriptor.PINHOLE) {
                Calib3d.undistortPoints(pointsMat, pointsMatPinhole, _intrinsic._cameraMtrx,
                        _intrinsic._distCoeffs, new Mat(), _pinHoleMt);
            }
            else if (_intrinsic._type == CameraLensDescriptor.PINHOLE1000) {
                // For another focal length, undistorting with a zero-distortion 1000 camera only
                // rescales by focalLength / 1000, e.g. (500, 0) with 2000 gives (1000, 0).
                Mat cameraMatrix = new Mat(3, 3, CvType.CV_32F);
                cameraMatrix.put(0, 0, new float[]{1000.0f, 0.0f, 0.0f, 0.0f, 1000.0f, 0.0f, 0.0f, 0.0f, 1.0f});
                MatOfDouble distortions = new MatOfDouble(new double[4]);
                Calib3d.undistortPoints(pointsMat, pointsMatPinhole, cameraMatrix, distortions,
                        new Mat(), _pinHoleMt);
            }
            else if (_intrinsic._type == CameraLensDescriptor.PANORAMIC) {
                // Panoramic and unknown lenses yield the empty result, or an AssertionError when
                // assertions are on.
                assert false;
            }
            else {
                assert false;
            }
            return pointsMatPinhole;
        }

        /**
         * Projects panoramic pixel positions onto a pinhole, with theta shifted by yawDegrees. It
         * uses the same geometry as getPinHoleCoordinateFromSpherical, but in pixel units and
         * sampling pixel centres. Directions with a zero forward component map to (0, 0). Only
         * PANORAMIC is handled; other types yield an empty Mat, or an AssertionError with
         * assertions on.
         */
        MatOfPoint2f getMatOfPointPinhole(List<Point> points, Size size, float focalLength, float yawDegrees) {

            List<Point> pointsPinhole1000 = new ArrayList<>();

            if(_intrinsic._type == CameraLensDescriptor.PANORAMIC) {
                for(Point point : points) {
                    double coord_theta = point.x * 2.0 * Math.PI / size.width - yawDegrees;
                    // The +0.5 samples the pixel centre: row 0 of a 1000-row image maps to phi of
                    // about 0.0016 rad, not exactly the pole.
                    double coord_phi   = (point.y + 0.5)* Math.PI / size.height;
                    double pin_hole_coordinate_x = -Math.sin(coord_phi) * Math.cos(coord_theta);
                    double pin_hole_coordinate_z = -Math.sin(coord_phi) * Math.sin(coord_theta);
                    double pin_hole_coordinate_y =  Math.cos(coord_phi);
                    Point pinholePoint = new Point();
                    if(pin_hole_coordinate_x != 0) {
                        pinholePoint.x = -pin_hole_coordinate_z * focalLength / pin_hole_coordinate_x;
                        pinholePoint.y = -pin_hole_coordinate_y * focalLength / pin_hole_coordinate_x;
                    }
                    pointsPinhole1000.add(pinholePoint);
                }
            }
            else if(_intrinsic._type == CameraLensDescriptor.FISHEYE) {
                assert false;
            }
            else if(_intrinsic._type == CameraLensDescriptor.RADIAL) {
                assert false;
            }
            else if(_intrinsic._type == CameraLensDescriptor.PINHOLE) {
                assert false;
            }
            else if(_intrinsic._type == CameraLensDescriptor.PINHOLE1000) {
                assert false;
            }
            else {
                assert false;
            }

            MatOfPoint2f pointsMatPinhole1000 = new MatOfPoint2f();
            pointsMatPinhole1000.fromList(pointsPinhole1000);
            return pointsMatPinhole1000;
        }

        /**
         * Full image extent estimated from the principal point: twice the larger of cx and cy,
         * plus 1.001, truncated. cx 959.5 and cy 539.5 give 1920, with the extra 0.001 keeping a
         * value just below an integer from truncating one lower.
         */
        int getMaxDimension() {
            return (int) (1.001 + 2 * (
                    _intrinsic._cameraMtrx.get(0, 2)[0] > _intrinsic._cameraMtrx.get(1,2)[0] ?
                            _intrinsic._cameraMtrx.get(0, 2)[0] : _intrinsic._cameraMtrx.get(1, 2)[0]));
        }
    }

    /**
     * Lens description made of a type, a camera matrix and distortion coefficients. The
     * constructor chosen sets the type: PINHOLE1000 with no arguments, PANORAMIC from a size,
     * PINHOLE from a matrix, RADIAL with coefficients, or an explicit type.
     */
    static public class IntrinsicInfo {

        CameraLensDescriptor _type = null;
        Mat _cameraMtrx = null;
        MatOfFloat _distCoeffs = null;

        /**
         * _cameraMtrx stays null; the PINHOLE1000 paths in KeyPointStore use their own fixed 1000
         * matrix.
         */
        public IntrinsicInfo() {
            _type = CameraLensDescriptor.PINHOLE1000;
        }

        /**
         * Stores the full width and height, not half of them, in the principal-point slots,
         * because getRelativePoint divides by them.
         */
        public IntrinsicInfo(Size size) {
            _type = CameraLensDescriptor.PANORAMIC;
            _cameraMtrx = new Mat(3, 3, CvType.CV_32F);
            _cameraMtrx.put(0, 0, new float[]{1000.0f, 0.0f, (float) size.width, 0.0f, 1000.0f, (float) size.height, 0.0f, 0.0f, 1.0f});
        }

        /**
         * Four zero coefficients, so undistortPoints only normalizes with the matrix.
         */
        public IntrinsicInfo(Mat cameraMatrix) {
            _type = CameraLensDescriptor.PINHOLE;
            _cameraMtrx = cameraMatrix;
            _distCoeffs = new MatOfFloat(new float[4]);
        }

        public IntrinsicInfo(Mat cameraMatrix, MatOfFloat distortionCoefficients) {
            _type = CameraLensDescriptor.RADIAL;
            _cameraMtrx = cameraMatrix;
            _distCoeffs = distortionCoefficients;
        }

        public IntrinsicInfo(Mat cameraMatrix, float[] distortionCoefficients) {
            _type = CameraLensDescriptor.RADIAL;
            _cameraMtrx = cameraMatrix;
            _distCoeffs = new MatOfFloat(distortionCoefficients);
        }

        public IntrinsicInfo(Mat cameraMatrix, float[] distortionCoefficients, CameraLensDescriptor type) {
            _type = type;
            _cameraMtrx = cameraMatrix;
            _distCoeffs = new MatOfFloat(distortionCoefficients);
        }

        public IntrinsicInfo(Mat cameraMatrix, MatOfFloat distortionCoefficients, CameraLensDescriptor type) {
            _type = type;
            _cameraMtrx = cameraMatrix;
            _distCoeffs = distortionCoefficients;
        }

        /**
         * Exact float comparison, so 1000.0 matches while 999.9999 does not; for types other than
         * PINHOLE1000, both fx and fy must equal focalLength.
         */
        boolean isFocalLengthEqual(float focalLength) {
            if (_type == CameraLensDescriptor.PINHOLE1000) {
                if (1000.0f == focalLength) {
                    return true;
                }
                return false;
            }

            if (_cameraMtrx.get(0,0)[0] != focalLength || _cameraMtrx.get(1,1)[0] != focalLength) {
                return false;
            }
            return true;
        }
    }
}
