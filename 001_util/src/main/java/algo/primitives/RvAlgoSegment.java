package algo.primitives;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;

public class RvAlgoSegment {

	private static final double epsilon = 1e-10;

	/**
	 * Teste si les segments [P1 P2] et [Q1 Q2] se coupent.
	 */
	public static boolean intersectionEntreSegments(Points.Point2d P1, Points.Point2d P2, Points.Point2d Q1, Points.Point2d Q2) {
		return intersectionEntreSegments(P1.x, P1.y, P2.x, P2.y, Q1.x, Q1.y, Q2.x, Q2.y);
	}

	/**
	 * Teste si les segments [P1 P2] et [Q1 Q2] se coupent.
	 * Des segments paralleles sont consideres comme ne se coupant pas.
	 */
	public static boolean intersectionEntreSegments(double P1x, double P1y, double P2x, double P2y, double Q1x, double Q1y, double Q2x, double Q2y) {
		double dPx = P2x - P1x;
		double dPy = P2y - P1y;
		double dQx = Q2x - Q1x;
		double dQy = Q2y - Q1y;
		double pq1x = P1x - Q1x;
		double pq1y = P1y - Q1y;

		// det is the 2D cross product of the two directions; near zero means parallel or
		// collinear, reported as no intersection even when collinear segments overlap.
		double det = dQy*dPx - dQx*dPy; 

		if (Math.abs(det) < RvAlgoSettings.EPSILON) 
			return false;

		// uA is the parameter along [P1 P2] and uB the one along [Q1 Q2]; both must lie in [0,1],
		// endpoints included, so touching at an endpoint counts as crossing.
		double uA = (dQx*(pq1y) - dQy*(pq1x)) / det;
		if (uA < 0 || uA > 1)  return false;

		double uB = (dPx*(pq1y) - dPy*(pq1x)) / det;
		if (uB < 0 || uB > 1) return false;
		return true;
	}

	/**
	 * @param Px,Py,Pz point de la droite 
	 * @param uneDirectionX,uneDirectionY,uneDirectionZ direction de la droite
	 * @param P1,P2 Extremites du segment 
	 * @param P1P2normalisee direction normalisee du segment
	 * @param bDansLesDeuxSens Si bDansLesDeuxSens == true : On considere que la droite va dans l'un ou dans l'autre sens.
	 * @param tolerance : si la droite passe plus loin du segment, on considere qu'elle ne le touche pas
	 */
	public static boolean intersecteSegmentFast(double Px, double Py, double Pz, double uneDirectionX, double uneDirectionY, double uneDirectionZ, @NotNull Points.Point3d P1, @NotNull Points.Point3d P2, @NotNull Vectors.Vector3d P1P2normalisee, double segmentLength, boolean bDansLesDeuxSens, double tolerance) {
		return intersecteSegmentFast(Px, Py, Pz, uneDirectionX, uneDirectionY, uneDirectionZ, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, P1P2normalisee.x, P1P2normalisee.y, P1P2normalisee.z, segmentLength, bDansLesDeuxSens, tolerance);        
	}

	/**
	 * @param Px,Py,Pz point de la droite 
	 * @param ux,uy,uz direction de la droite
	 * @param P1x,P1y,P1z
	 * @param P2x,P2y,P2z : Extremites du segment 
	 * @param P1P2normx,P1P2normy,P1P2normz direction normalisee du segment
	 * 
	 * @param bDansLesDeuxSens Si bDansLesDeuxSens == true : On considere que la droite va dans l'un ou dans l'autre sens.
	 * 
	 * @param tolerance : si la droite passe plus loin du segment, on considere qu'elle ne le touche pas
	 */
	public static boolean intersecteSegmentFast(
			  double Px, double Py, double Pz
			, double ux, double uy, double uz
			, double P1x, double P1y, double P1z
			, double P2x, double P2y, double P2z			
			, double P1P2normx, double P1P2normy, double P1P2normz //normalisee
			, double segmentLength
			, boolean bDansLesDeuxSens
			, double tolerance) {
				
		double epsilon = RvAlgoSettings.EPSILON; 
		
		// A segment shorter than EPSILON has no usable direction and is never hit.
		if (segmentLength < epsilon) return false ;

		// Both directions are expected unit length: |scal| close to 1 is then read as parallel,
		// and the cross product below is normalised on that assumption.
		double scal= RvUtilGeom.produitScalaire(P1P2normx, P1P2normy, P1P2normz,  ux,  uy,  uz) ; 

		// droite parallele au segment
		if( Math.abs(Math.abs(scal) -1) < epsilon ) return false; 

		// v : normale unitaire commune a la droite et au segment
		Vectors.Vector3d v = RvUtilGeom.produitVectoriel(ux, uy, uz, P1P2normx, P1P2normy, P1P2normz) ; 
		double norm = v.length(); 
		// norm is the sine of the angle between line and segment; the parallel test above keeps it
		// away from zero, so this division is finite.
		v.x /= norm; 
		v.y /= norm; 
		v.z /= norm;

		// w : orthogonal a la droite, dans le plan contenant la droite et le segment
		Vectors.Vector3d w = RvUtilGeom.produitVectoriel(ux, uy, uz, v.x, v.y, v.z) ;

		double PP1x = P1x-Px;
		double PP1y = P1y-Py;
		double PP1z = P1z-Pz;

		// distance entre la droite et le support du segment
		double dist = RvUtilGeom.produitScalaire(PP1x, PP1y, PP1z, v.x, v.y, v.z) ;
		// dist is measured along the common normal, so it is the gap between the two supporting
		// lines; tolerance bounds that gap, not the gap to the segment ends.
		if (Math.abs(dist) > tolerance) { return false ;}

		// position du point d'intersection le long du segment, depuis P1
		double lda = -RvUtilGeom.produitScalaire(PP1x, PP1y, PP1z, w.x, w.y, w.z) / RvUtilGeom.produitScalaire(P1P2normx, P1P2normy, P1P2normz, w.x, w.y, w.z);

		// lda is a length from P1 along the unit direction, hence compared with segmentLength
		// rather than 1.
		if(lda < 0) return false;
		if(lda > segmentLength) return false;

		if (bDansLesDeuxSens) return true;

		// l'intersection doit se trouver devant le point de la droite
		if (RvUtilGeom.produitScalaire(PP1x, PP1y, PP1z, ux, uy, uz) + lda * RvUtilGeom.produitScalaire(P1P2normx,P1P2normy,P1P2normz, ux, uy, uz)  < 0) return false;
		return true;
	}

	/**  
	 * -1 si la projection du point est avant P1, 1 si elle est au-dela de P2, 0 sinon.
	 */
	public static int positionParRapportAuSegment(Point3 unPoint, Point3 segmentP1, Point3 segmentP2) {
		return positionParRapportAuSegment(unPoint.xd(), unPoint.yd(), unPoint.zd(), segmentP1.xd(), segmentP1.yd(), segmentP1.zd(), segmentP2.xd(), segmentP2.yd(), segmentP2.zd());
	}

	/**
	 * -1 si la projection du point est avant P1, 1 si elle est au-dela de P2, 0 sinon.
	 */
	public static int positionParRapportAuSegment(double px, double py, double pz, double p1x, double p1y, double p1z, double p2x, double p2y, double p2z) {
		double P1PscalP1P2 = RvUtilGeom.produitScalaire(px-p1x, py-p1y, pz-p1z, p2x-p1x, p2y-p1y, p2z-p1z) ;
		// Comparing the dot product with the squared length avoids a square root: the projection
		// is past P2 when P1P.P1P2 > |P1P2|^2.
		double D2  = RvUtilGeom.distanceCarree(p1x,p1y,p1z,p2x,p2y,p2z); 
		int res;
		if (P1PscalP1P2 < 0) { res = -1; } //avant P1
		else { if (P1PscalP1P2 > D2)  { res = 1;} //au-dela de P2
		else { res = 0 ; } } //sur le segment
		return res;
	}

	public static double distanceToSigned(double x, double y, double x1,double y1,double x2,double y2){

	    /*  Distance 2D du point au segment [P1 P2].
	        Si la projection tombe sur le segment, la distance est negative du cote gauche
	        et positive du cote droit ; sinon c'est la distance (positive) a l'extremite la plus proche.
	        Renvoie +inf si le segment est degenere.
	     */


		double x12 = x2-x1;
		double y12 = y2-y1;
		double x1x =  x-x1;
		double y1y =  y-y1;
		double x2x =  x-x2;
		double y2y =  y-y2;
		
		// L uses the 2D length, so s below is the signed projection length along the segment,
		// directly comparable with L.
		double L = Math.sqrt(x12*x12+y12*y12);
		if (L < RvAlgoSettings.EPSILON) return Double.POSITIVE_INFINITY;

		double s = ((x-x1)*x12+(y-y1)*y12)/L;

		// The 2D cross product is positive when the point lies to the left of P1->P2; the y axis
		// is taken upward.
		boolean bIsInLeftSide = x12*y1y-y12*x1x>0;
		int sign = ( bIsInLeftSide? -1:1);

		return (s<0 ? Math.sqrt(x1x*x1x+y1y*y1y)
				:s>L ? Math.sqrt(x2x*x2x+y2y*y2y) 	//au-dela d'une des 2 extremites
						: sign*Math.sqrt(x1x*x1x+y1y*y1y - s*s) //projection sur le segment
				);
	}

	public static double distanceAuSegment(Point3 unPoint, Point3 segmentP1, Point3 segmentP2) {
		return Math.sqrt(distanceCarreeAuSegment(unPoint, segmentP1, segmentP2));
	}

	public static double distanceAuSegment(double px, double py, double pz, Point3 segmentP1, Point3 segmentP2 ) {
		return Math.sqrt(distanceCarreeAuSegment(px, py, pz, segmentP1.xd(), segmentP1.yd(), segmentP1.zd(), segmentP2.xd(), segmentP2.yd(), segmentP2.zd()));
	}

	public static double distanceAuSegment(double px, double py, double pz, double p1x, double p1y, double p1z, double p2x, double p2y, double p2z) {
		return Math.sqrt(distanceCarreeAuSegment(
																	px, py, pz, p1x, p1y, p1z, p2x, p2y, p2z));
	}

	public static double distanceCarreeAuSegment(Point3 unPoint, Point3 segmentP1, Point3 segmentP2 ) {
		return distanceCarreeAuSegment(unPoint.xd(), unPoint.yd(), unPoint.zd(), segmentP1.xd(), segmentP1.yd(), segmentP1.zd(), segmentP2.xd(), segmentP2.yd(), segmentP2.zd());
	}

	/** 
	 * Squared shortest distance between a point P and le segment [P1 P2].
	 */
	public static double distanceCarreeAuSegment(double px, double py, double pz, double segmentP1x, double segmentP1y, double segmentP1z, double segmentP2x, double segmentP2y, double segmentP2z) {

		double P1P2x = segmentP2x-segmentP1x;
		double P1P2y = segmentP2y-segmentP1y;
		double P1P2z = segmentP2z-segmentP1z;

		double P1Px = px - segmentP1x;
		double P1Py = py - segmentP1y;
		double P1Pz = pz - segmentP1z;
		double D2  = P1P2x*P1P2x + P1P2y*P1P2y + P1P2z*P1P2z ;
		// A zero-length segment reduces to the distance to P1; only an exact zero is caught, so
		// very short segments still go through the division below.
		if (D2 == 0)  { return P1Px*P1Px + P1Py*P1Py + P1Pz*P1Pz; } //segment degenere

		double P1PscalP1P2 = RvUtilGeom.produitScalaire(P1Px, P1Py, P1Pz, P1P2x, P1P2y, P1P2z);
		double PQx;
		double PQy;
		double PQz;
		if (P1PscalP1P2 < 0) { return P1Px*P1Px + P1Py*P1Py + P1Pz*P1Pz; } //avant P1
		if (P1PscalP1P2 > D2){ return RvUtilGeom.distanceCarree(px, py, pz, segmentP2x, segmentP2y, segmentP2z); } //au-dela de P2
		else { //projection sur le segment
			// Subtracting the projection (P1P.P1P2/D2)*P1P2 leaves the component of P1P orthogonal
			// to the segment.
			PQx = P1Px -  P1PscalP1P2*P1P2x/D2;
			PQy = P1Py -  P1PscalP1P2*P1P2y/D2;
			PQz = P1Pz -  P1PscalP1P2*P1P2z/D2;
			return PQx*PQx + PQy*PQy + PQz*PQz;
		}
	}

	/** Renvoie la position du point du segment le + proche : 
	 *  = 0 si en P1
	 *  = 1 si en P2
	 */
	public static double positionDePlusPetiteDistanceSurLeSegment(double x, double y, double z, double x1,double y1, double z1, double x2,double y2, double z2) {
		double P1P2x = x2-x1;
		double P1P2y = y2-y1;
		double P1P2z = z2-z1;
		double P1Px = x - x1;
		double P1Py = y - y1;
		double P1Pz = z - z1;
		double D2  = P1P2x*P1P2x + P1P2y*P1P2y + P1P2z*P1P2z ;

		if (D2 == 0) { return 0 ; } //segment degenere
		// percent is the parameter t of the projection, clamped to [0,1]; for example P at the
		// midpoint projection gives 0.5.
		double percent = (P1Px*P1P2x+P1Py*P1P2y+P1Pz*P1P2z)/D2 ;

		if (percent < 0) return 0 ;
		if (percent > 1) return 1;
		return  percent;
	}
	/** Renvoie la position du point du segment le + proche 
	 */
	public static double positionDePlusPetiteDistanceSurLeSegment(double x, double y, double z, @NotNull double[] P1, @NotNull double[] P2) {
		return positionDePlusPetiteDistanceSurLeSegment(x, y, z, P1[0],P1[1], P1[2],  P2[0], P2[1], P2[2]);
	}

	/** Idem, avec D2 = carre de la longueur de P1P2 deja calcule 
	 */
	public static double positionDePlusPetiteDistanceSurLeSegmentFast(
			  double x, double y, double z 
			, double x1, double y1, double z1
			, double x2, double y2, double z2			
			, double D2) {		
		if (D2 == 0) { return 0 ; } //segment degenere
		// D2 must be the squared length of P2-P1; passing a plain length would give a wrong t.
		double percent = ((x-x1)*(x2-x1)+(y-y1)*(y2-y1)+(z-z1)*(z2-z1))/D2 ;

		if (percent < 0) return 0 ;
		if (percent > 1) return 1;
		return  percent;
	}

	public static double distanceCarreeAuSegment(double px, double py, double pz, Point3 segmentP1, Point3 segmentP2 ) {
		return distanceCarreeAuSegment(px, py, pz, segmentP1.xd(), segmentP1.yd(), segmentP1.zd(), segmentP2.xd(), segmentP2.yd(), segmentP2.zd());
	}

	/**
	 * @param x,y point de la droite
	 * @param uneDirection direction de la droite
	 * @param P1,P2 Extremites du segment
	 * @param P1P2normalisee direction normalisee du segment
	 * @param bDansLesDeuxSens Si bDansLesDeuxSens == true : On considere que la droite va dans l'un ou dans l'autre sens.
	 * @param tolerance : si la droite passe plus loin du segment, on considere qu'elle ne le touche pas
	 */
	public static boolean intersecteSegmentFast(double x, double y, @NotNull Vectors.Vector2d uneDirection,
																							@NotNull Points.Point2d P1, @NotNull Points.Point2d P2, 
																							@NotNull Vectors.Vector2d P1P2normalisee, 
																							double segmentLength, 
																							boolean bDansLesDeuxSens, 
																							double tolerance ) {
		// The 2D case reuses the 3D routine with z = 0; the common normal is then along z and the
		// distance test compares points in the plane.
		return intersecteSegmentFast(x, y, 0, uneDirection.x, uneDirection.y, 0, P1.x, P1.y, 0, P2.x, P2.y, 0, P1P2normalisee.x, P1P2normalisee.y, 0, segmentLength, bDansLesDeuxSens, tolerance);
	}

	public static double distanceAuSegment(double x, double y, Points.Point2d P1, Points.Point2d P2) {
		return Math.sqrt(distanceCarreeAuSegment(x, y, P1.x, P1.y, P2.x, P2.y));
	}

	public static double distanceCarreeAuSegment(double x,double y ,double p1x,double p1y ,double p2x,double p2y ) {
		double P1P2x = p2x-p1x;
		double P1P2y = p2y-p1y;
		double D2  = P1P2x*P1P2x + P1P2y*P1P2y ;
		double P1Px = x-p1x;
		double P1Py = y-p1y;
		if (D2 == 0)  return P1Px*P1Px + P1Py*P1Py;

		double P1PscalP1P2 = P1Px*P1P2x + P1Py*P1P2y ;
		double P2Px = x-p2x;
		double P2Py = y-p2y;

		if (P1PscalP1P2 < 0) { return P1Px*P1Px + P1Py*P1Py; } //avant P1
		if (P1PscalP1P2 > D2){ return P2Px*P2Px + P2Py*P2Py; } //au-dela de P2
		else { //projection sur le segment
			double PQx = P1Px -  P1PscalP1P2*P1P2x/D2;
			double PQy = P1Py -  P1PscalP1P2*P1P2y/D2;
			return PQx*PQx + PQy*PQy;
		}
	}

	/** distance au carre, en 2D, entre le point et la droite passant par P1 et P2 
	 */ 
	public static double distanceCarreeALaDroite(double x,double y ,double p1x,double p1y ,double p2x,double p2y ) {
		double ux = p2x-p1x;
		double uy = p2y-p1y;
		double D2  = ux*ux + uy*uy ;
		double P1Px = x-p1x;
		double P1Py = y-p1y;

		if (D2 == 0)  return P1Px*P1Px + P1Py*P1Py;

		double P1PscalU = P1Px*ux + P1Py*uy ;
		double PQx = P1Px - P1PscalU*ux/D2;
		double PQy = P1Py - P1PscalU*uy/D2;
		return PQx*PQx + PQy*PQy;

	}

	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(@NotNull Points.Point3d P1, @NotNull Points.Point3d P2, Points.Point3d origin_ray, Vectors.Vector3d uneDirection, double distanceTolerance, double distanceMaxraySegment) {
		return getRayCastedSurfaceElement_raw(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, origin_ray, uneDirection, distanceTolerance, distanceMaxraySegment);
	}

	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(@NotNull double[] P1, @NotNull double[] P2, Points.Point3d origin_ray, Vectors.Vector3d uneDirection, double distanceTolerance, double distanceMaxraySegment) {
		return getRayCastedSurfaceElement_raw(P1[0], P1[1], P1[2], P2[0], P2[1], P2[2], origin_ray, uneDirection, distanceTolerance, distanceMaxraySegment);
	}

	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(double x1, double y1, double z1, double x2, double y2, double z2, Points.Point3d eye, Vectors.Vector3d dir, double excentricityTolerance, double distanceMaxThreshold) {

		Vectors.Vector3d u = RvUtilGeom.vecteur(x1, y1, z1, x2, y2, z2);
		double segLength = u.length();
		// EPSILON_FLOAT is used because the hit point is returned in float precision.
		if (segLength < RvAlgoSettings.EPSILON_FLOAT) { return null; }
		u.scale(1.0/segLength);

		Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, x1, y1, z1, u.x, u.y, u.z, false);

		// Only x and y are checked for NaN.
		if (inter == null || Double.isNaN(inter.x) || Double.isNaN(inter.y) || Double.isNaN(inter.y)) { return null ; }
		Vectors.Vector3d EI = RvUtilGeom.vecteur(eye, inter);
		double normEI = EI.length();
		double scalRay = RvUtilGeom.produitScalaire(EI, dir);
		// Distance from the intersection point to the ray axis, by Pythagoras; assumes dir is unit
		// length so scalRay is the distance along the ray.
		double excentricity = Math.sqrt(normEI*normEI - scalRay*scalRay);
		if(excentricity > excentricityTolerance)  { return null; }
		// scalRay < 0 means the point lies behind the eye; distanceMaxThreshold limits how far
		// along the ray a hit is accepted.
		if(scalRay < 0) { return null; }
		if(scalRay > distanceMaxThreshold){ return null; }
		Vectors.Vector3d P1I = RvUtilGeom.vecteur(x1, y1, z1, inter.x, inter.y, inter.z);
		double scalU = RvUtilGeom.produitScalaire(P1I, u);
		if(scalU < 0) { return null; }
		if(scalU > segLength) { return null; }

		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
		// The fourth value passed to set is 0.
		rec.set((float) (x1 +scalU*u.x  ), (float) (y1 +scalU*u.y  ), (float) (z1 +scalU*u.z  ), 0);
		return rec;
	}


	/**
	 * Distance au carre (approchee par echantillonnage) entre le segment [P1 P2] et la boite englobante [bmin bmax].
	 */
	public static double squaredDistanceSegmentWithBoundingBox(@NotNull Point3 P1,@NotNull Point3 P2 
			,@NotNull Point3 bmin,@NotNull Point3 bmax) {
		// Nombre d'echantillons selon le rapport entre longueur du segment et taille de la boite
		int samples = computeAdaptiveSamples(P1,P2,bmin,bmax);
		// A zero count comes from an inverted box, where no distance is defined.
		if (samples == 0) { return Double.POSITIVE_INFINITY; }

		double minDist2 = Double.POSITIVE_INFINITY;
		// i runs to samples inclusive, so both endpoints are tested; 20 samples give 21 points at
		// t = 0, 0.05, ... 1.
		for (int i = 0;i <= samples;i++) { 
			double  t = (double) i / samples;
			Points.Point3d pt = RvUtil.lerp(P1,P2,t);
			Points.Point3d clamped = RvUtil.clampPointToBox(pt,bmin,bmax);
			// Clamping a point into the box gives its nearest box point, so dist2 is zero for a
			// sample inside the box.
			double dist2 = RvUtilGeom.distanceCarree(pt, clamped);
			if (dist2 < minDist2) { minDist2 = dist2; }
		}
		return minDist2;
	}

	private static int computeAdaptiveSamples(
			@NotNull Point3 P1,@NotNull Point3 P2,@NotNull Point3 bmin,@NotNull Point3 bmax) {
		double length = RvUtilGeom.distance(P1, P2);

		double lengthX = bmax.xd() - bmin.xd(); if(lengthX < 0) return 0;
		double lengthY = bmax.yd() - bmin.yd(); if(lengthY < 0) return 0;
		double lengthZ = bmax.zd() - bmin.zd(); if(lengthZ < 0) return 0;

		// A flat box with all sides zero makes avgBoxSize 0 and ratio infinite or NaN; the int
		// cast then gives the 100 or 5 bound.
		double avgBoxSize = (lengthX + lengthY + lengthZ) / 3;
		double ratio = length / avgBoxSize;

		// Exemples :
		// - ratio = 2.0 ⇒ samples = 20
		// - ratio = 0.5 ⇒ samples = 5 (min)
		// - ratio = 10.0 ⇒ samples = 100 (clamped)
		return Math.max(5, Math.min(100, (int)(10 * ratio)));
	}

}// end class
