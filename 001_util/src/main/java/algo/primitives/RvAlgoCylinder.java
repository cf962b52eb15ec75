/*
 * Ray-casts a finite cylinder given by center, axis, radius and height, gives a signed distance to
 * a cylinder centered on the origin along y, and classifies a cylinder against an axis-aligned
 * box. Each world-space ray-cast overload builds a local frame with the center at the origin and
 * the axis along y, and maps the eye and direction into it. It then runs the eleven-argument local
 * solver and maps the returned hit record back with the frame's inner-to-parent transform. The
 * local solver keeps the smallest non-negative ray parameter among the lateral surface and the two
 * caps. The class holds no state, so any method may be called in any order.
 */
package algo.primitives;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvNormalTool;

public class RvAlgoCylinder {

	//====================================================================================================
	public static RvCartesianSystem getCylinderCartesianSystem(final Point3d cylCenter, final Vector3d cylAxis) {
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(cylCenter);
		Vector3d[] planeAxis = RvCartesianSystem.getGenericPlaneAxis(cylAxis, true);
		// The local solver measures height along y and radius in x and z, so this frame is
		// expected to carry cylAxis onto local y.
		cart.setAxis(planeAxis[1], cylAxis, true, false);
		return cart;
	}

	//====================================================================================================
	public static Point3d getIntersectionWithCylinder(final Point3d cylCenter, final Vector3d cylAxis, double r, double h, final Point3d eyePosition, final Point3d pointInSight, boolean bWithSections, double thicknessRatioWhenNoSection) {
		// The direction is the unit vector from the eye toward pointInSight, and the infinite
		// threshold skips the early distance rejection. The returned point carries the float
		// precision of the record.
		IRvMutableSpatialIndexingRecord rec = getRayCastedSurfaceElement_raw(eyePosition, RvUtilGeom.vecteurUnitaire(eyePosition, pointInSight), cylCenter, cylAxis, r, h, bWithSections, thicknessRatioWhenNoSection, Double.POSITIVE_INFINITY);
		return rec != null ? rec.getCoordsD() : null;
	}

	//====================================================================================================
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, Point3d cylCenter, Vector3d cylAxis, double R, double height, boolean bWithSections, double thicknessRatioWhenNoSection, double distanceMaxThreshold) {
		RvCartesianSystem cart = getCylinderCartesianSystem(cylCenter, cylAxis);
		Point3d eyeLocal = cart.globalToLocal(eye);
		// Only the direction is rotated, with no translation, so the local ray keeps the same
		// parameter scale.
		Vector3d dirLocal = cart.globalToLocal_Vector(dir.x, dir.y, dir.z);
		IRvMutableSpatialIndexingRecord rec = getRayCastedSurfaceElement_raw(eyeLocal.x, eyeLocal.y, eyeLocal.z, dirLocal.x, dirLocal.y, dirLocal.z, R, height, bWithSections, thicknessRatioWhenNoSection, distanceMaxThreshold);
		if (rec==null) return null;
		// The hit was built in local coordinates and has to be brought back to world space before
		// it is returned.
		rec.applyTransform(cart.getTransformInnerToParent());
		return rec;
	}
	//====================================================================================================
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, double cx, double cy, double cz, double ax, double ay, double az, double R, double height, boolean bWithSections, double thicknessRatioWhenNoSection, double distanceMaxThreshold) {
		// This only unpacks the eye and direction and forwards to the fully scalar overload.
		return getRayCastedSurfaceElement_raw(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, cx, cy, cz, ax, ay, az, R, height, bWithSections, thicknessRatioWhenNoSection, distanceMaxThreshold);
	}
	//====================================================================================================
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(double x0, double y0, double z0, double ux, double uy, double uz, double cx, double cy, double cz, double ax, double ay, double az, double R, double height, boolean bWithSections, double thicknessRatioWhenNoSection, double distanceMaxThreshold) {
		// Same path as the Point3d overload, with the center and axis built from their components.
		RvCartesianSystem cart = getCylinderCartesianSystem(new Point3d(cx, cy, cz), new Vector3d(ax, ay, az));
		Point3d eyeLocal = cart.globalToLocal(x0, y0, z0);
		Vector3d dirLocal = cart.globalToLocal_Vector(ux, uy, uz);
		IRvMutableSpatialIndexingRecord rec = getRayCastedSurfaceElement_raw(eyeLocal.x, eyeLocal.y, eyeLocal.z, dirLocal.x, dirLocal.y, dirLocal.z, R, height, bWithSections, thicknessRatioWhenNoSection, distanceMaxThreshold);
		if (rec==null) return null;
		rec.applyTransform(cart.getTransformInnerToParent());
		return rec;
	}
	//====================================================================================================
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(double x0, double y0, double z0, double ux, double uy, double uz, double R, double height, boolean bWithSections, double thicknessRatioWhenNoSection, double distanceMaxThreshold) {
		// The cylinder spans local y in [-hh, hh], centered on the origin.
		final double hh=0.5*height;
		{
			RvBoundingBox bb = new RvBoundingBox();
			bb.add(-R, -hh, -R);
			bb.add(R, hh, R);
			// The box's bounding sphere gives a quick rejection: if even its nearest possible
			// point is beyond the threshold, no surface hit can be closer.
			if (distanceMaxThreshold!=Double.POSITIVE_INFINITY) {
				Point3d bbC = bb.center();
				if (RvUtilGeom.distance(x0, y0, z0, bbC.x, bbC.y, bbC.z)-bb.getBoundingRadius()>distanceMaxThreshold) return null;
			}
		}
		final int surfaceTypeBody = 1;
		final int surfaceTypeTop  = 2;
		final int surfaceTypeBot  = 3;
		final double R2=R*R;
		// Without sections the caps become an annulus between radii R(1-t) and R(1+t). For example
		// R=2, t=0.1 gives R2=4, R2out=4.84 and R2in=3.24. With sections both bounds equal R2.
		final double R2out=(!bWithSections) ? ((1+thicknessRatioWhenNoSection)*(1+thicknessRatioWhenNoSection))*R2 : R2;
		final double R2in=(!bWithSections)  ? ((1-thicknessRatioWhenNoSection)*(1-thicknessRatioWhenNoSection))*R2 : R2;

		// Putting the ray into x²+z²=R² gives U2·λ² + 2·EU·λ + (E2-R2) = 0, which the branch below
		// solves with its halved discriminant.
		final double U2= ux*ux+uz*uz;
		final double EU= x0*ux+z0*uz;
		final double E2= x0*x0+z0*z0; 
		double HITx;
		double HITy;
		double HITz;
		double Ny;
		double Nx;
		double Nz;
		boolean bFound=false;
		// With no x,z component the ray can only hit a cap or nothing, and the quadratic would
		// divide by about zero.
		if (U2<RvAlgoSettings.EPSILON) { //Ray is parallel to cylinder axis
			if (E2>R2out) return null;
			if (y0>hh && uy>0) return null;
			if (y0<-hh && uy<0) return null;
			HITx=x0;
			HITz=z0;
			Nx=0;
			Nz=0;
			// In no-section mode a parallel ray inside the inner radius passes through the hollow
			// and hits nothing.
			if (!bWithSections && (E2<R2in || E2>R2out)) return null;
			if (y0>hh) {
				if (uy>0) return null;
				HITy=hh;
				Ny=1;
				bFound=true;
			} else if (y0<-hh) {
				if (uy<0) return null;
				HITy=-hh;
				Ny=-1;
				bFound=true;
			} else {
				// An eye between the caps hits the cap it is heading toward. A uy of zero or below
				// counts as the bottom cap.
				HITy=((uy>0) ? hh : -hh);
				Ny=(uy>0) ? 1 : -1;
				bFound=true;
			}			
		} else {
			// A negative discriminant means the line never comes within R of the axis, so it
			// returns null before the caps are tried.
			final double DELTA = EU*EU - U2 * (E2-R2);
			if (DELTA<0) return null;
			final double SQRT_DELTA = Math.sqrt(DELTA);
	
			// A negative lambda means no candidate yet. Each surface below replaces it only when
			// its own parameter is non-negative and smaller.
			double lambda = Double.NEGATIVE_INFINITY;
			int surfaceType = 0;
			{				
				// Example: eye (-5,0,0), direction (1,0,0), R=1. Then U2=1, EU=-5, E2=25 and
				// DELTA=1, so lambdaNear=4, which hits x=-1. The hit is kept only if its y lies
				// within the height.
				final double lambdaNear = (-EU-SQRT_DELTA)/U2;
				if (lambdaNear>=0 && Math.abs(y0+lambdaNear*uy)<=hh) {
					if (lambda<0 || lambdaNear<lambda) {
						lambda=lambdaNear;
						surfaceType=surfaceTypeBody;
					}
				}
			}
			{				
				// The far root supplies the exit hit when the eye is inside the cylinder, because
				// then the near root is negative.
				final double lambdaFar  = (-EU+SQRT_DELTA)/U2;
				if (lambdaFar>=0  && Math.abs(y0+lambdaFar*uy) <=hh) {
					if (lambda<0 || lambdaFar<lambda) {
						lambda=lambdaFar;
						surfaceType=surfaceTypeBody;
					}
				}
			}
			{
				// The line is crossed with the plane y=hh. The result may be null, which is
				// checked below.
				Point3d interTop = RvUtilGeom.intersectionDroitePlan(0,hh,0,  0,1,0,  x0,y0,z0,  ux,uy,uz);
				if (interTop!=null) {
					double r2inter=interTop.x*interTop.x + interTop.z*interTop.z;
					if (bWithSections) {
						// With sections the cap is the full disk of radius R. Otherwise only the
						// annulus between R2in and R2out counts.
						if (r2inter>R2) interTop=null;
					} else {
						if (r2inter<R2in || r2inter>R2out) interTop=null;
					}
				}
				// Projecting the offset on the direction gives the ray parameter for a unit
				// direction. It turns negative when the plane crossing lies behind the eye.
				final double lambdaTop = interTop!=null ? RvUtilGeom.produitScalaire(interTop.x-x0, interTop.y-y0, interTop.z-z0, ux, uy, uz) : Double.NEGATIVE_INFINITY;
				if (lambdaTop>=0 ) {
					if (lambda<0 || lambdaTop<lambda) {
						lambda=lambdaTop;
						surfaceType=surfaceTypeTop;
					}
				}
			}
			{
				Point3d interBot = RvUtilGeom.intersectionDroitePlan(0,-hh,0,  0,1,0,  x0,y0,z0,  ux,uy,uz);
				if (interBot!=null) {
					double r2inter=interBot.x*interBot.x + interBot.z*interBot.z;
					if (bWithSections) {
						if (r2inter>R2) interBot=null;
					} else {
						if (r2inter<R2in || r2inter>R2out) interBot=null;
					}
				}
				final double lambdaBot = interBot!=null ? RvUtilGeom.produitScalaire(interBot.x-x0, interBot.y-y0, interBot.z-z0, ux, uy, uz) : Double.NEGATIVE_INFINITY;
				if (lambdaBot>=0 ) {
					if (lambda<0 || lambdaBot<lambda) {
						lambda=lambdaBot;
						surfaceType=surfaceTypeBot;
					}
				}
			}
			// None of the four surfaces lies ahead of the eye within its bounds.
			if (lambda<0) return null;
			HITx=x0+lambda*ux;
			HITy=y0+lambda*uy;
			HITz=z0+lambda*uz;
			//N.B. Normal ray points to any point NOT BELONGING to the volume			
			if (surfaceType==surfaceTypeBody) {
				// The lateral normal is radial in x,z and points away from the axis. A hit at
				// (-1,0,0) gives (-1,0,0).
				final double norm=Math.sqrt(HITx*HITx+HITz*HITz);
				Nx=HITx/norm;
				Ny=0;
				Nz=HITz/norm;
			} else {				
				Nx=0;
				// Cap normals point outward along ±y.
				Ny=(surfaceType==surfaceTypeTop) ? 1 : -1;
				Nz=0;
			}
			bFound=true;
		}
		if (!bFound) return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
		// Coordinates are narrowed to float, with 0 as the fourth value.
		rec.set((float) HITx, (float) HITy, (float) HITz, 0);
		rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(Nx, Ny, Nz, 10));
		return rec;
	}

	//====================================================================================================
	/*
	 * Returns 0 in surfaces
	 * Returns positive distance outside the volume
	 * Returns negative distance inside the volume
	 */
	static public double distanceToSigned(double x, double y, double z, double r, double height) {
		double hh = height / 2;

		// The radial distance to the infinite cylinder's surface is negative inside the radius.
		double distanceSignedToInfiniteCyl = Math.sqrt(x * x + z * z) - r;

		double dy1 = y - hh;
		double dy2 = y + hh;

		double d = 0;
		// Inside the volume the result is minus the smallest gap to a cap plane or the side. With
		// r=1, h=4 and the point (0.5,1,0), the gaps are 1, 3 and 0.5, so it returns -0.5.
		if (Math.abs(y) <= hh && distanceSignedToInfiniteCyl <= 0) {
			d = -Math.min(Math.min(Math.abs(dy1), Math.abs(dy2)), Math.abs(distanceSignedToInfiniteCyl));
		} else {
			// The radial gap is clamped to 0 when the point is within the radius, leaving only the
			// axial gap.
			double distanceToInfiniteCyl = Math.max(distanceSignedToInfiniteCyl, 0);
			if (dy1 > 0) {
				// Above the top the radial and axial gaps combine. The point (2,3,0) with r=1, h=4
				// gives √(1+1)=√2.
				d = Math.sqrt(dy1 * dy1 + distanceToInfiniteCyl * distanceToInfiniteCyl);
			} else if (dy2 < 0) {
				d = Math.sqrt(dy2 * dy2 + distanceToInfiniteCyl * distanceToInfiniteCyl);
			} else {
				// Beside the side wall between the cap planes only the radial gap counts.
				d = distanceToInfiniteCyl;
			}
		}
		return d;
	}


	/* Intersect a cylinder an an Axis-Aligned Bounding Box, described by its canonical bounds.
	 * 
	 * Strategy: 
	 * - At first, we verify that the distance between the axial segment of the cylinder 
	 *   and the bounding box is not greater than the cylinder radius.
	 * - Then, we check if the cylinder or the bounding box is completely contained
	 *   in the other. To to that, we compute the distances between the cylinder 
	 *   axial segments and the bounding box vertexes and check if these distances are
	 *   lesser than the cylinder radius, and inversely.
	 *   
	 * @params cylCenter: center of cylinder.
	 * @params cylAxis: axis of cylinder.
	 * @params radius: radius of the cylinder.
	 * @params height: height of the cylinder.
	 * @params bb: bounding box to test.
	 * @return: return result of intersection with bounding box.
	 */
	static public RvBoundingBox.IntersectStateWithBox intersectionWithBoundingBox(@NotNull final Point3 cylCenter, @NotNull final Vector3 cylAxis, double radius, double height, RvBoundingBox bb) {
		// An invalid box is reported as disjoint before any geometry is computed.
		if (!RvBoundingBox.isValid(bb)) return RvBoundingBox.IntersectStateWithBox.NO_INTERSECTION;
		Vector3d axis = cylAxis.toVector3d();
		// The normalized axis puts the endpoints exactly height apart, each half a height from the
		// center.
		axis.normalize();
		Point3 P1 = RvUtilGeom.additionne(cylCenter, axis, -0.5*height);	
		Point3 P2 = RvUtilGeom.additionne(cylCenter, axis,  0.5*height);	
		Point3 boxMin=bb.min();
		Point3 boxMax=bb.max();
		double dist2 = RvAlgoSegment.squaredDistanceSegmentWithBoundingBox(P1, P2, boxMin, boxMax);
		
		// Squared values are compared to avoid a square root. The containment tests run only once
		// the box is known to be within reach.
		if( dist2 > radius*radius ) {
			// the distance between the cylinder segment and the box is 
			// more than the cylinder radius, then no intersection.
			return RvBoundingBox.IntersectStateWithBox.NO_INTERSECTION;
		} else if( isCylinderInsideBox(P1,P2,radius,boxMin,boxMax) ) {
			return RvBoundingBox.IntersectStateWithBox.VOLUME_INSIDE_BOX;
		} else if( isBoxInsideCylinder(P1,P2,radius,boxMin,boxMax) ) {
			return RvBoundingBox.IntersectStateWithBox.BOX_INSIDE_VOLUME;
		} else {
			return RvBoundingBox.IntersectStateWithBox.PARTIAL_INTERSECTION;
		}
	}
	
	
	// Both segment end points, padded by the radius on each axis, must lie within the box.
	private static boolean isCylinderInsideBox(@NotNull final Point3 P1, @NotNull final Point3 P2, double radius, @NotNull final Point3 bmin, @NotNull final Point3 bmax)
	{
		// Padding each endpoint by the radius bounds every point within the radius of the segment,
		// so a true result means the whole cylinder fits. Some fitting cylinders may still return
		// false.
		return  !(P1.xd()-radius < bmin.xd()) && !(P1.xd()+radius > bmax.xd()) &&
	            !(P2.xd()-radius < bmin.xd()) && !(P2.xd()+radius > bmax.xd()) &&
	            !(P1.yd()-radius < bmin.yd()) && !(P1.yd()+radius > bmax.yd()) &&
	            !(P2.yd()-radius < bmin.yd()) && !(P2.yd()+radius > bmax.yd()) &&
	            !(P1.zd()-radius < bmin.zd()) && !(P1.zd()+radius > bmax.zd()) &&
	            !(P2.zd()-radius < bmin.zd()) && !(P2.zd()+radius > bmax.zd());
	}

	// Every box corner must lie within the radius of the axial segment.
	private static boolean isBoxInsideCylinder(@NotNull final Point3 P1, @NotNull final Point3 P2, double radius, @NotNull final Point3 bmin, @NotNull final Point3 bmax)
	{
		final double xmin =  bmin.xd();
        final double ymin =  bmin.yd();
        final double zmin =  bmin.zd();
        final double xmax =  bmax.xd();
        final double ymax =  bmax.yd();
        final double zmax =  bmax.zd();
        final double squaredRadius = radius*radius;
        // The region within the radius of a segment is convex, so having all eight corners in it
        // puts the whole box in it.
        return  RvAlgoSegment.distanceCarreeAuSegment(xmin, ymin, zmin, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&
        		RvAlgoSegment.distanceCarreeAuSegment(xmax, ymin, zmin, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&  
        		RvAlgoSegment.distanceCarreeAuSegment(xmax, ymax, zmin, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&
        		RvAlgoSegment.distanceCarreeAuSegment(xmin, ymax, zmin, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&
        		RvAlgoSegment.distanceCarreeAuSegment(xmin, ymin, zmax, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&
        		RvAlgoSegment.distanceCarreeAuSegment(xmax, ymin, zmax, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&  
        		RvAlgoSegment.distanceCarreeAuSegment(xmax, ymax, zmax, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius &&
        		RvAlgoSegment.distanceCarreeAuSegment(xmin, ymax, zmax, P1.xd(), P1.yd(), P1.zd(),P2.xd(), P2.yd(), P2.zd()) <= squaredRadius ;
	}

	
}
