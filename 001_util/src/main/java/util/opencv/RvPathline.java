/*
 * Aligns the camera poses of a structure-from-motion reconstruction with a global frame built from
 * scan stations, and reports the results only through the log. Poses parsed from the cameras file
 * give each image's camera-to-reconstruction transform. Separately, matching each image against
 * station images gives a camera-to-global transform through that station's locator. Images are
 * visited in a seeded shuffled order until five median transforms agree, then a scale and an
 * averaged reconstruction-to-global transform are derived. A second pass over every image logs the
 * gap between the two routes.
 */
package util.opencv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;

import pov.RvLocator;

import tuples.Matrices;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvPathline
{
	public static void importFromMeshroom()
	{
		RvUtilImage.initOCV();
		Path cameraPoseFileName = Paths.get("F:\\OCLA\\Meshroom\\MeshroomCache\\StructureFromMotion\\80d8ccee1c594399381672da8757e990efadc598\\cameras.sfm");
		// parsePoseSFM returns null when the file cannot be read and an empty map when nothing
		// matches, and both cases end the import here.
		Map<Integer, ImagePoseInfo> imagePoseInfoMap = parsePoseSFM(cameraPoseFileName);
		if(RvUtil.isNullOrEmpty(imagePoseInfoMap))
			return;
		
		List<Integer> shuffledKeys = new ArrayList<>(imagePoseInfoMap.keySet());
		// The fixed seed of 0 makes the visiting order, and so the first agreeing set of five
		// transforms, repeat from run to run.
		Collections.shuffle(shuffledKeys, new Random(0));

		Path pathRoot  = Paths.get("F:\\OCLA\\DATA\\STRUCTURE\\HANGAR");
		// The %1$d appears twice so one station number fills both the folder name and the file
		// name.
		String imgStr  = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";
		Path img2dPath = Paths.get("F:\\OCLA\\GoPro\\Output");
		// %1$5d pads the image number to width 5 with spaces, not zeros.
		String img2DNameFrmt = "tmpimage%1$5d" + ImageFileExt.JPG.getDotExt();
		
		MatOfFloat fisheyeDistCoeffs = new MatOfFloat(new float[] { 0.054477718f, 0.023057126f, -0.021910382f, 0.0056422194f});
		Mat fisheyeCameraMatrix = new Mat(3, 3, CvType.CV_32F);
		// put fills the 3x3 matrix row by row from (0,0), which places the focal lengths on the
		// diagonal and the principal point in the third column.
		fisheyeCameraMatrix.put(0, 0, new float[] {847.0f, 0, 959.5f, 0, 847.0f, 719.5f, 0, 0, 1.0f});
		
		RvUtilOpenCV.IntrinsicInfo intrinsicInfo = new RvUtilOpenCV.IntrinsicInfo(fisheyeCameraMatrix, fisheyeDistCoeffs,
		                                                              RvUtilOpenCV.CameraLensDescriptor.FISHEYE);
		int[] scanStations = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
		float[] divisors = { 1, 2, 4};
		
		RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
		Feature2D detector = RvUtilOpenCV.initiateDetector(descriptorType);
		DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptorType);	

		// Both lists are appended together, so index i in one always refers to the same image as
		// index i in the other, and the filtering loop below relies on this.
		List<TransformationMatrixImg1ToImg2> cameraToGlobalList = new ArrayList<>();
		List<TransformationMatrixImg1ToImg2> meshrmToGlobalList = new ArrayList<>();
		Set<Integer> medianAngleTrnsformIDs = null; 
		for( int iImage : shuffledKeys)
		{
			Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
			
			TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(
					pathRoot, imgStr, scanStations, detector, matcher,
					img2dFull, intrinsicInfo, divisors);
			
			// The locator of the station chosen by the matching is loaded so its depth-to-data
			// matrix can carry the estimate into the global frame.
			Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));
			RvLocator loc3D = new RvLocator(img3dLocPath);
			loc3D.load(null, null, null);
			
			// Images whose match fails this check are logged and add nothing to either list.
			if( !image3dTo2dBest.isValid(5, -1))
				Rvlog.logger.info("Transfer to image " + iImage + " from scans failed!!!\n");
			else
			{
				Matrices.Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d();
				// The estimated station-to-image transform is inverted and prefixed with the
				// station's depth-to-data matrix, which gives image-to-global through that
				// station.
				Matrices.Mat4d matImgToGlblStns = RvMatrixTransformation.prod(
						                       loc3D.matDepthToData(), 
						                       RvMatrixTransformation.invert(mat3To2Estimated));
				
				Matrices.Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
				
				// Composing image-to-global with the inverse of image-to-reconstruction gives one
				// reconstruction-to-global estimate per image. Agreement among these estimates is
				// what the median test measures, and scale is not yet accounted for.
				Matrices.Mat4d matGlobSfMToGlob = RvMatrixTransformation.prod(
						                     matImgToGlblStns,
						                     RvMatrixTransformation.invert(matImgToGlbMshRm));
				Rvlog.logger.info("Estimated image " + iImage + " ->data using scan " + image3dTo2dBest.getStationID() + 
					              " from " + image3dTo2dBest.getInlierCnt() + " common matches\n" + matGlobSfMToGlob.toString());
			
				TransformationMatrixImg1ToImg2 camearToGlobal = new TransformationMatrixImg1ToImg2(matImgToGlblStns);
				// The station id field holds the image number here, so the IDs returned by the
				// median step can be matched back to list entries below.
				camearToGlobal.setStationID(iImage);
				camearToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());
				TransformationMatrixImg1ToImg2 meshrmToGlobal =  new TransformationMatrixImg1ToImg2(matGlobSfMToGlob);
				meshrmToGlobal.setStationID(iImage);
				meshrmToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());
				cameraToGlobalList.add(camearToGlobal);
				meshrmToGlobalList.add(meshrmToGlobal);
			}
			
			// The median test runs only once at least five accepted transforms exist, and it runs
			// again after every later acceptance.
			if(meshrmToGlobalList.size() < 5)
				continue;		

			RvUtilOpenCV.MaxDifferenceInfo medianEntry = RvUtilOpenCV.getMedianTrasformationMatricesByAngle(meshrmToGlobalList, 5);
			Rvlog.logger.info("Greatest deviation among the \"median\" 5 " +  medianEntry._maxResidual);
			// Stops at the first set of 5 median transforms whose greatest deviation is below 0.6.
			// If that never happens, medianAngleTrnsformIDs stays null and the import stops below.
			if( medianEntry._maxResidual < 0.6)
			{
				medianAngleTrnsformIDs = medianEntry._medianMtrxIDs;
				break;
			}
		}
				
		if(medianAngleTrnsformIDs == null)
		{
			Rvlog.logger.info("No set of 5 median transforms was found\n");
			return;
		}
		List<TransformationMatrixImg1ToImg2> cameraToGlobalListMedianAngle = new ArrayList<>();
		List<TransformationMatrixImg1ToImg2> meshrmToGlobalListMedianAngle = new ArrayList<>();
		for(int i = 0; i < meshrmToGlobalList.size(); ++i)
		{
			if(medianAngleTrnsformIDs.contains(meshrmToGlobalList.get(i).getStationID()))
			{
				cameraToGlobalListMedianAngle.add(cameraToGlobalList.get(i));
				meshrmToGlobalListMedianAngle.add(meshrmToGlobalList.get(i));
			}
		}

		// The returned indices are positions in the filtered lists, and they are turned into image
		// numbers so the matching reconstruction poses can be looked up.
		int[] maxDistIndices = RvUtilOpenCV.getPairMaxDeviationDstnc(meshrmToGlobalListMedianAngle);
		int imageIndex0 = meshrmToGlobalListMedianAngle.get( maxDistIndices[0]).getStationID();
		int imageIndex1 = meshrmToGlobalListMedianAngle.get( maxDistIndices[1]).getStationID();
		
		TransformationMatrixImg1ToImg2 cmrToOCLAGlobal0 = cameraToGlobalListMedianAngle.get( maxDistIndices[0]);
		TransformationMatrixImg1ToImg2 cmrToOCLAGlobal1 = cameraToGlobalListMedianAngle.get( maxDistIndices[1]);
		
		TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal0 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex0).getTransformMat());
		TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal1 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex1).getTransformMat());

		double distMeshroom =  RvUtilOpenCV.getTransltnDifference(cmrToMeshroomGlobal0, cmrToMeshroomGlobal1, -1);
		double distOCLA = RvUtilOpenCV.getTransltnDifference(cmrToOCLAGlobal0, cmrToOCLAGlobal1, -1);
		// The same camera pair's distance in the global frame is divided by its distance in the
		// reconstruction frame. For example, 4.0 apart globally and 2.0 apart in the
		// reconstruction gives a scaling of 2.0. If the two reconstruction positions coincide, the
		// division yields infinity or NaN.
		double scaling = distOCLA/distMeshroom;
		
		// Uniform scale on the diagonal of the upper 3x3, filled row by row, with 1 in the
		// homogeneous corner.
		Matrices.Mat4d scalingMtrx = new Matrices.Mat4d(new double[] {scaling, 0, 0, 0,   0, scaling, 0, 0,  0, 0, scaling, 0, 0, 0, 0, 1});
	
		Matrices.Mat4d cmrToMeshroomGlobalM4d0 = cmrToMeshroomGlobal0.getTuplesMat4d();
		Matrices.Mat4d cmrToMeshroomGlobalM4d1 = cmrToMeshroomGlobal1.getTuplesMat4d();
		
		// Each of the two images yields its own scaled reconstruction-to-global transform,
		// composed as camera-to-global, scale, then the inverse of camera-to-reconstruction.
		Matrices.Mat4d matMsrmGlobToGlobM4d0 = RvMatrixTransformation.prod(cmrToOCLAGlobal0.getTuplesMat4d(),
				                                          scalingMtrx,
				                                          RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d0) );
		Matrices.Mat4d matMsrmGlobToGlobM4d1 = RvMatrixTransformation.prod(cmrToOCLAGlobal1.getTuplesMat4d(),
                scalingMtrx,
                RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d1) );
		
		// The two per-image results are combined into the single transform used for every image in
		// the check below.
		Matrices.Mat4d matMsrmGlobToGlobM4d = TransformationMatrixImg1ToImg2.getAverageOfTransformationMatrices(matMsrmGlobToGlobM4d0, matMsrmGlobToGlobM4d1);
		
		TransformationMatrixImg1ToImg2 matMsrmGlobToGlob0 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d0);
		TransformationMatrixImg1ToImg2 matMsrmGlobToGlob1 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d1);
		TransformationMatrixImg1ToImg2 matMsrmGlobToGlob = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d);

		Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor) via image "+
		                   imageIndex0 + " is " + matMsrmGlobToGlob0.descriptionString() );
		Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor) via image "+
                           imageIndex1 + " is " + matMsrmGlobToGlob1.descriptionString() );
		Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor)  \"approximate average\"  is "+
                           matMsrmGlobToGlob.descriptionString() );
		
		// Matching is repeated for every parsed image, in ascending image number because the map
		// is a TreeMap, since the first loop may have stopped after only a few images.
		for(int iImage : imagePoseInfoMap.keySet() )
		{
			Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
			TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(
					pathRoot, imgStr, scanStations, detector, matcher,
					img2dFull, intrinsicInfo, divisors);
			
			Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));
			RvLocator loc3D = new RvLocator(img3dLocPath);
			loc3D.load(null, null, null);
			
			if( image3dTo2dBest.isValid(5, -1))
			{
				Matrices.Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d();
				Matrices.Mat4d matImgToGlblStns = RvMatrixTransformation.prod(
						                       loc3D.matDepthToData(), 
						                       RvMatrixTransformation.invert(mat3To2Estimated));
				
				Matrices.Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
				
				// The prediction through the reconstruction is the averaged transform applied to
				// image-to-reconstruction, with the inverse scale composed on the right.
				Matrices.Mat4d matImgToGlblStn2 = RvMatrixTransformation.prod(
						matMsrmGlobToGlobM4d,
                        matImgToGlbMshRm,
                        RvMatrixTransformation.invert(scalingMtrx) );
			
			    double trnsltnDiff = RvUtilOpenCV.getTransltnDifference(matImgToGlblStns, matImgToGlblStn2);
			    double rotatnlDiff = RvUtilOpenCV.getRotationDifference(matImgToGlblStns, matImgToGlblStn2);
				Rvlog.logger.info("Estimated diff for " + iImage + " ->data using scan " + image3dTo2dBest.getStationID() + 
			              " from " + image3dTo2dBest.getInlierCnt() + " common matches: dist: " 
			              + trnsltnDiff + "  angle: " + rotatnlDiff);
			}
			else
			{
				// 999999 fills both the distance and angle fields when matching fails, which marks
				// the image in the log.
				Rvlog.logger.info("Estimated diff for " + iImage + " ->data using scan " + image3dTo2dBest.getStationID() + 
			              " from " + image3dTo2dBest.getInlierCnt() + " common matches: dist: " + 999999
			              + "  angle: " + 999999);
			}
			
		}
		
	}
	
	/**
	 * Reads the cameras file as text in the platform default charset and returns a TreeMap from
	 * image number to pose. It returns null on a read error.
	 */
	private static Map<Integer, ImagePoseInfo> parsePoseSFM(Path cameraPoseFileName)
	{
		Map<Integer, ImagePoseInfo> imagePoseInfoMap = new TreeMap<>();
		String cameraPoseFileString;
		try 
		{
			cameraPoseFileString = new String(Files.readAllBytes(cameraPoseFileName));
		} 
		catch (IOException e) 
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		
		// Line endings are unified so the \n in the patterns also matches files written with CRLF.
		cameraPoseFileString    = cameraPoseFileString.replace("\r\n", "\n");
		// Each pose: pose id, then 9 rotation values and 3 translation values
		Pattern patternPose = Pattern.compile("\"poseId\".+\"([0-9]+)\".+\\n.+\\n.+\\n.+\\n(?:.+\"([-0-9\\.]+)\".*\\n)"
				                                   + "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)"
				                                   + "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)"
				                                   + "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)"
				                                   + "(?:.+\"([-0-9\\.]+)\".*\\n).+\\n.+\\n(?:.+\"([-0-9\\.]+)\".*\\n)"
				                                   + "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)");
		// The . in the pattern does not match newlines, so each .+ stays within one line. The
		// match therefore depends on a fixed layout: the id line, three skipped lines, nine
		// rotation lines, two skipped lines, then three translation lines. Groups 2 to 10 hold the
		// rotation and groups 11 to 13 hold the translation.
		Matcher matcherPose = patternPose.matcher(cameraPoseFileString);			

		while (matcherPose.find())
		{
			int poseId = Integer.parseInt( matcherPose.group(1));
			
			double[] rotation = new double[9];
			for (int i = 0; i < 9; i++) 
				rotation[i] = Double.parseDouble(matcherPose.group(2 + i));
			
			double[] translation = new double[3];
			for (int i = 0; i < 3; i++) 
				translation[i] = Double.parseDouble(matcherPose.group( 11 + i));


			// A second search from the start of the text finds this pose id and the first "path"
			// after it, and takes the last run of digits in that path. For example, a path ending
			// in img_0042.jpg gives 42. If find fails, group throws IllegalStateException.
			Pattern patternImageNumber = Pattern.compile("\"poseId\".+\"("+poseId+")\"[\\d\\D]+?\"path\": \".*?([0-9]+)[^0-9]*?\".*");		
			Matcher matcherImageNumber = patternImageNumber.matcher(cameraPoseFileString);			
			
			matcherImageNumber.find();
			int imageNumber = Integer.parseInt(matcherImageNumber.group(2));
			
			// Two poses that yield the same image number leave only the later one in the map.
			imagePoseInfoMap.put(imageNumber, new ImagePoseInfo(poseId, imageNumber, rotation, translation));
			
		}
		return imagePoseInfoMap;
	}
	
	
}
