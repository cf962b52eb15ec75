/*
 * Holds a 4x4 double-precision OpenCV matrix describing a rigid transform from one image's camera
 * frame to another's, plus metadata: inlier match count, a yaw angle, a focal length and a station
 * id. The matrix comes from a cloned Mat, from a Mat4d, or from a Rodrigues rotation vector and
 * translation. In the last case the pose is rotated about y by the negated horizontal angle and
 * then re-expressed in motor axes by conjugating with a fixed axis permutation. Readers extract a
 * row-normalized rotation, Rodrigues vector, translation and distance. Static helpers build,
 * convert, scale and average such matrices.
 */
package util.opencv;

import java.util.ArrayList;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.utils.Converters;

import tuples.Matrices.Mat4d;

public class TransformationMatrixImg1ToImg2 {
  
    /**
     * Owned by this object. The Mat constructors clone their argument, so later edits by the
     * caller do not leak in. at and set read and write channel 0 as a double, so this is expected
     * to be a single-channel double matrix.
     */
    private Mat m_matrix;
    /**
     * -1 means not known. getTrustworthiness returns -1 for any count below 1, and isValid()
     * requires at least 25.
     */
    private int m_inlier_cnt=-1;
    /**
     * Starts near the most negative float, so an unset rotation stands out from any real angle.
     */
    private float m_yaw_rotation=-3.0e38f;
    /**
     * -1 marks the focal length as not set.
     */
    private float m_focal_length=-1;
    /**
     * -1 marks the station id as not set.
     */
    private int m_station_id=-1;

    // constructors

    public TransformationMatrixImg1ToImg2(Mat transform_matrix_4x4) {
        m_matrix= transform_matrix_4x4.clone();
    }
    public TransformationMatrixImg1ToImg2(Mat transform_matrix_4x4,  int inlier_cnt) {
        m_matrix= transform_matrix_4x4.clone();
        m_inlier_cnt= inlier_cnt;
    }
    public TransformationMatrixImg1ToImg2(Mat transform_matrix_4x4,  int inlier_cnt, float rotation) {
        m_matrix= transform_matrix_4x4.clone();
        m_inlier_cnt= inlier_cnt;
        m_yaw_rotation= rotation;
    }
    /**
     * Row 3 is written as 0 0 0 1 whatever the Mat4d holds in m30..m33, so only the upper 3x4 part
     * is carried over.
     */
    public TransformationMatrixImg1ToImg2(Mat4d transform_matrix_4x4) { 
        // Must be allocated before the set calls, which write into m_matrix.
        m_matrix= new Mat(4,4,CvType.CV_64FC1);
        
        set(0,0, transform_matrix_4x4.m00);
        set(0,1, transform_matrix_4x4.m01);
        set(0,2, transform_matrix_4x4.m02);
        set(0,3, transform_matrix_4x4.m03);
        set(1,0, transform_matrix_4x4.m10);
        set(1,1, transform_matrix_4x4.m11);
        set(1,2, transform_matrix_4x4.m12);
        set(1,3, transform_matrix_4x4.m13);
        set(2,0, transform_matrix_4x4.m20);
        set(2,1, transform_matrix_4x4.m21);
        set(2,2, transform_matrix_4x4.m22);
        set(2,3, transform_matrix_4x4.m23);
        set(3,0, 0.0);
        set(3,1, 0.0);
        set(3,2, 0.0);
        set(3,3, 1.0);
    }
    public TransformationMatrixImg1ToImg2(
            Mat rvec, Mat tvec, int inlier_cnt, float pin_hole_angle_horizontal) {
        Mat rotation_matrix = new Mat();
        // Rodrigues turns the 3x1 axis-angle vector (axis direction, length equal to the angle in
        // radians) into a 3x3 rotation matrix.
        Calib3d.Rodrigues(rvec,rotation_matrix);
        m_matrix= buildTransformationMatrixWithQuadricaMotor(
            rotation_matrix,tvec,pin_hole_angle_horizontal);
        
        m_inlier_cnt= inlier_cnt;
        // The horizontal pin-hole angle used for the rotate-back step is what getRotation later
        // reports.
        m_yaw_rotation= pin_hole_angle_horizontal;
    }
    
    // setters & getters for other variables
    
    public void setInlierCnt(int inlier_cnt) {
        m_inlier_cnt= inlier_cnt;
    }
    public int getInlierCnt() {
        return m_inlier_cnt;
    }        
    public void setRotation(float rotation) {
        m_yaw_rotation= rotation;
    }
    public float getRotation() { 
        return m_yaw_rotation; 
    } 
    public void setFocalLength(float focal_length) { 
        m_focal_length= focal_length;
    }
    public float getFocalLength() { 
        return m_focal_length; 
    }     
    public void setStationID(int station_id) 
    { 
        m_station_id=station_id; 
    }
    public int getStationID() { return m_station_id; }    
    public float getTrustworthiness() {
        // Any positive count gives a positive score, so -1 is a distinct "unknown" value. Example:
        // 50 inliers with translation (3,4,0) give 50/(2+5)=7.14. The +2 keeps the divisor at
        // least 2, so a zero translation cannot divide by zero.
        if (m_inlier_cnt<1) return -1.0f;
        return (float)m_inlier_cnt/(2.0f+(float)getDistance());
    }
    
    // other methods
    
    public String descriptionString() {
        String str_dump= m_matrix.dump();
        str_dump+=" built with rotation "+String.valueOf(m_yaw_rotation);
        str_dump+=" using "+String.valueOf(m_inlier_cnt)+" point matches.";
        return str_dump;
    }    
    public boolean isValid() { 
        // An unset count (-1) fails this and every other isValid overload unless a caller passes a
        // negative minimum.
        if (m_inlier_cnt>= 25) return true;
        return false;
    }
    public boolean isValid(int min_inlier_cnt) { 
        if (m_inlier_cnt>= min_inlier_cnt) return true;
        return false;
    }    
    public boolean isValid(int min_inlier_cnt, double min_y_orientation) {
        // Requires m11 to be at least min_y_orientation times the length of rotation row 1, i.e.
        // the normalized y-y entry. The 1e-10 slack lets equality pass: identity with minimum 1.0
        // gives 1 > 1-1e-10. With row (0.5,0.8,0) and minimum 0.9, 0.8 > 0.849 fails.
        if (m_inlier_cnt>= min_inlier_cnt &&
            m_matrix.get(1, 1)[0] > min_y_orientation*Math.sqrt(
                m_matrix.get(1, 0)[0]*m_matrix.get(1, 0)[0] +
                m_matrix.get(1, 1)[0]*m_matrix.get(1, 1)[0] +
                m_matrix.get(1, 2)[0]*m_matrix.get(1, 2)[0] )-1.0e-10) {
            return true;
        }
        return false;
    }
    
    public ArrayList<Double> storedValues() {
        ArrayList<Double> valuesOf4x4= new ArrayList<Double>();
        // reshape(1,16) views the 4x4 as a 16x1 column, so the list is in row-major order: m00,
        // m01, ..., m33.
        Converters.Mat_to_vector_double(m_matrix.reshape(1, 16),valuesOf4x4);
        return valuesOf4x4;
    }
    
    // returning the matrix as a tuples matrix
    public Mat4d getTuplesMat4d() { 
        return getMat4d(m_matrix);
    }
    
    // methods for returning info from the matrix
    
    public Mat getRodriguesRotations() {
        // Uses the row-normalized rotation, so a matrix carrying a uniform scale still yields a
        // proper rotation vector.
        Mat rotationMtrx= getRotationMatrix();
        Mat rodriquesMat= new Mat();
        
        Calib3d.Rodrigues(rotationMtrx,rodriquesMat);
        
        return  rodriquesMat;
    }
    public Mat getRotationMatrix() {
        Mat rotationMtrx= Mat.zeros(3,3,CvType.CV_64FC1);
        
        // Each row of the 3x3 block is divided by its own Euclidean norm. Example: row (2,0,0)
        // becomes (1,0,0). The assert only runs with -ea; otherwise a zero row produces NaN
        // entries.
        for (int i_row=0; i_row<3; ++i_row) {
            double sumSquaresRow= 0.0;
            for (int i_col=0; i_col<3; ++i_col)
                sumSquaresRow+= m_matrix.get(i_row, i_col)[0]*m_matrix.get(i_row, i_col)[0];
            double scaling= Math.sqrt(sumSquaresRow);
            assert(scaling>0.0);
            
            for (int i_col=0; i_col<3; ++i_col) {
                rotationMtrx.put(i_row, i_col,
                        new double[]{m_matrix.get(i_row, i_col)[0]/scaling});
            }
            
        }
        
        return rotationMtrx;
    }
    public double[] getRodriguesRotationsArray() {
        Mat rodriquesMat= getRodriguesRotations();
        
        // Rodrigues returns a 3x1 column, so the components sit in rows 0..2 of column 0.
        return new double[] { rodriquesMat.get(0, 0)[0], rodriquesMat.get(1, 0)[0], rodriquesMat.get(2, 0)[0] };
    }
    
    public double[] getTranslation() {
        // Translation is the last column of the top three rows.
        return new double[] { m_matrix.get(0, 3)[0], m_matrix.get(1, 3)[0], m_matrix.get(2, 3)[0] };
    }
    public double getDistance() {
        // Euclidean length of the translation column. Example: (3,4,0) gives 5.
        double sumSqr= at(0,3)*at(0,3) +
                       at(1,3)*at(1,3) +
                       at(2,3)*at(2,3);
        return Math.sqrt(sumSqr);
    }
    
    // methods for getting/setting single values in the matrix
    
    public double at(int i, int j) { 
        // Only channel 0 is returned.
        double[] data = m_matrix.get(i,j);
        return data[0];
    }
    public void set(int i, int j, double val) {
        // Writes a one-element double array, which OpenCV accepts only for a CV_64F matrix.
        m_matrix.put(i, j, new double[]{val});
    }
    
    // static methods that can be useful aside of this class
    
    public static Mat buildTransformationMatrix(
            double scale, Mat rotationMatrix, Mat tvec) {
        // Starts from zeros, and only the top three rows are written below.
        Mat trnsfrmtnMtrx = Mat.zeros(4,4,CvType.CV_64FC1);
        for (int i_row=0; i_row<3; ++i_row) {
            for (int i_col=0; i_col<3; ++i_col)
                trnsfrmtnMtrx.put(i_row, i_col, new double[]{scale*rotationMatrix.get(i_row, i_col)[0]});
                
            // tvec is read as a 3x1 column vector.
            trnsfrmtnMtrx.put(i_row, 3, new double[]{tvec.get(i_row, 0)[0] });
        }
        
        return trnsfrmtnMtrx;
    }    
    
    public static Mat buildTransformationMatrix(double scale, 
            double[] rotations,
            double[] translation) {
        // convert translation to the required 3x1 matrix-column-vector
        Mat translatnMatVctr = new Mat(3,1,CvType.CV_64FC1);
        // Putting a 3-element array at (0,0) fills the whole 3x1 column in order.
        translatnMatVctr.put(0, 0, translation);
        // convert rotation coefficients to the required 3x1 matrix-column-vector
        Mat rotationsMatVctr  = new Mat(3,1,CvType.CV_64FC1);
        rotationsMatVctr.put(0, 0, rotations);
        // use the Rodriques method in openCV to build the rotation_matrix.
        Mat rotationMatrix = new Mat();
        // The 3x1 vector is treated as an axis-angle rotation vector.
        Calib3d.Rodrigues(rotationsMatVctr, rotationMatrix);
                
        return buildTransformationMatrix(
            scale,rotationMatrix,translatnMatVctr);
    }
    
    public static Mat changeToMotor(Mat transformMatrix) {
        Mat zeroMat44= Mat.zeros(4,4,CvType.CV_64FC1);
        Mat temprrMat= new Mat(4,4,CvType.CV_64FC1);
        Mat returnMat= new Mat(4,4,CvType.CV_64FC1);
        
        // Permutation with sign that maps (x,y,z) to (-z,y,x). It is orthonormal, so its transpose
        // is its inverse.
        double[] ch_prspctv_data = { 
             0.0, 0.0,-1.0, 0.0,
             0.0, 1.0, 0.0, 0.0,
             1.0, 0.0, 0.0, 0.0,
             0.0, 0.0, 0.0, 1.0 };
        Mat chng_prspctv= new Mat(4,4,CvType.CV_64FC1);
        chng_prspctv.put(0, 0,ch_prspctv_data);
        
        // apply change to the inner coordinate system from P-extrinsic to Motor:
        Core.gemm(chng_prspctv, transformMatrix, 1.0, 
            zeroMat44, 0.0, temprrMat);
        // apply the inverse change to the outer coordinate system
        Core.gemm(temprrMat, chng_prspctv.t(), 1.0, 
            zeroMat44, 0.0, returnMat);
        
        return returnMat;
    }
    
    public static Mat buildTransformationMatrixWithQuadricaMotor(
            Mat rotation_matrix,  Mat tvec, float pin_hole_angle_horizontal) {
        
        Mat trnsfrmtn_mtrx_= TransformationMatrixImg1ToImg2.buildTransformationMatrix(
            1.0,rotation_matrix,tvec);
        Mat trnsfrmtn_mtrx = Mat.zeros(4,4,CvType.CV_64FC1);
        Mat zero_matrix44= Mat.zeros(4, 4, CvType.CV_64FC1);
        
        // Math.cos and Math.sin take radians, so the angle is expected in radians.
        double cos_h= Math.cos((double)pin_hole_angle_horizontal);
        double sin_h= Math.sin((double)pin_hole_angle_horizontal);
        
        // rotate back around the y axis by the horizontal pin hole angle
        double[] rotation_data = { 
             cos_h, 0.0, -sin_h, 0.0,
             0.0, 1.0, 0.0, 0.0,
             sin_h, 0.0, cos_h, 0.0,
             0.0, 0.0, 0.0, 1.0 };
        // The rotation data is the standard y-axis rotation with the sine signs swapped, i.e. a
        // rotation by minus the angle. An angle of 0 gives identity, leaving only the motor
        // change.
        Mat rotation_back= new Mat(4,4,CvType.CV_64FC1);
        rotation_back.put(0, 0 ,rotation_data);
        // Left-multiplying applies the rotation after the transform, so both the rotation block
        // and the translation column are rotated.
        Core.gemm(rotation_back,trnsfrmtn_mtrx_, 1.0, 
            zero_matrix44, 0.0, trnsfrmtn_mtrx);
        
        // apply change to the inner coordinate system from P-extrinsic to Motor:
        return TransformationMatrixImg1ToImg2.changeToMotor(trnsfrmtn_mtrx);
    }    
        
    public static Mat4d getMat4d(Mat mat) {
        // Row 3 is forced to 0 0 0 1 regardless of the values in mat.
        Mat4d theMatrix=new Mat4d();
        theMatrix.m00= mat.get(0, 0)[0]; theMatrix.m01= mat.get(0, 1)[0]; 
            theMatrix.m02= mat.get(0, 2)[0]; theMatrix.m03= mat.get(0, 3)[0];
        theMatrix.m10= mat.get(1, 0)[0]; theMatrix.m11= mat.get(1, 1)[0]; 
            theMatrix.m12= mat.get(1, 2)[0]; theMatrix.m13= mat.get(1, 3)[0]; 
        theMatrix.m20= mat.get(2, 0)[0]; theMatrix.m21= mat.get(2, 1)[0]; 
            theMatrix.m22= mat.get(2, 2)[0]; theMatrix.m23= mat.get(2, 3)[0]; 
        theMatrix.m30= 0.0; theMatrix.m31= 0.0; theMatrix.m32= 0.0; theMatrix.m33= 1.0;
        
        return theMatrix;
    }
    public static Mat scaleMat(double scale, Mat mat) {
        // Works on a clone, so the input is untouched. Unlike buildTransformationMatrix, every
        // element is scaled, including translation and row 3.
        Mat retMat= mat.clone();
        for (int iRow=0;iRow<mat.height();++iRow)
            for (int iCol=0;iCol<mat.width();++iCol)
                retMat.put(iRow, iCol,new double[]{scale*retMat.get(iRow,iCol)[0]});
        return retMat;
    }
    public static Mat4d getAverageOfTransformationMatrices(Mat4d m0, Mat4d m1) {
        // average each element in the matrix
        double[] rttnColumn0= 
            new double[] { (m0.m00+m1.m00)/2.0, (m0.m10+m1.m10)/2.0, (m0.m20+m1.m20)/2.0 };
        double[] rttnColumn1= 
            new double[] { (m0.m01+m1.m01)/2.0, (m0.m11+m1.m11)/2.0, (m0.m21+m1.m21)/2.0 };
        double[] rttnColumn2= 
            new double[] { (m0.m02+m1.m02)/2.0, (m0.m12+m1.m12)/2.0, (m0.m22+m1.m22)/2.0 };
        
        double[] translation= new double[] { (m0.m03+m1.m03)/2.0, (m0.m13+m1.m13)/2.0, (m0.m23+m1.m23)/2.0 };
        
        // orthonormalize the rotation columns, then scale all by the magnitude of the first
        double magnitude0= Math.sqrt(dot(rttnColumn0,rttnColumn0));
        // If the averaged first column is zero, for example from opposite first columns, this
        // divides by zero and the result is non-finite.
        multInPlace(1.0/magnitude0, rttnColumn0);
        
        // Removes from columns 1 and 2 their component along the unit column 0.
        rttnColumn1= subtractProjectionOnUnitVector(rttnColumn1, rttnColumn0);
        rttnColumn2= subtractProjectionOnUnitVector(rttnColumn2, rttnColumn0);
        double magnitude1= Math.sqrt(dot(rttnColumn1,rttnColumn1));
        multInPlace(1.0/magnitude1,rttnColumn1);
        
        // Column 2 is then cleared of its column-1 component, completing Gram-Schmidt. The
        // resulting orthonormal columns keep the handedness of the averaged block.
        rttnColumn2= subtractProjectionOnUnitVector(rttnColumn2, rttnColumn1);
        double magnitude2= Math.sqrt(dot(rttnColumn2,rttnColumn2));
        multInPlace(1.0/magnitude2,rttnColumn2);
        
        // All three unit columns take the first column's averaged length, so a uniform scale
        // present in the inputs survives.
        multInPlace(magnitude0,rttnColumn0);
        multInPlace(magnitude0,rttnColumn1);
        multInPlace(magnitude0,rttnColumn2);
        
        // write to matrix
        Mat4d retVal= new Mat4d();
        retVal.m00= rttnColumn0[0]; 
            retVal.m01= rttnColumn1[0]; 
            retVal.m02= rttnColumn2[0];
            retVal.m03= translation[0];
        retVal.m10= rttnColumn0[1]; 
            retVal.m11= rttnColumn1[1]; 
            retVal.m12= rttnColumn2[1];
            retVal.m13= translation[1];
        retVal.m20= rttnColumn0[2]; 
            retVal.m21= rttnColumn1[2]; 
            retVal.m22= rttnColumn2[2];
            retVal.m23= translation[2];
        
        retVal.m30= 0.0; 
            retVal.m31= 0.0; 
            retVal.m32= 0.0;
            retVal.m33= 1.0;
        
        return retVal;
    }
    
    // gives a dot product for 2 vectors vA and vB
    protected static double dot(double[] vA, double[] vB) {
        double dot_=0;
        // The loop runs over vA's length, so vB must be at least as long.
        for (int i=0; i< vA.length; ++i) dot_ += vA[i]*vB[i];
        return dot_;
    }
    // multiplies vector v with a
    protected static double[] multInPlace(double a, double[] v) {
        // Overwrites v and returns the same array, so callers may ignore the return value.
        for (int i=0; i< v.length; ++i) v[i] =a*v[i];
        
        return v;
    }
    // adds 2 vectors v0 & v1 with their respective coefficients m0 & m1 
    protected static double[] addVectors(double m0, double[] v0, double m1, double[] v1) {
        // The length comes from v0; v1 must be at least as long.
        double retVal[] = new double[v0.length];
        for (int i=0; i< v0.length; ++i) {
            retVal[i] = m0*v0[i]+m1*v1[i];
        }
        return retVal;
    }
    // adds 3 vectors v0, v1 & v2 with their respective coefficients m0, m1 & m2 
    protected static double[] addVectors(double m0, double[] v0, double m1, double[] v1, 
            double m2, double[] v2) {
        double retVal[] = new double[v0.length];
        for (int i=0; i< v0.length; ++i) {
            retVal[i] = m0*v0[i]+m1*v1[i]+m2*v2[i];
        }
        return retVal;
    }    
    
    protected static double[] subtractProjectionOnUnitVector(double[] v0, double[] u) {
        // (a.e_rot) e_rot
        double dot = v0[0]*u[0] + v0[1]*u[1] + v0[2]*u[2];
        double[] projection = new double[] { dot*u[0], dot*u[1], dot*u[2] };
        
        return addVectors(1.0,v0,-1.0,projection);
    }
    
}
