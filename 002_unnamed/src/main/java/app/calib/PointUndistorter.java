/*
 * Turns detected keypoint image coordinates into corrected coordinates, using the lens model held
 * in CameraParams. Points come from the MatOfKeyPoint and take one of three paths: division by the
 * principal point, OpenCV undistortion into an ideal pinhole camera of a caller-chosen focal
 * length, or mapping from an equirectangular panorama onto a flat plane. The keypoint array and
 * the target camera matrix are cached on first use, so later calls reuse them.
 */
package app.calib;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;

import util.opencv.RvUtilOpenCV.CameraLensDescriptor;

public class PointUndistorter
{
	MatOfKeyPoint keyPoints = null;
	/**
	 * Filled lazily from keyPoints on first access and never refreshed afterwards.
	 */
	KeyPoint[] keyPointArray = null;
	CameraParams params = null;
	/**
	 * Built on the first undistortPoints call with a non-empty list; later calls must pass the
	 * same focal, and only an assertion checks this.
	 */
	Mat newCameraMatrix = null;
	
	PointUndistorter(MatOfKeyPoint keyPoints)
	{
		this.keyPoints = keyPoints;
		this.params = new CameraParams( );
	}

	PointUndistorter(MatOfKeyPoint keyPoints, CameraParams params)
	{
		this.keyPoints = keyPoints;
		this.params = params;
	}
	
	MatOfKeyPoint getKeyPoints( )
	{
		return keyPoints;
	}
	
	KeyPoint[] getKeyPointArray( )
	{
		if( keyPointArray == null )
			keyPointArray = keyPoints.toArray( );
		return keyPointArray;
	}

	Point getPoint(int i)
	{
		if( keyPointArray == null )
			keyPointArray = keyPoints.toArray( );

		return keyPointArray[i].pt;
	}

	Point getNormalizedPoint(int i)
	{
		assert( params.model == CameraLensDescriptor.PANORAMIC );
		// Divides by the principal point (cx, cy), so a point at (cx, cy) maps to (1, 1); with
		// cx=960, pixel x=480 gives 0.5.
		return normalizePoint( i, new Size( params.cameraMatrix.get(0, 2)[0], params.cameraMatrix.get(1, 2)[0] ) );
	}
	
	Point normalizePoint(int i, Size s)
	{
		if( keyPointArray == null )
			keyPointArray = keyPoints.toArray( );

		Point p = new Point( );
		p.x = keyPointArray[i].pt.x / s.width;
		p.y = keyPointArray[i].pt.y / s.height;
		
		return p;
	}
	
	/**
	 * Keeps the keypoint order, so result index i matches getPoint(i).
	 */
	MatOfPoint2f undistortKeyPoints(float focal)
	{	
		List<Point> pointList = new ArrayList<Point>( );
		for( KeyPoint f : keyPoints.toArray( ) )
			pointList.add( f.pt );

		return undistortPoints( pointList, focal );
	}
	
	MatOfPoint2f undistortPoints(List<Point> pointList, float focal )
	{
		MatOfPoint2f srcPoints = new MatOfPoint2f( );
		srcPoints.fromList( pointList );
		MatOfPoint2f dstPoints = new MatOfPoint2f( );	
		// An empty list returns an empty Mat before the camera matrix is created.
		if( pointList.size( ) <= 0 )
			return dstPoints;
		
		if( ( newCameraMatrix == null ) )
		{
			// create new standard camera matrix
			newCameraMatrix = Mat.eye( 3, 3, CvType.CV_32F );
			// The principal point stays at (0, 0) from the identity matrix, so output points are
			// centred on the optical axis and scaled by focal.
			newCameraMatrix.put( 0, 0, focal );
			newCameraMatrix.put( 1, 1, focal );
		}
		else 
			assert( newCameraMatrix.get( 0, 0 )[0] == focal && newCameraMatrix.get( 1, 1 )[0] == focal );
		
		// Without distortion and with focal already 1000, the output would equal the input, so the
		// source Mat is returned as is.
		if( params.model == CameraLensDescriptor.PINHOLE1000 && focal == 1000 )
		{
			return srcPoints;
		}
		
		if( params.model == CameraLensDescriptor.FISHEYE )
		{
			// The fisheye model needs OpenCV's separate fisheye routine; the empty Mat means no
			// rectifying rotation.
			Calib3d.fisheye_undistortPoints( srcPoints, dstPoints, params.cameraMatrix, params.distCoeffs, new Mat( ), newCameraMatrix );
		}
		else if( params.model == CameraLensDescriptor.RADIAL )
		{
			Calib3d.undistortPoints( srcPoints, dstPoints, params.cameraMatrix, params.distCoeffs, new Mat( ), newCameraMatrix );
		}
		else if( params.model == CameraLensDescriptor.PINHOLE )
		{
			Calib3d.undistortPoints( srcPoints, dstPoints, params.cameraMatrix, params.distCoeffs, new Mat( ), newCameraMatrix );
		}
		else if( params.model == CameraLensDescriptor.PINHOLE1000 )
		{
			Mat cameraMatrix = new Mat( 3, 3, CvType.CV_32F );
			cameraMatrix.put( 0, 0, new float[] { 1000, 0, 0,  0, 1000, 0,  0, 0, 1 } );
			// Four zero coefficients mean no distortion, so only the focal changes: x=500 becomes
			// 0.5 normalized, then 250 with focal 500.
			Calib3d.undistortPoints( srcPoints, dstPoints, cameraMatrix, new MatOfDouble( new double[ 4 ] ), new Mat( ), newCameraMatrix );
		}
		else if( params.model == CameraLensDescriptor.PANORAMIC )
		{
			assert(false);
		}
		else
			assert( false );
		
		return dstPoints;
	}
	
	MatOfPoint2f projectPanoramicPoints(List<Point> pointList, Size imgSize, float flatPanoWidth, float offsetAngle )
	{
		List<Point> dstPointList = new ArrayList<Point>( );
		
		if( params.model == CameraLensDescriptor.PANORAMIC )
		{
			// calculate for every point its coordinates on the normal 3D sphere.
			for( Point p : pointList )
			{
				// Column maps linearly to azimuth: x = width/2 gives pi minus offsetAngle.
				double phi = p.x * 2 * Math.PI / imgSize.width - offsetAngle;
				// The half pixel samples row centres, so polar angle runs from 0 to pi; row 0 of
				// height 180 gives 0.5 degrees.
				double r = ( p.y + 0.5 ) * Math.PI / ( imgSize.height );
				double d = Math.sin( r );
				double x = -d * Math.cos(  phi );
				double y = -d * Math.sin(  phi );
				double z = Math.cos( r );
				
				// project onto flat panoramic image plane
				Point dstPt = new Point( );
				// The plane is perpendicular to the x axis, so points with x == 0 have no
				// projection and stay at (0, 0).
				if( x != 0 )
				{
					// Central projection onto the plane at distance flatPanoWidth along the x
					// axis.
					dstPt.x = -y * flatPanoWidth / x;
					dstPt.y = -z * flatPanoWidth / x;
				}
				dstPointList.add( dstPt );				
			}
		}
		else if( params.model == CameraLensDescriptor.FISHEYE )
			assert( false );
		else if( params.model == CameraLensDescriptor.RADIAL )
			assert( false );
		else if( params.model == CameraLensDescriptor.PINHOLE )
		{
			// TODO: implement!
			assert( false );
		}
		else if( params.model == CameraLensDescriptor.PINHOLE1000 )
		{
			// TODO: implement!
			assert( false );
		}
		else
			assert( false );
		
		// convert to desired Mat
		MatOfPoint2f dstPoints = new MatOfPoint2f( );
		dstPoints.fromList( dstPointList );
		
		return dstPoints;
	}
	
	/**
	 * With cx=959.5 and cy=539.5 the result is (int)(1.001 + 1919) = 1920.
	 */
	int getImageDiameter( )
	{
		// twice the larger principal point coordinate, rounded up
		return (int) ( 1.001 + 2 * ((params.cameraMatrix.get( 0, 2 )[0] > params.cameraMatrix.get( 1, 2 )[0] ) ? params.cameraMatrix.get( 0, 2 )[0] : params.cameraMatrix.get( 1, 2 )[0] ) );
	}

}
