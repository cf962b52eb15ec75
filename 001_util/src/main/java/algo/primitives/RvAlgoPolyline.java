/*
 * Static geometry helpers for polylines given as a List of point records of any type. Each method
 * gets a BiPredicate from RvUtil.getPointParser that copies one record's coordinates into a
 * double[3]. It walks consecutive vertex pairs through two reused buffers, P1 and P2, copying P2
 * into P1 after each segment. Any record that fails to parse aborts the method with null, false or
 * 0 instead of a partial result. The operations cover closest-segment distance, proximity,
 * bounding box, nearest vertex, ray casting, colinearity, length, plane intersections and
 * arc-length lookup.
 */
package algo.primitives;

import algo.detection.RvAlgoSphere;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;

/**
 * Liste de methodes statiques concernant les polylignes.
 * */
public class RvAlgoPolyline { 	
		/**
		 * Result of getDistanceInfo. positionOnSegment is the interpolation factor between segP1
		 * and segP2, and minDist is a true distance, not a squared one.
		 */
		public record ClosestSegmentInfo(int closestSegmentInd,double minDist,double positionOnSegment,@NotNull Point3 segP1,@NotNull Point3 segP2){
			public Points.Point3d getClosestPoint(){
				// Linear interpolation P1 + t·(P2 − P1). For example, t = 0.5 on (0,0,0)-(2,0,0)
				// gives (1,0,0).
				return new Points.Point3d(segP1.xd()+positionOnSegment*(segP2.xd()-segP1.xd()),segP1.yd()+positionOnSegment*(segP2.yd()-segP1.yd()),segP1.zd()+positionOnSegment*(segP2.zd()-segP1.zd()));				
			} 
			@NotNull public Point3 segP1(){return segP1;} 
				@NotNull public Point3 segP2(){return segP2;}
		};	
		/** si la polyline est vide, null sera retourné. De plus si la polyligne n'a qu'un point, ce point sera le PointProche et minDist sera la distance à ce point. */
		public static ClosestSegmentInfo getDistanceInfo(double x , double y , double z  , List<?> polyligne  ,  boolean bClosedLine) {
			if(polyligne==null||polyligne.size()==0)return null;
			int nbVertices=polyligne.size();
			// Closing adds the segment from the last vertex back to the first. With exactly two
			// vertices no segment is added, since it would retrace the only edge. Three closed
			// vertices give four iterations, so segments 0-1, 1-2 and 2-0 are tested.
			if(bClosedLine && nbVertices>2)nbVertices++;//si nbVertices==2, le dernier segment est déjà fermé
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyligne);if(visitor==null)return null;
			double P1[]=new double[3];double P2[]=new double[3];
			if(!visitor.test(polyligne.get(0),P1))return null;
			double distCarreeToSegment,dist2Min=Double.POSITIVE_INFINITY;int closestSegInd=-1;double relatedPositionOnSegment=0;
			// A single vertex is reported as segment 0, with both endpoints equal to that vertex
			// and position 0.
			if(nbVertices==1)return new ClosestSegmentInfo(0,RvUtilGeom.distance(x ,y,z,P1[0],P1[1],P1[2]),0,	new Points.Point3d(P1),new Points.Point3d (P1) );
			Points.Point3d closestPointOnSegment=new Points.Point3d();
			Points.Point3d closestP1=new Points.Point3d(),closestP2=new Points.Point3d();
			for (int i=0;i<nbVertices-1;i++) {
				// The modulo wraps the final closing segment back to vertex 0.
				if(!visitor.test(polyligne.get((i+1)%polyligne.size()),P2))return null;
				double s= RvAlgoSegment.positionDePlusPetiteDistanceSurLeSegment(x ,y,z, P1, P2);
				double Qx=P1[0]+s*(P2[0]-P1[0]);double Qy=P1[1]+s*(P2[1]-P1[1]);double Qz=P1[2]+s*(P2[2]-P1[2]);
				distCarreeToSegment=(Qx-x )*(Qx-x )+(Qy-y )*(Qy-y )+(Qz-z )*(Qz-z );
				// Squared distances are compared to avoid a square root per segment. The strict
				// comparison keeps the first segment on ties, and only the winner's root is taken
				// on return.
				if(distCarreeToSegment<dist2Min) {
					dist2Min=distCarreeToSegment;closestSegInd=i;closestP1.set(P1);closestP2.set(P2);closestPointOnSegment.set(Qx,Qy,Qz);relatedPositionOnSegment=s;
				}
				// P1.copy(P2)
				for (int k=0;k<P1.length;k++)P1[k]=P2[k];
			}
			// Reached only when no squared distance compared below infinity, for example when
			// every distance is NaN.
			if(closestSegInd==-1)return null;			
			return new ClosestSegmentInfo(closestSegInd,Math.sqrt(dist2Min),relatedPositionOnSegment,closestP1,closestP2);			
		}
		public static ClosestSegmentInfo getDistanceInfo(@NotNull Point3 P,  List<?> polyligne  ,  boolean bClosedLine){ return getDistanceInfo(P.xd(),P.yd(),P.zd(),polyligne,bClosedLine);}

		public static boolean estProcheDeLaPolyligne(double x , double y , double z  , List<?> polyligne,double offset ) {
			double threshold2=offset*offset;		
			int nbVertices=polyligne!=null?polyligne.size():0;if(nbVertices==0)return false;
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyligne);if(visitor==null)return false;
			double P1[]=new double[3];double P2[]=new double[3];
			if(!visitor.test(polyligne.get(0),P1))return false;
			// Both here and in the loop the test is strict, so a point exactly at offset distance
			// is not counted as near.
			if(nbVertices==1) { if(RvUtilGeom.distanceCarree(x ,y,z,P1[0],P1[1],P1[2])<threshold2 )return true;return false;}
			for (int i=0;i<nbVertices-1;i++) {
				// i + 1 never reaches nbVertices, so the modulo never wraps; the polyline is
				// treated as open. The loop returns as soon as any segment is within the offset.
				if(!visitor.test(polyligne.get((i+1)%nbVertices),P2))return false;
				double distCarreeToSegment  = RvAlgoSegment.distanceCarreeAuSegment(x,y,z,P1[0],P1[1],P1[2],P2[0],P2[1],P2[2]);
				if(distCarreeToSegment<threshold2)return true;
				for (int k=0;k<P1.length;k++)P1[k]=P2[k]; // P1.copy(P2)
			}
			return false;
		}
		public static RvBoundingBox getBoundingBox(List<?> polyline){		
			RvBoundingBox BB=new RvBoundingBox();
			// Null or empty input yields an empty box instead of null.
			if(polyline==null||polyline.size()==0)return BB; 
			BB.add(polyline);
			return BB;
		}
		 public static Points.Point3d sommetLePlusProche(List<?> polyline,Points.Point3d deCePoint) {
				if(RvUtil.isNullOrEmpty(polyline))return null;
				BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyline);if(visitor==null)return null;
				double dmin2 =Double.POSITIVE_INFINITY;Points.Point3d closest=null;
				double[] P=new double[3];
				for(Object record:polyline) {
					if(!visitor.test(record,P)) return null;
					double d2=RvUtilGeom.distanceCarree(P[0],P[1],P[2],deCePoint.x,deCePoint.y,deCePoint.z);
					// The strict comparison keeps the first vertex at the minimum distance. A new
					// point is created so the caller does not share the reusable buffer P.
					if(d2<dmin2) {dmin2=d2;closest=new Points.Point3d(P);}}
				return closest;}
		 
		/** Lance un rayon depuis eye dans la direction dir.<br>
		 * Retourne l'élément touché le plus proche de eye, ou null si le rayon ne rencontre pas la polyligne. */
		public static  IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(List<?> polyligne  ,  Points.Point3d eye,Vectors.Vector3d dir,double excentricityTolerance){
			int nbVertices=polyligne!=null?polyligne.size():0; if(nbVertices==0)return null;
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyligne);if(visitor==null)return null;
			double P1[]=new double[3];double P2[]=new double[3];
			if(!visitor.test(polyligne.get(0),P1))return null;
			IRvMutableSpatialIndexingRecord closestRec=null;double closestD=Double.POSITIVE_INFINITY;
			// A single vertex is ray-cast as a sphere around that point using the same tolerance.
			if(nbVertices==1) {IRvMutableSpatialIndexingRecord rec= RvAlgoSphere.getRayCastedSurfaceElement_raw(eye,dir,new Points.Point3d(P1),excentricityTolerance);return rec;}
			for (int i=0;i<nbVertices-1;i++) {
				if(!visitor.test(polyligne.get((i+1)%nbVertices),P2))return null;
				double height=RvUtilGeom.distance(P1[0],P1[1],P1[2],P2[0],P2[1],P2[2]);
				// Segments shorter than EPSILON are skipped, so degenerate zero-length edges
				// produce no hit.
				if(height>RvAlgoSettings.EPSILON) {
				// The current best distance, infinite for the first tested segment, is passed as
				// the segment cast's distance limit.
				IRvMutableSpatialIndexingRecord rec= RvAlgoSegment.getRayCastedSurfaceElement_raw(P1,P2,eye,dir,excentricityTolerance,/*maxCurvilinearDistance*/closestD);
				if(rec!=null) {
					double d=RvUtilGeom.distance(eye,rec.getCoordsD());
					// Hits are ranked by straight-line distance from eye to the returned
					// coordinates, so the nearest hit across all segments wins.
					if(closestRec==null||d<closestD) {closestRec=rec;closestD=d;}
				}
			}			
				for (int k=0;k<P1.length;k++)P1[k]=P2[k]; // P1.copy(P2)
			}
			return closestRec;
		}
			/**
			 * Ratios in the form taken by testPointsColineaires. For example, 0.05 allows 0.05
			 * units of deviation per unit of first-to-last distance.
			 */
			public static final double pointAlignmentToleranceRatio_5cmAt1m=0.05;			
			public static final double pointAlignmentToleranceRatio_2cmAt1m=0.02;
			public static final double pointAlignmentToleranceRatio_1cmAt1m=0.01;
			public static final double pointAlignmentToleranceRatio_5mmAt1m=0.005;
			public static final double pointAlignmentToleranceRatio_1mmAt1m=0.001;
			public static final double pickRadiusSegment =0.01;			
		/**Teste si une liste ordonnée de points (coordonnées par groupes de 3) est colinéaire,
		 * à la tolérance <code>ratioTolerance1mLength</code> fois la distance entre le 1er et le dernier point.
		 * La droite de référence passe par le 1er point et le dernier sommet.
		 * Renvoie false si la liste est invalide ou si le 1er et le dernier point sont confondus.*/
		public static boolean testPointsColineaires(double[]listeOrdonneeDePoints,double ratioTolerance1mLength) {		 
			if(listeOrdonneeDePoints==null||listeOrdonneeDePoints.length%3!=0)return false;			 
						
						int len=	listeOrdonneeDePoints.length;int nbPts=len/3;
						double ax=	listeOrdonneeDePoints[0];
						double ay=	listeOrdonneeDePoints[1];
						double az=	listeOrdonneeDePoints[2];								
						double bx=	listeOrdonneeDePoints[len-3];
						double by=	listeOrdonneeDePoints[len-2];
						double bz=	listeOrdonneeDePoints[len-1];								
						
						double P1P2x=bx-ax,P1P2y=by-ay,P1P2z=bz-az;
						double D2=(P1P2x*P1P2x+P1P2y*P1P2y+P1P2z*P1P2z);
						// Equal first and last points leave no reference line, and dividing by D2
						// below would fail.
						if(D2==0)return false;
						// The squared tolerance is compared with squared distances, which is
						// equivalent to a tolerance of ratio × |AB|. Example: A=(0,0,0), B=(2,0,0)
						// and ratio 0.01 give a tolerance of 0.02. For the point (1,0.03,0),
						// lambda is 0.5 and PQ is (0,0.03,0), so d2 = 0.0009 > 0.0004 and the
						// method returns false.
						double tolerance2=ratioTolerance1mLength*ratioTolerance1mLength*D2;
						
						for(int i=1;i<nbPts;i++) {
						double x=	listeOrdonneeDePoints[i*3  ];
						double y=listeOrdonneeDePoints[i*3+1];
						double z=listeOrdonneeDePoints[i*3+2];
						double P1Px=x-ax,P1Py=y-ay,P1Pz=z-az;						
						double P1PscalP1P2=RvUtilGeom.produitScalaire(P1Px, P1Py, P1Pz, P1P2x, P1P2y, P1P2z);
						// Lambda is not clamped, so points beyond either end are measured against
						// the infinite line through A and B. PQ is the perpendicular offset from
						// that line.
						double lambda=P1PscalP1P2/D2;
						double PQx=P1Px-P1P2x*lambda,PQy=P1Py-P1P2y*lambda,PQz=P1Pz-P1P2z*lambda;
						double d2uv = PQx*PQx+PQy*PQy+PQz*PQz;
						if(d2uv>tolerance2)return false;
						}						
						return true;			
		}

		
		public static double getTotalLength(List<?> polyline,boolean bCloseLine) {
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyline);if(visitor==null)return 0;
			int nbVertices=polyline!=null?polyline.size():0;if(nbVertices<=1)return 0;
			// A closed line has as many segments as vertices, and the modulo below wraps the last
			// one to vertex 0. Example: a unit square gives 3 when open and 4 when closed.
			double n=bCloseLine?nbVertices:nbVertices-1;
			double totalLength=0;
			double P1[]=new double[3];double P2[]=new double[3];
			// Any unparsable vertex makes the whole length 0, not a partial sum.
			if(!visitor.test(polyline.get(0),P1))return 0;
			for (int i=0;i<n;i++) {
				if(!visitor.test(polyline.get((i+1)%nbVertices),P2))return 0;
				totalLength+=RvUtilGeom.distance(P1[0],P1[1],P1[2],P2[0],P2[1],P2[2]);
				for (int k=0;k<P1.length;k++)P1[k]=P2[k]; // P1.copy(P2)
			}	
			return totalLength;
		}	

		public static List<Points.Point3d> getIntersectionsPolylinePlane(List<?> polyline,boolean bCloseLine,Points.Point3d aPointInThePlane,Vectors.Vector3d normal) {		 
			if(RvUtil.isNullOrEmpty(polyline))return null;
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyline);if(visitor==null)return null;
			int nbVertices=polyline.size();
			double x0=aPointInThePlane.x;double y0=aPointInThePlane.y;double z0=aPointInThePlane.z;
			double nx=normal.x;double ny=normal.y;double nz=normal.z;
			List<Points.Point3d> intersections=new ArrayList<>();
			double[]composantesZ=new double[nbVertices];
			double P1[]=new double[3],P2[]=new double[3];
			if(!visitor.test(polyline.get(0),P1))return null;;
			// The dot product of (vertex − plane point) with the normal gives the side of the
			// plane. It is within EPSILON of zero when the vertex lies on the plane.
			double scal=RvUtilGeom. produitScalaire(P1[0]-x0,P1[1]-y0,P1[2]-z0,normal.x,normal.y,normal.z);
			boolean bFirstVertexBelongsToPlane=Math.abs(scal)<RvAlgoSettings.EPSILON;
			composantesZ[0]=scal;
			if(nbVertices==1) {
				// With a single vertex on the plane, the line through it along the normal meets
				// the plane at the vertex's projection.
				if(bFirstVertexBelongsToPlane)intersections.add(RvUtilGeom.intersectionDroitePlan(x0,y0,z0,nx,ny,nz,P1[0],P1[1],P1[2],nx,ny,nz));
				return intersections;				
			}
			
			for (int i=1;i<nbVertices;i++) {
				if(!visitor.test(polyline.get(i),P2))return null;;
				scal=RvUtilGeom.produitScalaire(P2[0]-x0,P2[1]-y0,P2[2]-z0,normal.x,normal.y,normal.z);
				boolean bVertexBelongsToPlane=Math.abs(scal)<RvAlgoSettings.EPSILON;
				// Per-vertex values are stored so each segment can compare the signs at its two
				// ends.
				composantesZ[i]=scal;
				// The first vertex's on-plane status only affects the first segment; later
				// vertices are checked as P2 of their incoming segment.
				boolean bSegmentIntersects=(i==1&&bFirstVertexBelongsToPlane);
				bSegmentIntersects=(bSegmentIntersects||bVertexBelongsToPlane);
				// A sign change between consecutive vertices means the segment crosses the plane.
				bSegmentIntersects=(bSegmentIntersects||(Math.signum(composantesZ[i])!=Math.signum(composantesZ[i-1])));
				if(bSegmentIntersects) {
					Vectors.Vector3d areteDir=		RvUtilGeom.vecteurUnitaire(P1[0],P1[1],P1[2],P2[0],P2[1],P2[2]);
					// A null direction, for example from a zero-length edge, adds no intersection
					// for that segment.
					if(areteDir!=null) {
						intersections.add(RvUtilGeom.intersectionDroitePlan(x0,y0,z0,nx,ny,nz,P1[0],P1[1],P1[2],areteDir.x,areteDir.y,areteDir.z));
					}
				}
				for (int k=0;k<P1.length;k++)P1[k]=P2[k]; // P1.copy(P2)
			}	
			
			return intersections;		
		}		
		  
		public static Pair<Integer,Double> getSegmentIndexAndPositionOnSegment(List<?> polyline,double s) {
			if(RvUtil.isNullOrEmpty(polyline))return null;		 
			BiPredicate<Object,double[]>visitor=RvUtil.getPointParser(polyline);if(visitor==null)return null;
			double P1[]=new double[3],P2[]=new double[3];			
			if(!visitor.test(polyline.get(0),P1))return null;
			double absCurvSoFar=0;			
			List<Double> absCurvsDebutSegment=new ArrayList<Double>();
			for(int i=0;i<polyline.size()-1;i++) {
				if(!visitor.test(polyline.get(i+1),P2))return null;
				// Each entry is the arc length at the start of segment i. The total is appended
				// after the loop, giving one more entry than there are segments.
				absCurvsDebutSegment.add(absCurvSoFar);
				//ajout de la longueur du segment à chaque tour de boucle
				double d=RvUtilGeom.distance(P1[0],P1[1],P1[2],P2[0],P2[1],P2[2]);				
				absCurvSoFar+=d;
				for (int k=0;k<P1.length;k++)P1[k]=P2[k]; // P1.copy(P2)
			}	
				absCurvsDebutSegment.add(absCurvSoFar);
				// Defaults to the last entry, which holds the total length. This index is kept
				// when s lies outside [0, total).
				int segmentIndex = absCurvsDebutSegment.size()-1;
				for(int j=0;j<absCurvsDebutSegment.size()-1;j++) {					
					// Half-open interval: s equal to a segment's start belongs to that segment.
					// Example: points (0,0,0), (3,0,0) and (3,4,0) give starts [0,3,7]. For s=5
					// the result is segment 1 at 2. For s=7 it is index 2 at 0, and for s=-1 it is
					// index 2 at -8.
					if(s<absCurvsDebutSegment.get(j+1)&&s>=absCurvsDebutSegment.get(j) )  {segmentIndex =j;break;}					
				}
			double s1= absCurvsDebutSegment.get(segmentIndex);
			// The result is a distance from the segment's start, not a fraction of its length. A
			// single-vertex polyline yields index 0 with position s.
			double positionInSegment = s-s1;
			return new Pair<Integer,Double>(segmentIndex,positionInSegment);
			
		
		}		
}
