/*
 * Holds one camera pose parsed from a structure-from-motion file: pose id, image number, nine
 * rotation values and three translation values; getTransformMat turns them into OpenCV matrices
 * and builds a transformation matrix from them.
 */
package util.opencv;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ImagePoseInfo
{
	int m_poseId = -1;
	int m_imageNumber = -1;
	double[] m_rotation = null;
	double[] m_translation = null;
	
	
	public ImagePoseInfo(int poseId, int imageNumber, double[] mat,
			double[] translationVec)
	{
		m_poseId        = poseId;
		m_imageNumber   = imageNumber;
		m_rotation      = mat;
		m_translation   = translationVec;
	}

	
	public Mat getTransformMat()
	{
		// put fills the 3x3 matrix row by row from the stored array, so m_rotation is read as a
		// row-major rotation with at least nine values.
		Mat rotationMatrix = new Mat(3, 3, CvType.CV_32F);
		rotationMatrix.put(0, 0, m_rotation);

		Mat tvec = new Mat(3, 1, CvType.CV_32F);
		tvec.put(0, 0, m_translation);
				
		return TransformationMatrixImg1ToImg2.buildTransformationMatrixWithQuadricaMotor(rotationMatrix, tvec, 0);
	}

	
}
