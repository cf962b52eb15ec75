package app.calib;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;

import util.opencv.RvUtilOpenCV.CameraLensDescriptor;

/**
 * Lens model of a camera: its kind, camera matrix and distortion coefficients.
 */
public class CameraParams
{
	CameraLensDescriptor model;
	Mat cameraMatrix;
	MatOfFloat distCoeffs;

	/** A pinhole lens of focal length 1000, which has no camera matrix. */
	public CameraParams( )
	{
		model = CameraLensDescriptor.PINHOLE1000;
	}

	public CameraParams( Mat cameraMatrix, MatOfFloat distCoeffs, CameraLensDescriptor model )
	{
		this.model = model;
		this.cameraMatrix = cameraMatrix;
		this.distCoeffs = distCoeffs;
	}
}
