/*
 * Maps 3D directions and spherical angles (theta around the vertical axis, phi up from the
 * horizon) to and from pixel positions in an equirectangular panorama whose height is half its
 * width. It also rasterizes the footprint of a 3D polygon on that panorama into a boolean mask.
 * The segment method walks one edge in steps sized by a one-degree cone and records spherical
 * samples plus a theta/phi box. The helper chains the edges, shifting theta per edge so shared
 * vertices agree across the 0/2π seam, and turns samples into pixel outlines. The polygon method
 * cuts a small disc around the vertical axis when the polygon encloses it, then draws and fills
 * the outline into a bordered image. Results are passed between these methods in
 * RvConfigurationManager objects under string keys such as "SPHERICAL BB" and "DEPTH BUFFER
 * COORDS".
 */
package pov.panoramic;

import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point4i;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.orga.RvConfigurationManager;

/**
 * Utility methods for panoramic images
 **/

public class RvUtilPano {

	/**
	 * One degree in radians; the segment walk aims for consecutive samples that differ by about
	 * this angle as seen from the origin.
	 */
	private static final double segmentAngularResolution = 2.*Math.PI/360;
	/**
	 * Precomputed because the step solver squares it (cT2) and uses it as the cone threshold on
	 * every iteration.
	 */
	private static final double segmentAngularResolutionCosine = Math.cos(segmentAngularResolution);
	public static final double epsilon = 1.e-5;
	/**
	 * Below this magnitude the linear coefficient of the degenerate step equation counts as zero,
	 * and the walk then takes the whole remaining length.
	 */
	private static final double epsilon2 = 1.e-10;
	
	/**
	* Calculate the pixel coordinates from normalized equirectangular coords.
	* Ranges are normalized as follows: x:[0-2pi], y:[-pi/2,pi/2]
	* Returned coordinates are in pixel coordinates in the equirectangular image. If the input image
	* has a margin, the margin is included.
	**/
	
	public static Point2d sphericalCoordinatesToPixelCoordinatesDouble(Point2d sphericalCoord, int W, int H) {
		// Allocating wrapper that always wraps theta into one turn.
		Point2d point2d = new Point2d() ;
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(sphericalCoord, W, H, point2d) ;
		return point2d ;
	}

	/**
	 * The input and output may be the same object, because the coordinates are read into doubles
	 * before point2d is set.
	 */
	private static void sphericalCoordinatesToPixelCoordinatesDoubleInPlace(Point2d sphericalCoord, int W, int H, Point2d point2d) {
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(sphericalCoord.x, sphericalCoord.y, W, H, true, point2d) ;
	}
	/**
	 * Theta is reduced with % and shifted into [0, 2π), so -π/2 becomes 3π/2.
	 */
	private static void sphericalCoordinatesToPixelCoordinatesDoubleInPlace(double sphericalCoordX, double sphericalCoordY, int W, int H, boolean bModuloTwoPi, Point2d point2d) {
		double thetaNormalized = sphericalCoordX % (2.*Math.PI) ;
		if(thetaNormalized<0.) {
			thetaNormalized += 2.*Math.PI ;
		}

		// X-axis is reversed in equirectangular images
		double imageCoordsX = W * (1.-thetaNormalized/(2.*Math.PI)) ;
		// When wrapping is off, the turn count of the raw theta, truncated toward zero, is
		// subtracted from the column computed from the wrapped theta.
		if(!bModuloTwoPi) {
			int nbTwoPi = (int)(sphericalCoordX/(2.*Math.PI)) ;
			imageCoordsX -= nbTwoPi ;
		}

		// Phi π/2 maps to row 0 and -π/2 maps to row H; with H=2000, phi=π/4 gives
		// 2000*(0.5-0.25)=500.
		double imageCoordsY = H * (0.5-sphericalCoordY/Math.PI) ;

		// Only negative rows are clamped here; rows at or past H are left for the integer callers
		// to clamp.
		point2d.set(imageCoordsX, Math.max(imageCoordsY, 0.)) ;
	}

	public static Point2i sphericalCoordinatesToPixelCoordinates(Point2d sphericalCoord, int W, int H) {
		Point2i result = new Point2i() ;
		sphericalCoordinatesToPixelCoordinates(sphericalCoord.x, sphericalCoord.y, W, H, result) ;
		return result ;
	}
	/**
	 * Rounds the double position and clamps both axes into the image. For example, theta=0 yields
	 * column W, which is clamped to W-1.
	 */
	public static void sphericalCoordinatesToPixelCoordinates(double theta, double phi, int W, int H, Point2i result) {
		Point2d point2d = new Point2d() ;
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(theta, phi, W, H, true, point2d) ;

		result.x = (int)Math.round(point2d.x) ;
		if(result.x>=W) {
			result.x = W-1 ;	// just in case ...
		}	
		if(result.x<0) {
			result.x = 0 ;		// just in case ...
		}

		result.y = (int)Math.round(point2d.y) ;
		if(result.y>=H) {
			result.y = H-1;		// for safety
		}
		if(result.y<0) {
			result.y = 0;		// for safety
		}
	}
	/**
	* Same as above, but the column coordinate is not wrapped and is allowed to span out of the image
	**/
	public static Point2i sphericalCoordinatesToPixelCoordinates_nonModulo(Point2d sphericalCoord, int W, int H) {
		Point2d point2d = new Point2d() ;
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(sphericalCoord.x, sphericalCoord.y, W, H, false, point2d) ;
		Point2i result = new Point2i() ;
		result.x = (int)Math.round(point2d.x) ;
		result.y = (int)Math.round(point2d.y) ;
		if(result.y>=H) {
			result.y = H-1;		// for safety
		}
		if(result.y<0) {
			result.y = 0;		// for safety
		}
		return result ;
	}

	/**
	 * Integer version of the rescaling below. The column is truncated and wrapped by one
	 * destination width at most.
	 */
	public static Point2i srcColRow2destColRow_Panoramic(double srcCol, double srcRow, int srcImageMargin, int srcWidthIncludingMargin, int destImageMargin, int destWidthIncludingMargin) {
		Point2d colRowFloat = srcColRow2destColRowDouble_Panoramic(srcCol, srcRow, srcImageMargin, srcWidthIncludingMargin, destImageMargin, destWidthIncludingMargin) ;

		int destColIncludingMargin = (int) colRowFloat.x ;
		if(destColIncludingMargin >= destWidthIncludingMargin) {
			destColIncludingMargin -= destWidthIncludingMargin ;
		}
		if(destColIncludingMargin < 0) {
			destColIncludingMargin += destWidthIncludingMargin ;
		}
		// Heights are taken as half the width without margins, so the 2:1 equirectangular ratio is
		// assumed for both images.
		int destWidthNoMargin = destWidthIncludingMargin - 2*destImageMargin ;
		int destHeightNoMargin = destWidthNoMargin / 2 ;
		int destRowIncludingMargin = (int) colRowFloat.y ;
		// Only the upper bound is enforced; the row carries no margin offset, unlike the column.
		if(destRowIncludingMargin >= destHeightNoMargin) {	// rounding errors
			destRowIncludingMargin = destHeightNoMargin-1 ;
		}
		return new Point2i(destColIncludingMargin, destRowIncludingMargin) ;
	}

	/**
	 * Margins apply only horizontally. With a source 4000 wide without margin and a destination of
	 * 2020 including a margin of 10, source column 1000 maps to round(1000*2000/4000)+10=510, and
	 * source row 600 maps to round(600*1000/2000)=300.
	 */
	public static Point2d srcColRow2destColRowDouble_Panoramic(double srcCol, double srcRow, int srcImageMargin, int srcWidthIncludingMargin, int destImageMargin, int destWidthIncludingMargin) {
		int srcW_noMargin = srcWidthIncludingMargin - 2*srcImageMargin ;
		int srcH_noMargin = srcW_noMargin / 2 ;

		double srcRow_noMargin = srcRow ;
		double srcCol_noMargin = srcCol - srcImageMargin ;

		int destWidth_noMargin = destWidthIncludingMargin - 2*destImageMargin ;
		int destHeight_noMargin = destWidth_noMargin / 2 ;

		double destRow_noMargin = Math.round((srcRow_noMargin * destHeight_noMargin) / srcH_noMargin) ;
		double destCol_noMargin = Math.round((srcCol_noMargin * destWidth_noMargin) / srcW_noMargin) ;

		return new Point2d(destCol_noMargin + destImageMargin, destRow_noMargin);
	}
	
	/**
	* Calculate the panoramic image coordinates from relative coordinates of a direction (i.e. a point on the sphere).
	* Returned values correspond to the pixel col/row of the color in the panoramic image.
	* Image margin and image total width (margin included) are supplied as inputs rather than calculated.
	**/
	public static Point2d getPanoramicImageCoordinates_local(Vector3d relativeDirection, int imageMargin, int imageWidthIncludingMargin) {
		Point2d sphericalCoords = new Point2d() ;

		// The direction is handed over as (-x, z, y), the same axis mapping used by the other
		// direction-to-pixel methods in this class.
		RvMatrixTransformation.getSphericalCoordinatesFast(-relativeDirection.x, relativeDirection.z, relativeDirection.y,
				0., 0., 0., 1., 0., 0., 0., 1., 0., 0., 0, 1., sphericalCoords) ;

		int W = imageWidthIncludingMargin - 2*imageMargin ;
		int H = W/2 ;

		// Theta is reduced with % but not shifted when negative, so this ratio can exceed 1;
		// getPanoramicImageColor_local wraps the resulting column with % on the image width.
		double ratioW = (1 - ((sphericalCoords.x % (2.*Math.PI)) / (2.*Math.PI))) ;
		double ratioH = 0.5 - sphericalCoords.y/Math.PI ;

		double row = ((ratioH) * H) ;
		double col = imageMargin + ratioW*W  ;

		return new Point2d(col, row) ;
	}


	/**
	* Note : the relative coordinates of the direction are the coordinates in the panoramic image.
	* This is to say that x=E-O, y=Y-H where the relative position of the shooting is (0,0).
	*/
	public static Color getPanoramicImageColor_local(Vector3d relativeDirection, BufferedImage buff, int margin, int[] gamma_LUT) {
		// A null buffer yields a null colour rather than an exception.
		if(buff == null) {
			return null ;
		}

		Point2d imageCoordRatios = getPanoramicImageCoordinates_local(relativeDirection, margin, buff.getWidth()) ;
		if(imageCoordRatios == null) {
			return null ;
		}

		// Both indices are wrapped with % so that a column slightly past the width reads from the
		// opposite edge of the panorama.
		int rgb = buff.getRGB( ((int)imageCoordRatios.x)%buff.getWidth(), ((int)imageCoordRatios.y)%buff.getHeight());

		int returnedRGB = rgb ;
		// The gamma table is optional; without it the raw RGB is returned.
		if(gamma_LUT != null) {
			returnedRGB = RvUtilImage.getColorGammaCorrected(rgb, gamma_LUT) ;
		}
		return new Color(returnedRGB);
	}


	

	
	/**
	 * Builds a column/row box (Wmin, Hmin, Wmax, Hmax) from the spherical box of the polygon
	 * projection.
	 */
	public static Point4i getPixelBoundingBox(int W, int H, Mat4d transformationMatrix, Mat4d mtxInvert, List<Point3d> utilSurface) {
		RvConfigurationManager resultMgr = getPolygonSphericalProjectionParameters(W, H, transformationMatrix, mtxInvert, utilSurface, false, null) ;

		Point2d[] sphericalBB = (Point2d[])resultMgr.getConfigurationItem("SPHERICAL BB") ;
		Point2i depthBufferCoords1 = sphericalCoordinatesToPixelCoordinates(sphericalBB[0], W, H) ;
		Point2i depthBufferCoords2 = sphericalCoordinatesToPixelCoordinates(sphericalBB[1], W, H) ;
		// The smaller column comes from the larger theta because columns decrease as theta grows.
		int iWmin = depthBufferCoords2.x ;
		int iWmax = depthBufferCoords1.x ;
		int iHmin = Math.min(depthBufferCoords1.y, depthBufferCoords2.y) ;
		int iHmax = Math.max(depthBufferCoords1.y, depthBufferCoords2.y) ;

		Point4i depthBufferBB = new Point4i(iWmin,iHmin,iWmax,iHmax) ;
		return depthBufferBB ;

	}

	public static Point2i getPixelCoordinates(double dirDansRepereLocalX, double dirDansRepereLocalY, double dirDansRepereLocalZ, int W, int H) {
		Point2d sphericalCoord = new Point2d() ;
		Point2i result = new Point2i() ;
		getPixelCoordinates(dirDansRepereLocalX, dirDansRepereLocalY, dirDansRepereLocalZ, W, H, sphericalCoord, result) ;
		return result ;
	}
	/**
	 * This overload lets callers reuse both the spherical receptacle and the pixel result across
	 * many calls.
	 */
	public static void getPixelCoordinates(double dirDansRepereLocalX, double dirDansRepereLocalY, double dirDansRepereLocalZ, int W, int H, Point2d sphericalCoordsReceptacle, Point2i result) {
		RvMatrixTransformation.getSphericalCoordinatesFast(-dirDansRepereLocalX, dirDansRepereLocalZ, dirDansRepereLocalY, sphericalCoordsReceptacle) ;
		sphericalCoordinatesToPixelCoordinates(sphericalCoordsReceptacle.x, sphericalCoordsReceptacle.y, W, H, result) ;
	}

	public static Point2d getPixelCoordinatesDouble(double xMotorLocal, double yMotorLocal, double zMotorLocal, int W, int H) {
		Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(-xMotorLocal, zMotorLocal, yMotorLocal) ;
		// The spherical point is reused as the pixel output, so it is converted in place.
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(sphericalCoord, W, H, sphericalCoord) ;
		return sphericalCoord ;		
	}
	public static void getPixelCoordinatesDoubleInPlace(double xMotorLocal, double yMotorLocal, double zMotorLocal, int W, int H, Point2d result) {
		RvMatrixTransformation.getSphericalCoordinatesFast(-xMotorLocal, zMotorLocal, yMotorLocal, result) ;
		sphericalCoordinatesToPixelCoordinatesDoubleInPlace(result, W, H, result) ;
	}

	/**
	* @iH : 0-based
	*/
	public static void getLocalDirection(double iW, double iH, int W, int H, Vector3f dir) {
		final double PI = Math.PI ;
		Point3d onUnitSphere = new Point3d() ;
		// Inverse of the forward mapping. Column W-1 gives theta 0, and row 0 gives phi π/2; with
		// W=4000, iW=2999 gives theta=1000*2π/4000=π/2.
		RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere((W-1-iW)*(2.*PI)/W, PI*(0.5-(iH)/(H)), onUnitSphere) ;
		// back to the local frame: X is negated, Y and Z are swapped
		dir.set( (float) -onUnitSphere.x, (float) onUnitSphere.z, (float) onUnitSphere.y) ;
	}

	
	/**
	 * Samples the great-circle arc that segment P1-P2 traces on the unit sphere around C. It
	 * records theta/phi samples, the start and end theta, the spherical box, and the original
	 * endpoint used as the start. W and H are only passed through.
	 */
	public static RvConfigurationManager getSegmentSphericalProjectionParameters(double W, double H, Mat4d transformationMatrix, Mat4d mtxInvert, Point3d P1, Point3d P2) {
		RvConfigurationManager mgr = new RvConfigurationManager() ;

		double Cx = 0., Cy=0., Cz=0. ;
		// C is the translation column of the matrix; with no matrix the segment is viewed from the
		// origin.
		if(transformationMatrix != null) {
			Cx = transformationMatrix.m03 ;
			Cy = transformationMatrix.m13 ;
			Cz = transformationMatrix.m23 ;
		}

		Point3d P1local = new Point3d(P1) ;
		if(mtxInvert != null) {
			mtxInvert.transform(P1local) ;
		}
		Point3d P2local = new Point3d(P2) ;
		if(mtxInvert != null) {
			mtxInvert.transform(P2local) ;
		}

		Vector3d CP1 = new Vector3d(P1.x-Cx, P1.y-Cy, P1.z-Cz) ;
		Vector3d CP2 = new Vector3d(P2.x-Cx, P2.y-Cy, P2.z-Cz) ;

		Vector3d CP1local = new Vector3d(CP1) ;
		if(mtxInvert != null) {
			mtxInvert.transform(CP1local) ;
		}
		Vector3d CP2local = new Vector3d(CP2) ;
		if(mtxInvert != null) {
			mtxInvert.transform(CP2local) ;
		}

		Vector3d CP1localOriented = null ;
		Vector3d CP2localOriented = null ;
		Point3d P1localOriented = null ;

		Vector3d CQ1 = new Vector3d(P1.x-Cx, P1.y-Cy, P1.z-Cz) ;
		CQ1.normalize() ;
		Vector3d CQ2 = new Vector3d(P2.x-Cx, P2.y-Cy, P2.z-Cz) ;
		CQ2.normalize() ;

		Vector3d CQ1local = new Vector3d(CQ1) ;
		if(mtxInvert != null) {
			mtxInvert.transform(CQ1local) ;
		}
		Vector3d CQ2local = new Vector3d(CQ2) ;
		if(mtxInvert != null) {
			mtxInvert.transform(CQ2local) ;
		}

		// The sign of the Y component of the cross product of the unit directions tells which
		// endpoint comes first, so the walk always proceeds toward increasing theta.
		Vector3d V1vectV2= RvUtilGeom.produitVectoriel(new Vector3d(CQ1local), new Vector3d(CQ2local)) ;
		boolean bSensInverse = false ;
		boolean bPointsVerticalementAlignes = false ;
		// A near-zero Y component means both endpoints lie in one vertical plane through C, so
		// they share an azimuth and the walk takes a single step.
		if(Math.abs(V1vectV2.y) < 1.e-5) {
			// P1 and P2 are vertically aligned
			CP1localOriented = CP1local ;
			CP2localOriented = CP2local ;
			P1localOriented = P1local ;
			// The caller's own object is stored, because the polygon helper detects the starting
			// vertex by reference identity (==), not by coordinates.
			mgr.setConfigurationItem("PIVOT THETA", P1) ;
			bPointsVerticalementAlignes = true ;
		}
		else if(V1vectV2.y>0.) {
			CP1localOriented = CP1local ;
			CP2localOriented = CP2local ;
			P1localOriented = P1local ;
			mgr.setConfigurationItem("PIVOT THETA", P1) ;
		}
		else {
			CP1localOriented = CP2local ;
			CP2localOriented = CP1local ;
			P1localOriented = P2local ;
			mgr.setConfigurationItem("PIVOT THETA", P2) ;
			bSensInverse = true ;			
		}

		// d3d is the full edge length; remaining counts it down as the walk advances along the
		// unit direction u.
		Vector3d dirLocalP1P2 = new Vector3d(CP2localOriented.x - CP1localOriented.x, CP2localOriented.y - CP1localOriented.y, CP2localOriented.z - CP1localOriented.z) ;
		double d3d = dirLocalP1P2.length() ;
		dirLocalP1P2.normalize() ;

		double thetaMin = 0., thetaMax = 0. ;
		double phiMin = 0, phiMax = 0. ;

		// Intersection between the unit sphere and a cone of opening 2.alpha
		double thetaPrevious = 0. ;
		final double cT = segmentAngularResolutionCosine ;
		final double cT2 = cT*cT ;

		ArrayList<Point2d> sphericalCoords = new ArrayList<Point2d>() ;
		Point3d p = new Point3d() ;
		Vector3d u = dirLocalP1P2 ;
		Vector3d v = new Vector3d() ;

		boolean bDone = false ;
		double step = 0. ; 
		double remaining = d3d ;

		// The walk starts at the oriented first point, and its spherical coordinates seed both the
		// box and "THETA START".
		p.set(P1localOriented.x, P1localOriented.y, P1localOriented.z) ;
		v.set(p) ;
		v.normalize() ;

		Point2d sphericalCoord = new Point2d() ;
		RvMatrixTransformation.getSphericalCoordinatesFast(-p.x, p.z, p.y, sphericalCoord) ;
		thetaMin = sphericalCoord.x ;
		thetaMax = sphericalCoord.x ;
		phiMin = sphericalCoord.y ;
		phiMax = sphericalCoord.y ;

		mgr.setConfigurationItem("THETA START", sphericalCoord.x) ;
		thetaPrevious = sphericalCoord.x ;
		sphericalCoords.add(sphericalCoord) ;

		boolean bFixedStepIncrement = false ;
		int nbSteps = 5 ;

		double stepMini = 0.05 ;

		while(!bDone) {
			if(bPointsVerticalementAlignes) {
				step = remaining ;
			}
			else if(bFixedStepIncrement) {
				step = d3d/nbSteps ;
			}
			else {
				// The step s solves ((p+s·u)·v)² = cos²T·|p+s·u|², the point where the ray from
				// the origin leaves a one-degree cone around the current direction v. This expands
				// to A·s² + 2B·s + C = 0 with the coefficients below.
				double uv = RvUtilGeom.produitScalaire(u.x, u.y, u.z, v.x, v.y, v.z) ;
				double pu = RvUtilGeom.produitScalaire(p.x, p.y, p.z, u.x, u.y, u.z) ;
				double pv = RvUtilGeom.produitScalaire(p.x, p.y, p.z, v.x, v.y, v.z) ;
				double pp = RvUtilGeom.produitScalaire(p.x, p.y, p.z, p.x, p.y, p.z) ;

				double compA = cT2 - uv*uv ;
				double compB = cT2 * pu - uv*pv ;	
				double compC = cT2 * pp - pv*pv ;
				double det = compB*compB - compA*compC ;
				double compD = Math.sqrt(det) ;
				// When A is 0 the equation is linear (2B·s + C = 0, so s = -C/2B), unless B is
				// also negligible.
				if(compA == 0.) {
					if(Math.abs(compB)>epsilon2) {
						step = -0.5*compC/compB ;
					}
					else {
						step = remaining ;
					}
				}
				else {
					double res1 = (-compB + compD)/compA ;
					double res2 = (-compB - compD)/compA ;
					// The larger root is taken as the forward crossing of the cone. A negative
					// result falls back to stepMini, which is in the same length units as the
					// points.
					double stepSuggere = Math.max(res1, res2) ;
					if(stepSuggere<0.) {
						stepSuggere = stepMini ;
					}
					// The step is capped by the remaining length, so the last sample lands exactly
					// on the second endpoint.
					step = Math.min(stepSuggere, remaining) ;
				}
			}

			remaining -= step ;
			sphericalCoord = new Point2d() ;
			RvMatrixTransformation.getSphericalCoordinatesFast(-(p.x + step*u.x), p.z + step*u.z, p.y + step*u.y, sphericalCoord) ;

			double deltaTheta = sphericalCoord.x - thetaPrevious ;
			// Theta is unwrapped to grow monotonically. For example, a previous theta of 6.2
			// followed by a raw value of 0.05 becomes 0.05+2π≈6.33, so box values can exceed 2π.
			if(deltaTheta<0.f) {
				sphericalCoord.x += 2.*Math.PI ;
			}

			if(sphericalCoord.x<thetaMin) {
				thetaMin = sphericalCoord.x ;
			}
			if(sphericalCoord.x>thetaMax) {
				thetaMax = sphericalCoord.x ;
			}
			if(sphericalCoord.y<phiMin) {
				phiMin = sphericalCoord.y ;
			}
			if(sphericalCoord.y>phiMax) {
				phiMax = sphericalCoord.y ;
			}

			sphericalCoords.add(sphericalCoord) ;

			// remaining reaches exactly zero when the step equals it, which ends the loop with the
			// last sample recorded as "THETA END".
			if(remaining<=0.) {
				bDone = true ;
				mgr.setConfigurationItem("THETA END", sphericalCoord.x) ;
			}
			else {
				p.x += step*u.x ;
				p.y += step*u.y ;
				p.z += step*u.z ;
				v.set(p) ;
				v.normalize() ;
				thetaPrevious = sphericalCoord.x ;
			}
		}
		// For vertical segments both ends and the theta box collapse to the start azimuth,
		// overriding the end set inside the loop.
		if(bPointsVerticalementAlignes) {
			double thetaStart = (Double)mgr.getConfigurationItem("THETA START") ;
			mgr.setConfigurationItem("THETA END", thetaStart) ;
			thetaMin = thetaStart ;
			thetaMax = thetaStart ;
		}

		Point2d[] sphericalBB = new Point2d[2] ;
		sphericalBB[0] = new Point2d(thetaMin, phiMin) ;
		sphericalBB[1] = new Point2d(thetaMax, phiMax) ;
		mgr.setConfigurationItem("SPHERICAL BB", sphericalBB) ;
		// Samples are put back into P1→P2 order, while "THETA START"/"THETA END" stay in walk
		// order, where the start is "PIVOT THETA".
		if(bSensInverse) {
			Collections.reverse(sphericalCoords) ;
		}
		mgr.setConfigurationItem("SPHERICAL COORDS", sphericalCoords) ;
		return mgr ;
	}

	/**
	 * Rasterizes the panorama footprint of a polygon into a mask with a border, anchored at
	 * (iWmin, iHmin) in possibly unwrapped columns. It returns null when the vertical axis does
	 * not meet the polygon plane.
	 */
	public static RvConfigurationManager getPolygonSphericalProjectionParameters(int W, int H, Mat4d mtx, Mat4d mtxInvert, List<Point3d> polygon, boolean bSaveAlgoResults, String filenameNoExtension) {

		Point3d O = new Point3d(0., 0., 0.) ;
		
		// Without mtx the caller's list is used as is; with it each vertex is copied and, if
		// mtxInvert is given, moved into the local frame.
		List<Point3d> polygonLocal = polygon ;
		if(mtx != null) {
			polygonLocal = new ArrayList<Point3d>() ;
			for(Point3d P : polygon) {
				Point3d Plocal = new Point3d(P) ;
				if(mtxInvert != null)
					mtxInvert.transform(Plocal) ;
				polygonLocal.add(Plocal) ;
			}
		}
		
		boolean bContainsZenith = false ;
		boolean bContainsNadir = false ;
		ArrayList<Point3d> polygonLocalWithoutZenithZone = null ;

		// Each vertex is mapped into a frame with axes -X and Z, scaled by 1000 and truncated to
		// int. If that outline contains the origin, the polygon is treated as surrounding the
		// vertical axis, where theta is undefined.
		RvCartesianSystem cartesian = new RvCartesianSystem() ;
		cartesian.setAxis(new Vector3d(-1., 0., 0.), new Vector3d(0., 0., 1.), false, false) ;
		Polygon polytmp = new Polygon() ;
		for(Point3d P : polygonLocal) {
			Point3d ptmp = cartesian.globalToLocal(P.x,  P.y, P.z) ;
			polytmp.addPoint((int)(1000.*ptmp.x), (int)(1000.*ptmp.y)) ;
		}
		if(polytmp.contains(0,0)) {
			bContainsZenith = true ;
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygonLocal) ;
			Point3d pivot = RvAlgoPolygon.barycentreDuPolygone(polygonLocal) ;
			// Intersects the vertical line through the origin with the plane through the
			// barycenter with normal n; a point below the origin (negative Y) marks the nadir
			// case.
			Point3d zenithProjSurPolygonParfait = RvUtilGeom.intersectionDroitePlan(pivot.x, pivot.y, pivot.z, n.x, n.y, n.z, 0., 0., 0., 0., 1., 0.) ;
			if(zenithProjSurPolygonParfait == null) {
				return null ;
			}
			bContainsNadir = zenithProjSurPolygonParfait.y < 0. ;
			ArrayList<Point3d> polygonLocalParfait = new ArrayList<Point3d>() ;

			double minZenithRadius2 = Double.POSITIVE_INFINITY ;
			for(Point3d P : polygonLocal) {
					Point3d Pproj = RvUtilGeom.projectionSurPlan(P, pivot, n, O) ;
				polygonLocalParfait.add(Pproj) ;
				double d2 = Pproj.x*Pproj.x + Pproj.z*Pproj.z ;
				if(d2 < minZenithRadius2) {
					minZenithRadius2 = d2 ;
				}
			}
			// Cut radius is 0.2 of the smallest horizontal distance (x, z) of a projected vertex
			// from the axis, so the disc stays inside the polygon.
			double zenithRadius = 0.2*Math.sqrt(minZenithRadius2) ;
			Vector3d nInvert = new Vector3d(-n.x, -n.y, -n.z) ;
			List<Point3d> zenithCircle = RvAlgoCircle.createCirclePolygon(zenithProjSurPolygonParfait, nInvert, zenithRadius, 180) ;
			// Builds a keyhole outline: the projected vertices, back to the first vertex, then a
			// jump to the nearest circle point and one full turn of the 180-point circle. It
			// closes at that circle point and ends at the midpoint back toward the first vertex.
			// This keeps every edge off the axis.
			polygonLocalWithoutZenithZone = new ArrayList<Point3d>() ;
			polygonLocalWithoutZenithZone.addAll(polygonLocalParfait) ;
			polygonLocalWithoutZenithZone.add(polygonLocalParfait.get(0)) ;
			Point3d closest = RvAlgoPolyline.sommetLePlusProche(zenithCircle, polygonLocalParfait.get(0)) ;
			int ind0 = zenithCircle.indexOf(closest) ;
			for(int i=0; i<zenithCircle.size(); i++) {
				polygonLocalWithoutZenithZone.add(zenithCircle.get((ind0+i)%zenithCircle.size())) ;
			}
			polygonLocalWithoutZenithZone.add(zenithCircle.get(ind0)) ;
			polygonLocalWithoutZenithZone.add(RvUtilGeom.centre(polygonLocalParfait.get(0), zenithCircle.get(ind0))) ;
		}

		RvConfigurationManager resultMgr = new RvConfigurationManager() ;

		ArrayList<Point2i> depthBufferVertices = new ArrayList<Point2i>() ;
		RvConfigurationManager projectionHelper = null ;
		Point2d[] sphericalBB = null ;
		if(!bContainsZenith) {
			projectionHelper = getPolygonSphericalProjectionHelper(polygonLocal, W,H) ;
		}
		else {
			projectionHelper = getPolygonSphericalProjectionHelper(polygonLocalWithoutZenithZone, W,H) ;
		}
		
		if(projectionHelper != null) {
			sphericalBB = (Point2d[])projectionHelper.getConfigurationItem("SPHERICAL BB") ;
			depthBufferVertices = (ArrayList<Point2i>)projectionHelper.getConfigurationItem("DEPTH BUFFER COORDS") ;
		}

		if(sphericalBB != null) {
			resultMgr.setConfigurationItem("SPHERICAL BB", sphericalBB) ;
		}
		resultMgr.setConfigurationItem("DEPTH BUFFER COORDS", depthBufferVertices) ;

		// Non-wrapping conversion keeps columns beyond the seam so the box can be unwrapped below.
		Point2i depthBufferCoordsTrigoMin = sphericalCoordinatesToPixelCoordinates_nonModulo(sphericalBB[0], W, H) ;
		Point2i depthBufferCoordsTrigoMax = sphericalCoordinatesToPixelCoordinates_nonModulo(sphericalBB[1], W, H) ;
		// on ne peut pas prendre le min et le max de ceux ci puisque le ON croise Greenwich, ie 0!
		int iWmin = depthBufferCoordsTrigoMax.x ;
		int iWmax = depthBufferCoordsTrigoMin.x ;
		// The zenith or nadir case spans a full turn. Otherwise a wrapped box is extended: with
		// W=4000, thetaMin=6.0 gives column 180 and thetaMax=6.5 gives 3861, so iWmax becomes
		// 180+4000=4180.
		if(bContainsZenith) {
			iWmax = iWmin+W ;
		}
		else if(iWmax<iWmin) {
			iWmax += W ;
		}
		// The zenith zone is drawn from row 0 down to the top of the polygon's projected band, so
		// the mask starts at row 0; a nadir zone is drawn from the bottom of the band to the last row.
		int iHmin = Math.min(depthBufferCoordsTrigoMin.y, depthBufferCoordsTrigoMax.y) ;
		int iHmax = Math.max(depthBufferCoordsTrigoMin.y, depthBufferCoordsTrigoMax.y) ;
		int iHZenithZone = 0 ;
		if(bContainsZenith) {
			if(bContainsNadir) {
				iHZenithZone = iHmax ;
				iHmax = H-1 ;
			}
			else {
				iHZenithZone = iHmin ;
				iHmin = 0 ;
			}
		}

		// The mask keeps a 10-pixel border on every side; the example above gives
		// 4180-3861+1+20=340 columns.
		int maskBorderOffset = 10 ;
		int maskW = iWmax - iWmin+1 + 2*maskBorderOffset ;
		int maskH = iHmax - iHmin+1 + 2*maskBorderOffset ;

		BufferedImage tmpBuff = new BufferedImage(maskW, maskH, BufferedImage.TYPE_INT_RGB) ;
		Graphics2D graphics2D = tmpBuff.createGraphics() ;
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC) ;

		int[] xPoly = new int[depthBufferVertices.size()] ;
		int[] yPoly = new int[depthBufferVertices.size()] ;
		int ctr = 0 ;
		boolean bAllXareNegative = true ;
		int nbNegativeX = 0 ;
		// Vertices are moved into mask coordinates; columns at or below zero are counted,
		// including 0.
		for(Point2i P : depthBufferVertices) {
			xPoly[ctr] = P.x - iWmin + maskBorderOffset ;
			if(xPoly[ctr]>0) bAllXareNegative = false ;
			else nbNegativeX++ ;
			yPoly[ctr] = P.y - iHmin + maskBorderOffset ;
			ctr++ ;
		}
		double maxAllowedNegativeXRatio = 0.5 ;
		// If more than half of the vertices fall at or left of the mask edge, the whole outline is
		// moved one panorama width to the right.
		if(nbNegativeX>maxAllowedNegativeXRatio*depthBufferVertices.size()) {
			for(int i=0; i<xPoly.length; i++) {
				xPoly[i] += W ;
			}
		}

		graphics2D.setColor(Color.ORANGE);
		graphics2D.setStroke(new BasicStroke(5.f)) ;
		// Fills a full-width rectangle from the zenith boundary row up to mask row 0, or for the
		// nadir case down to the last mask row, covering the cut disc.
		if(bContainsZenith) {
			int[] xPolyZenith = new int[4] ;
			int[] yPolyZenith = new int[4] ;
			xPolyZenith[0] = 0 ;
			xPolyZenith[1] = W+2*maskBorderOffset-1 ;
			xPolyZenith[2] = W+2*maskBorderOffset-1 ;
			xPolyZenith[3] = 0 ;
			yPolyZenith[0] = iHZenithZone - iHmin + maskBorderOffset ;
			yPolyZenith[1] = iHZenithZone - iHmin + maskBorderOffset ;
			yPolyZenith[2] = bContainsNadir ? maskH-1 : 0 ;
			yPolyZenith[3] = bContainsNadir ? maskH-1 : 0 ;
			Polygon poly = new Polygon(xPolyZenith, yPolyZenith, xPolyZenith.length);
			graphics2D.drawPolygon(poly);
			graphics2D.fillPolygon(poly) ;
		}
		// Outline and fill use a 5-pixel stroke, so the mask slightly exceeds the exact outline;
		// any non-black pixel counts.
		Polygon poly = new Polygon(xPoly, yPoly, xPoly.length);
		graphics2D.drawPolygon(poly);
		graphics2D.fillPolygon(poly) ;
		graphics2D.dispose() ;
		
		// Optional debug output of the raster as JPEG.
		if(bSaveAlgoResults && filenameNoExtension != null) {
			RvUtilImage.saveImage(tmpBuff, ImageFileExt.JPG.pathWithExt(filenameNoExtension), ImageFileExt.JPG) ;
		}

		// A new TYPE_INT_RGB image starts all zero, so only painted pixels become true. The index
		// is row*maskW+col, and panorama pixel (col, row) sits at mask (col-iWmin+10,
		// row-iHmin+10).
		boolean[] mask = new boolean[maskW*maskH] ;
		int[] pixels = ((DataBufferInt) tmpBuff.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < maskW*maskH; i++) {
			if (pixels[i] != 0) {
				mask[i] = true ;
			}
			else {
				mask[i] = false ;
			}
		}
		tmpBuff = null ;

		resultMgr.setConfigurationItem("MASK", mask) ;
		resultMgr.setConfigurationItem("MASK TOTAL W", maskW) ;
		resultMgr.setConfigurationItem("MASK TOTAL H", maskH) ;
		resultMgr.setConfigurationItem("MASK BORDER OFFSET", maskBorderOffset) ;
		resultMgr.setConfigurationItem("MASK INNER ANCHOR W MIN", iWmin) ;
		resultMgr.setConfigurationItem("MASK INNER ANCHOR H MIN", iHmin) ;

		return resultMgr ;
	}

	/**
	 * Projects each closed-polygon edge (i to i+1, last to first) and merges the results into one
	 * theta/phi box and one continuous pixel outline. It returns null for a null list or fewer
	 * than three vertices.
	 */
	private static RvConfigurationManager getPolygonSphericalProjectionHelper(List<Point3d> polygonInDepthBufferLocalCartesian, int W, int H) {
		if(polygonInDepthBufferLocalCartesian == null) {
			return null ;
		}
		if(polygonInDepthBufferLocalCartesian.size()<3) {
			return null ;
		}
		
		RvConfigurationManager[] segmentManager = new RvConfigurationManager[polygonInDepthBufferLocalCartesian.size()] ;
		for(int i=0; i<polygonInDepthBufferLocalCartesian.size(); i++) {
			segmentManager[i] = getSegmentSphericalProjectionParameters(W, H, null, null, polygonInDepthBufferLocalCartesian.get(i), polygonInDepthBufferLocalCartesian.get((i+1)%polygonInDepthBufferLocalCartesian.size())) ;
		}

		// avoid unwinding problems on the seam line, i.e. avoid 2Pi increment in theta depending on result of modulo operation by 2Pi
		ArrayList<Point2i> depthBufferVertices = new ArrayList<Point2i>() ;
		double thetaMin = 0., thetaMax = 0. ;
		double phiMin = 0, phiMax = 0. ;

		// Start and end indices record which polygon vertex each segment walk began and ended at,
		// so the theta of a vertex shared with the previous segment can be matched.
		int previousStartIndex = 0, previousEndIndex = 0 ;
		int startIndex=0, endIndex=0 ;
		double previousThetaStart = 0., previousThetaEnd = 0. ;
		for(int i=0; i<polygonInDepthBufferLocalCartesian.size(); i++) {
			Point3d P1segment = polygonInDepthBufferLocalCartesian.get(i) ;
			RvConfigurationManager mgr = segmentManager[i] ;
			double thetaStartSegment = (Double)mgr.getConfigurationItem("THETA START") ;
			double thetaEndSegment = (Double)mgr.getConfigurationItem("THETA END") ;
			Point2d[] sphericalBB = (Point2d[])mgr.getConfigurationItem("SPHERICAL BB") ;
			Point3d pivotSegment = (Point3d)mgr.getConfigurationItem("PIVOT THETA") ;
			ArrayList<Point2d> sphericalCoords = (ArrayList<Point2d>)mgr.getConfigurationItem("SPHERICAL COORDS") ;

			if(i==0) {
				thetaMin = sphericalBB[0].x ;
				thetaMax = sphericalBB[1].x ;
				phiMin = sphericalBB[0].y ;
				phiMax = sphericalBB[1].y ;
				// Reference comparison works because "PIVOT THETA" holds the same object taken
				// from this list.
				if(pivotSegment == P1segment) {
					startIndex = 0 ;
					endIndex = 1 ;
				}
				else {
					startIndex = 1 ;
					endIndex = 0 ;
				}
			}
			else { 
				// working only if segments are consecutive (it's a polyline, and not a set of segments)
				if(pivotSegment == P1segment) {
					startIndex = i ;
					endIndex = (i+1)%polygonInDepthBufferLocalCartesian.size() ;
				}
				else {
					startIndex = (i+1)%polygonInDepthBufferLocalCartesian.size() ;
					endIndex = i ;
				}
				// The theta of the shared vertex in this segment is aligned with its theta in the
				// previous one. For example, an end of 0.1+2π before and a start of 0.1 now give
				// -2π, which moves this segment up one turn.
				double deltaTheta = 0. ;
				if(startIndex == previousStartIndex) {
					// crossing line ; we must modify the start too
					deltaTheta = thetaStartSegment - previousThetaStart ;										
				}
				else if(startIndex == previousEndIndex) {
					deltaTheta = thetaStartSegment - previousThetaEnd ;										
				}
				else if(endIndex == previousStartIndex) {
					deltaTheta = thetaEndSegment - previousThetaStart ;	
				}
				else if(endIndex == previousEndIndex) {
					deltaTheta = thetaEndSegment - previousThetaEnd ;	
				}
				// The shift modifies the segment's box and samples in place before they feed the
				// overall box and the pixels.
				if(deltaTheta != 0.) {
					thetaStartSegment -= deltaTheta ;
					thetaEndSegment -= deltaTheta ;
					sphericalBB[0].x -= deltaTheta ;
					sphericalBB[1].x -= deltaTheta ;
					if(sphericalCoords != null) {
						for(Point2d P : sphericalCoords) {
							P.x -= deltaTheta ;
						}
					}
				}
				if(sphericalBB[0].x<thetaMin) {
					thetaMin = sphericalBB[0].x ;
				}
				if(sphericalBB[1].x>thetaMax) {
					thetaMax = sphericalBB[1].x ;
				}
				if(sphericalBB[0].y<phiMin) {
					phiMin = sphericalBB[0].y ;
				}
				if(sphericalBB[1].y>phiMax) {
					phiMax = sphericalBB[1].y ;
				}
			}			
			
			previousStartIndex = startIndex ;
			previousEndIndex = endIndex ;
			previousThetaStart = thetaStartSegment ;
			previousThetaEnd = thetaEndSegment ;

			// previousCoord carries over between segments, so seam handling and duplicate removal
			// also apply at segment joins.
			if(sphericalCoords != null) {
				Point2i previousCoord = null ;
				if(!depthBufferVertices.isEmpty()) {
					previousCoord = depthBufferVertices.get(depthBufferVertices.size()-1) ;
				}
				for(Point2d elem : sphericalCoords) {
					Point2i depthBufferCoords = sphericalCoordinatesToPixelCoordinates(elem,  W,  H) ;
					if(previousCoord != null) {
						int deltaColToApply = 0 ;
						// A column jump of more than half the width is taken as a seam crossing.
						// With W=4000, a previous column of 3990 followed by 5 becomes 4005, so
						// columns may leave [0, W).
						if(Math.abs(depthBufferCoords.x - previousCoord.x)> W/2) {
							if(depthBufferCoords.x > previousCoord.x) {
								deltaColToApply = -W ;
							}
							else {
								deltaColToApply = W ;
							}
						}
						depthBufferCoords.x += deltaColToApply ;
					}
					// Consecutive identical pixels are dropped, so short edges add no repeated
					// vertices.
					if(previousCoord == null || previousCoord.x != depthBufferCoords.x || previousCoord.y != depthBufferCoords.y)
						depthBufferVertices.add(depthBufferCoords) ;
					previousCoord = depthBufferCoords ;
				}
			}
		}

		Point2d[] sphericalBB = new Point2d[2] ;
		sphericalBB[0] = new Point2d(thetaMin, phiMin) ;
		sphericalBB[1] = new Point2d(thetaMax, phiMax) ;
		
		RvConfigurationManager projectionHelper = new RvConfigurationManager() ;
		projectionHelper.setConfigurationItem("SPHERICAL BB", sphericalBB) ;
		projectionHelper.setConfigurationItem("DEPTH BUFFER COORDS", depthBufferVertices) ;
		return projectionHelper ;
	}


	/**
	 * Maps an angle to a fraction of a turn. rad=0 gives 90°, 0.25, then 1-0.25=0.75; rad=-π gives
	 * 270°, 0.75, then 0.25.
	 */
	public static Double radiansToPercent(double rad) {
		double degrees = -rad*180. / Math.PI  + 90. ;
		double percent = degrees/360. ;
		if(percent>0.) {
			percent = 1. - percent ;
		}
		return Math.abs(percent)%1. ;
	}
	
	/**
	 * Reverses radiansToPercent: 0.75 gives (0.25*360-90)=0° and so 0 rad, and 0.25 gives 180° and
	 * so -π.
	 */
	public static Double percentToRadians(double percent) {
		double inverted = 1. - percent ;
		double degrees = inverted*360.-90. ;
		double radians = -degrees*Math.PI/180. ;
		return radians ;
	}
}
