/*
 * Builds an Apache Commons Math objective and gradient over seven parameters from the inlier
 * correspondences between 3D points of one image and 2D points of another. The parameters are a
 * Rodrigues rotation vector, a translation and one focal length. Both functions write the
 * parameters into the shared rVec and tVec fields, build a camera matrix with a zero principal
 * point, and project the 3D points with OpenCV's projectPoints. Each function compares only the
 * inlier indices against the target 2D points. Every evaluation overwrites these fields, so the
 * two functions must not run concurrently on one instance.
 */
package util.opencv;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunctionGradient;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class poseAndCameraMatrixCostObjective {
    
    MatOfPoint3f matPts3D;
    MatOfPoint2f matPts2D;
    MatOfDouble distCoeffs;
    /**
     * This column of point indices, stored as numbers and cast to int, selects which
     * correspondences count; each index must be valid for both point arrays.
     */
    Mat matInliers;
    Size imageSize;
    /**
     * The projected points are replaced on every evaluation, so the projection of the last
     * evaluation stays here.
     */
    MatOfPoint2f matPts2dEst;
    
    /**
     * These vectors are reused between evaluations, and each call overwrites all three entries of
     * both.
     */
    Mat rVec= new Mat(3,1,CvType.CV_64FC1);
    Mat tVec= new Mat(3,1,CvType.CV_64FC1);

    
    public poseAndCameraMatrixCostObjective(
        MatOfPoint3f mat_pts3D_img1, MatOfPoint2f mat_pts2D_img2, 
        MatOfDouble dist_coeffs, Mat inliers) {
        
        matPts3D= mat_pts3D_img1;
        matPts2D= mat_pts2D_img2;
        distCoeffs= dist_coeffs;
        matInliers= inliers;
    }
    
    public ObjectiveFunction getObjectiveFunction() {
                
        return new ObjectiveFunction(new MultivariateFunction() {
            public double value(double[] params) {
                // sum of squared distances between the target image points of the
                // inliers and their projections for the estimated pose & camera matrix.
                double cost=0.0f;
                // A fresh output container is made for each evaluation, so projectPoints fills it
                // anew.
                matPts2dEst= new MatOfPoint2f();
                
                // copy pose data
                rVec.put(0, 0, new double[]{params[0]});
                rVec.put(1, 0, new double[]{params[1]});
                rVec.put(2, 0, new double[]{params[2]});
                tVec.put(0, 0, new double[]{params[3]});
                tVec.put(1, 0, new double[]{params[4]});
                tVec.put(2, 0, new double[]{params[5]});
                
                // params[6] is used as focal length for both x and y
                double[] cameraData= {
                        params[6],0,0,
                        0,params[6],0,
                        0,0,1,
                };
                // With cx = cy = 0, projected points are relative to a principal point at the
                // origin, so the target points must follow the same convention.
                Mat cameraMatrix= new Mat(3,3,CvType.CV_64FC1);
                cameraMatrix.put(0, 0,cameraData);

                // Every 3D point is projected, inlier or not, while distCoeffs are held fixed and
                // not optimized.
                Calib3d.projectPoints(
                    matPts3D, rVec, tVec, cameraMatrix, distCoeffs,matPts2dEst);
                
                Point[] mat_pts2D_img2_trg= matPts2D.toArray();
                Point[] mat_pts2D_img2_est= matPts2dEst.toArray();
                
                int iPnt;
                Point target,estimt;
                double diffX,diffY;
                
                // The cost sums squared pixel residuals over inliers only; target (10,5) and
                // estimate (7,1) add 3*3 + 4*4 = 25. With no inliers the cost is 0.
                for (int iInlr=0; iInlr< matInliers.size(0); ++iInlr) {
                    iPnt= (int)matInliers.get(iInlr, 0)[0];

                    target= mat_pts2D_img2_trg[iPnt];
                    estimt= mat_pts2D_img2_est[iPnt];
                    diffX= target.x - estimt.x;
                    diffY= target.y - estimt.y;
                    
                    cost+=  diffX*diffX + 
                            diffY*diffY;
                }
                
                return cost;
            }
        });
    }
    
    public ObjectiveFunctionGradient getObjectiveFunctionGradient() {
        return new ObjectiveFunctionGradient(new MultivariateVectorFunction(
            
        ) {
            
            public double[] value(double[] params) {
                // gradient of the cost w.r.t. the 7 parameters:
                // params[0..2] Rodrigues rotation vector,
                // params[3..5] translation,
                // params[6] focal length.
                // Uses the jacobian of the projected image points from projectPoints.
                
                double[] dCost_dP= new double[7];

                matPts2dEst= new MatOfPoint2f();
                
                // copy pose data
                rVec.put(0, 0, new double[]{params[0]});
                rVec.put(1, 0, new double[]{params[1]});
                rVec.put(2, 0, new double[]{params[2]});
                tVec.put(0, 0, new double[]{params[3]});
                tVec.put(1, 0, new double[]{params[4]});
                tVec.put(2, 0, new double[]{params[5]});
                
                // params[6] is used as focal length for both x and y
                double[] cameraData= {
                        params[6],0,0,
                        0,params[6],0,
                        0,0,1,
                };
                Mat cameraMatrix= new Mat(3,3,CvType.CV_64FC1);
                cameraMatrix.put(0, 0,cameraData);
                Mat jacobian= new Mat();
                
                // The jacobian has two rows per point, x then y, and its columns run rotation (3),
                // translation (3), fx, fy, cx, cy, then distortion terms, so columns 0 to 6 line
                // up with params while fy sits in column 7.
                Calib3d.projectPoints(
                    matPts3D, rVec, tVec, cameraMatrix, distCoeffs,matPts2dEst, jacobian);
                
                Point[] mat_pts2D_img2_trg= matPts2D.toArray();
                Point[] mat_pts2D_img2_est= matPts2dEst.toArray();
                
                int iPnt;
                Point target,estimt;
                double diffX,diffY;
                
                for (int iInlr=0; iInlr< matInliers.size(0); ++iInlr) {
                    iPnt= (int)matInliers.get(iInlr, 0)[0];

                    target= mat_pts2D_img2_trg[iPnt];
                    estimt= mat_pts2D_img2_est[iPnt];
                    diffX= target.x - estimt.x;
                    diffY= target.y - estimt.y;
                    
                    // Each step adds the residual times the derivative of the estimate; the sign
                    // and the factor 2 are applied once, after the loop.
                    for (int iP=0; iP<7; ++iP) {
                        dCost_dP[iP]+=  (diffX*jacobian.get(2*iPnt, iP)[0] + 
                                         diffY*jacobian.get(2*iPnt+1, iP)[0]);
                    }
                    // params[6] is both fx and fy, so the fy column of the
                    // jacobian also contributes to its derivative.
                    dCost_dP[6]+= (diffX*jacobian.get(2*iPnt, 7)[0] + 
                                            diffY*jacobian.get(2*iPnt+1, 7)[0]);
                }
                // the residual is target - estimate, so its derivative is minus
                // the jacobian; together with the square this gives a factor -2.
                for (int iP=0;iP<7; ++iP) dCost_dP[iP]*=-2.0;
                
                return dCost_dP;
            }
        });
    }
}
