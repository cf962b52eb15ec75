/*
 * Declares an interface for camera intrinsic data, with nested holders for a keypoint's pixel and
 * 3D position, fisheye focal length and field of view, and pinhole focal length.
 */
package util.opencv;

import java.util.List;

import tuples.Matrices;
import tuples.Points;

interface ICameraIntrinsicInfo
{
	public class ImageKeyPoint
	{
		Points.Point2i m_ptPixel;
		Points.Point3d m_ptXYZ;
	}

	public class FishEyeInfo
	{
		float m_focalLength;
		Points.Point2f m_fov;
	}

	public class PinholeInfo
	{
		int focalLengthInPixels;
	}

	boolean isValid();

	public static Matrices.Mat4d getPoseFromKeypoints(List<ImageKeyPoint> listKeyPoints, ICameraIntrinsicInfo intrinsicInfo)
	{
		return null;
	}
}
