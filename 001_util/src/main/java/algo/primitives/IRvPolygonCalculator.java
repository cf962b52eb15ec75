package algo.primitives;

import algo.triangulation.RvAlgoPolygonTriangulation;

import gpu.computing.RvGPUManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvNormalTool;

/**
 * Contract for a planar polygon described in its own orthonormal U,V frame; default methods
 * convert global points through getCartesian() and then delegate to the U,V primitives.
 */
public interface IRvPolygonCalculator {
	enum WindingOrder {
		Clockwise,
		CounterClockwise,
		Invalid
	}

	// ************************************************************************************************************
	// ************************************************************************************************************
	// N.B. : The U,V,W polygon coordinate system, and associated data: NEEDS TO BE
	// ORTHONORMAL
	// ************************************************************************************************************
    static record DistanceInfo(int closestSegmentIndex, double signedPlanarDistance, double positionOnSegment ) {};
	// ************************************************************************************************************
	// ************************************************************************************************************

    // ************************************************************************************************************
	// Interface, to be implemented
	// ************************************************************************************************************
	public RvCartesianSystem getCartesian();
	public RvBoundingBox getBoundingBox();
	public boolean isValid();
    public boolean containsUV(double u, double v);
    public double distanceToUV( double u, double v );
    public boolean isConvex();
    public int nbVertices();
    public float getVertexU(int i );
    public float getVertexV(int i );
    
    
    
    public float getEdgeU(int i );
    public float getEdgeV(int i );
    public float getLength(int i );
    public float getMinU();
    public float getMinV();
    public float getMaxU();
    public float getMaxV();
    public List<Integer> getSourceVertexIndices();
    // ************************************************************************************************************

    // ************************************************************************************************************
	// ************************************************************************************************************
    // AUXILIARY POLYGON GETTERS
    // ************************************************************************************************************
    public default float getLengthU() { return getMaxU() - getMinU(); }
    public default float getLengthV() { return getMaxV() - getMinV(); }
    // ************************************************************************************************************
    // ************************************************************************************************************
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    /**
     * Méthode par remplissage de la zone du rectangle dans le plan, et ROI.
     * N.B : PB à surfelSize trop petit et zone trop grande !
     * @param whatToDo : the data consumer, ie, the holes iterator / action to apply
     * @param surfelSize : la taille du surfel
     */
    public default void forAllSurfaceElement( @NotNull Consumer<Points.Point3d> whatToDo, float surfelSize ) {
    	if ( !isValid() ) return;
    	
        RvCartesianSystem cartesian = getCartesian();
        
        float umin = getMinU();
        float vmin = getMinV();
        float lengthU = getLengthU();
        float lengthV = getLengthV();
        /*
         * Si la longueur est trop petite on ne peut pas rechercher de trou
         */
        if ( lengthU < RvAlgoSettings.EPSILON_FLOAT) { return; }
        /*
         * Si la hauteur est trop petite on ne peut pas rechercher de trou
         */
        if ( lengthV < RvAlgoSettings.EPSILON_FLOAT) { return; }
        // Grid cells are sampled at their lower-left corner, from umin up to umin plus (nbU-1)
        // times surfelSize. Example: lengthU 1.0 and surfelSize 0.3 give nbU 4, sampling u offsets
        // 0, 0.3, 0.6 and 0.9. A very small surfelSize over a large area makes nbU times nbV
        // explode.
        int nbU = (int) Math.ceil(lengthU / surfelSize);
        // Guards the degenerate count so at least one row or column is sampled.
        if ( nbU == 0) nbU = 1;
        int nbV = (int) Math.ceil(lengthV / surfelSize);
        if ( nbV == 0) nbV = 1;
        for ( int iu = 0; iu < nbU; ++iu ) {
        	float u = umin + iu * surfelSize;
            for ( int iv = 0; iv < nbV; ++iv ) {
                float v = vmin + iv * surfelSize;
                if ( containsUV(u, v) ) {
                	// Computing with double precision
                	double x = cartesian.getGlobalX(u, v, 0.0);
                    double y = cartesian.getGlobalY(u, v, 0.0);
                    double z = cartesian.getGlobalZ(u, v, 0.0);
                    
                	whatToDo.accept(new Points.Point3d(x,y,z) );
                }
            }
        }
    	
    }
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    public default boolean containsUV( Points.Point2d P ) { return containsUV(P.x, P.y); }
    
    public default Points.Point3d getVertex(int i, boolean bInLocal) {
    	if ( !isValid() ) return null;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return null;
		return bInLocal ? new Points.Point3d(getVertexU(i), getVertexV(i), 0.0) : cartesian.localToGlobal( getVertexU(i), getVertexV(i), 0.0);
    }
    
    // ************************************************************************************************************
	//
	// ************************************************************************************************************
    public default boolean isInPositiveHalfSpace(double x, double y, double z ) {
    	if ( !isValid() ) return false;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return false;
    	if ( cartesian.getLocalZ(x, y, z) >= 0 ) {
    		return true;
    	}
    	return false;
    }
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    public default boolean containsOrtho( double x, double y, double z ) {
    	if ( !isValid() ) return false;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return false;
    	// Calcul les coordonnées locales du nœud dans le repère cartésien du polygone et teste l'appartenance
    	return containsUV(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z));
    }
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    public default boolean contains( double x, double y, double z, double tolerance ) {
    	if ( !isValid() ) return false;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return false;
    	if ( Math.abs(cartesian.getLocalZ(x, y, z)) > tolerance ) {
    		return false; // On s'éloigne du plan du polygone
    	}
        return containsUV(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z));
    }
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    public default double distanceTo( double x, double y, double z ) {
    	if ( !isValid() ) return Double.POSITIVE_INFINITY;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return Double.POSITIVE_INFINITY;
    	// Calcul les coordonnées locales du nœud dans le repère cartésien du polygone
    	
    	// N.B: Classic distance is computed **within the plane** (u,v)
    	double planarD = distanceToUV(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z));
    	double zLocal = cartesian.getLocalZ(x, y, z); 		// The altitude above the computed plane is the local Z coordinate
    	return Math.sqrt(planarD * planarD + zLocal * zLocal);
    }
    
	// ************************************************************************************************************
	//
	// ************************************************************************************************************
    /**
     * Same as distanceTo(double x, double y, double z), but **within the computed plane**
     * (ie : in local XY only)
     */
    public default double distancePlanarTo( double x, double y, double z ) {
    	if ( !isValid() ) return Double.POSITIVE_INFINITY;
    	RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return Double.POSITIVE_INFINITY;
    	// Calcul les coordonnées locales du nœud dans le repère cartésien du polygone
    	// N.B: Classic distance is computed **within the plane** (u,v)
    	return distanceToUV(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z));
    }

    public default boolean isConvex_Generic() {
    	if ( !isValid() ) return false;
        int nbVertices = nbVertices();
        if ( nbVertices < 3 ) return false;
        
        // N.B : A polygon with three vertices is **NEVER** concave
        if ( nbVertices == 3 ) return true;
        
        // Recherche de la première arête valide (de longueur non nulle)
        int indicePremiereAreteValideTrouvee = -1;
        for (int i = 0; i < nbVertices; i++) {
            if (getLength(i) > 0) {
                indicePremiereAreteValideTrouvee = i;
                break;
            }
        }

        if (indicePremiereAreteValideTrouvee == -1) return false;
        
        // First edge
        
        int sign = 0;
        // The cross products start from edge 0, not from the first non-zero edge found above.
        // Zero-length edges give a zero cross product and are ignored by the sign test.
        float vx1 = getEdgeU( 0 );
        float vy1 = getEdgeV( 0 );
        
        for (int i = 0; i < nbVertices; i++) {
        	
            // Calcul du vecteur courant
        	float vx2 = getEdgeU( (i+1) % nbVertices );
            float vy2 = getEdgeV( (i+1) % nbVertices );
            
            // Produit vectoriel entre le vecteur courant et le vecteur précédent
            Vectors.Vector3d w = RvUtilGeom.produitVectoriel(vx1, vy1, 0.0, vx2, vy2, 0.0);
            
            // N.B. : on suppose que le polygone est défini dans un repère orthonormé - du coup ce produit vectoriel ne fait que
            // calculer le sinus de l'angle de torsion, opposé à la rotation autour de l'axe Z local
            final double scal = w.z;
            
            // Si on a un produit vectoriel nul, c'est que les deux vecteurs courants sont alignés - c'est autorisé
            if ( scal != 0 ) {
            	// The first non-zero turn fixes the expected rotation sign. Any later turn of
            	// opposite sign means the polygon is not convex, while collinear edges are
            	// accepted.
            	if ( sign == 0 ) {
            		sign = scal > 0 ? 1 : -1;
            	} else if (scal * sign < 0 ) {
            		return false; // Concavité détectée dès que l'on change de rotation
            	}
            }
            
            // Le vecteur j devient le vecteur précédent de la rotation suivante
            vx1 = vx2;
            vy1 = vy2;
        }
        
        return true;
    }
    
    public default double distanceToUV_Generic( double x, double y ) {
    	if ( !isValid() ) return Double.POSITIVE_INFINITY;
        if ( nbVertices() < 3 ) return Double.POSITIVE_INFINITY;
        
        if ( containsUV(x, y) ) return 0.0;
        double dist2Min = Double.POSITIVE_INFINITY;
        
        float x1 = getVertexU(0);
        float y1 = getVertexV(0);
        
        for (int i = 0; i < nbVertices(); i++) {
        	final float len = getLength(i);
            float x2 = getVertexU( (i+1) % nbVertices() );
            float y2 = getVertexV( (i+1) % nbVertices() );
            
            // Position du point le plus proche sur le segment
            double s = RvAlgoSegment.positionDePlusPetiteDistanceSurLeSegmentFast(x, y, 0.0, x1, y1, 0.0, x2, y2, 0.0, len * len);
            
            // Recalcul du point d'intersection
            final double Qx = x1 + s * (x2-x1);
            final double Qy = y1 + s * (y2-y1);
            final double distCarreeToSegment = (Qx-x) * (Qx-x) + (Qy-y) * (Qy-y);
            
            // Squared distances are compared, and the square root is taken only once, at the end.
            if ( distCarreeToSegment < dist2Min ) dist2Min = distCarreeToSegment; 
            
            x1 = x2;
            y1 = y2;
        }
        
        // N.B : returns a POSITIVE! distance
        return Math.sqrt(dist2Min);
    }
    
    /**
     * Test if this polygon contains a point in its plane (method by intersection with horizontal line)
     *
     * @param u - The local U position of the point
     * @param v - The local V position of the point
     * @return true if the specified point is inside this polygon, false otherwise
     */
    public default boolean containsUV_ScanlineMethod(double u, double v ) {
    	if ( !isValid() ) return false;
    	// Bounding-box rejection runs before the crossing count, so points outside the U,V extents
    	// cost no edge tests.
    	if ( u < getMinU() ) return false;
    	if ( v < getMinV() ) return false;
    	if ( u > getMaxU() ) return false;
    	if ( v > getMaxV() ) return false;
    	
        final int nbVertices = nbVertices();
        
    	int nbIntersections = 0;
    	
    	float x1 = getVertexU(0);
        float y1 = getVertexV(0);
        for (int i = 0; i < nbVertices; i++) {
        	final float x2 = getVertexU( (i+1) % nbVertices );
        	final float y2 = getVertexV( (i+1) % nbVertices );
        	
        	// Casts a ray in the +1,0 direction from (u,v) against every edge, and the parity of
        	// the hit count decides whether the point is inside.
        	if (RvAlgoSegment.intersecteSegmentFast(u, v, 0.0, 1, 0, 0, x1, y1, 0.0, x2, y2, 0.0, getEdgeU(i), getEdgeV(i), 0.0, getLength(i), false, RvAlgoSettings.EPSILON_FLOAT) ) {
        		nbIntersections++;
        	}
        	
        	x1 = x2;
        	y1 = y2;
        }
        
        // *************************
        // Eq test: if the number of intersections is odd then the polygon contains this point.
        // *************************
        if ((nbIntersections % 2) != 0) {
            return true;
        }
        return false;
    }
    
    // ************************************************************************************************************
    // Le rayon est donné en global : il est projeté dans le repère local du polygone
    // ************************************************************************************************************
    public default IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw( Points.Point3d eye, Vectors.Vector3d dir, boolean bKeepOnlyIfOrientedTowardsTheViewer, double distanceMaxThreshold) {
    	final Points.Point2d projectionUV = getPlaneProjectionUV_raw( eye, dir, bKeepOnlyIfOrientedTowardsTheViewer, distanceMaxThreshold );
    	if ( projectionUV == null ) return null;
    	
    	if ( !containsUV(projectionUV) ) return null;
    	
    	final RvCartesianSystem cartesian = getCartesian();
    	final double Ix = cartesian.getGlobalX(projectionUV.x, projectionUV.y, 0.0);
        final double Iy = cartesian.getGlobalY(projectionUV.x, projectionUV.y, 0.0);
        final double Iz = cartesian.getGlobalZ(projectionUV.x, projectionUV.y, 0.0);
        
        final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
        // The record stores float coordinates, so double precision from the cartesian system is
        // dropped here.
        rec.set( (float)Ix, (float)Iy, (float)Iz, 0 );
	    final Vectors.Vector3f axisZ = cartesian.axisZ();
	    rec.setNormalPacked( RvNormalTool.normal2defaultNormalPacked(axisZ.x, axisZ.y, axisZ.z, 10) );

	    return rec;
    }

    public default boolean rayIntersectsPolygon_raw( Points.Point3d eye, Vectors.Vector3d dir, boolean bKeepOnlyIfTowards, double distanceMaxThreshold) {
    	final Points.Point2d projectionUV = getPlaneProjectionUV_raw( eye, dir, bKeepOnlyIfTowards, distanceMaxThreshold );
    	if ( projectionUV == null ) return false;
    	
    	return containsUV(projectionUV);
    }
    
    // Here: returns the intersection point in LOCAL COORDINATES of the polygon
    public default Points.Point2d getPlaneProjectionUV_raw( Points.Point3d eye, Vectors.Vector3d dir, boolean bKeepOnlyIfOrientedTowardsTheViewer, double distanceMaxThreshold) {
    	if ( !isValid() ) return null;
    	
    	final RvCartesianSystem cartesian = getCartesian();
    	if ( cartesian == null ) return null;
    	
        /*
         * Si la distance entre la camera et la boîte englobante du polygone est supérieure à la distance filtre le rayon de picking n'est pas lancé
         */
        if ( distanceMaxThreshold != Double.POSITIVE_INFINITY ) {
	        RvBoundingBox bb = getBoundingBox();
	        // A cheap sphere test: if even the nearest point of the bounding sphere is farther
	        // than the threshold, the ray is not intersected at all.
	        if ( RvUtilGeom.distance(eye, bb.center())-bb.getBoundingRadius() > distanceMaxThreshold) {
	        	return null;
	        }
        }
        
        final Points.Point3d eyeInner = cartesian.globalToLocal(eye);
        final Vectors.Vector3d dirInner = cartesian.globalToLocal_Vector(dir.x, dir.y, dir.z);
        // A ray nearly parallel to the plane has no usable intersection. Without this check the
        // division by dirInner.z below would blow up.
        if ( Math.abs(dirInner.z) < RvAlgoSettings.EPSILON ) {
        	return null;
        }
        
        // When back-facing rays are rejected, only rays pointing toward -Z locally (toward the
        // front face) are kept.
        if ( bKeepOnlyIfOrientedTowardsTheViewer && dirInner.z > 0.0 ) {
        	return null;
        }
        
        // Eye and direction on the same side of the plane means the ray moves away from it, so the
        // intersection would be behind the eye.
        if ( eyeInner.z * dirInner.z > 0.0 ) {
        	return null;
        }
        
        // The ray parameter at which the local z reaches 0. By the two checks above it is never
        // negative.
        final double lambda = -eyeInner.z / dirInner.z;
        
        
        final double interInnerX = eyeInner.x + lambda * dirInner.x;
        final double interInnerY = eyeInner.y + lambda * dirInner.y;
       
       return new Points.Point2d(interInnerX, interInnerY);
    }
    
	
	// ************************************************************************************************************
    /**
     * Serialisation formatée en buffer OCL d'un polygone dans son repère de travail
     * 
     * Etant donné un polygone, sérialise sous forme d'un polygone OCL:
     * 
     * 1:   int numVertices;
     * 2:   float4 cartesianOrigin, 
     * 3:   float4 cartesianXAxis, 
     * 4:   float4 cartesianYAxis, 
     * 5:   float4 cartesianZAxis, 
     * 6:   float4 localBBox Min, Max : UVmin, UVmax
     * 7:   float4 firstVertex
     * 8:   float4 firstVertexVector
     * 9:   float firstVertexLength
     * ... numVertices-1 fois 7, 8 et 9: les infos par sommet
     * 
     * N.B : le buffer doit être créé et positionné à la bonne position pour recevoir les informations d'un polygone
     * @param buff
     * @return
     */
    public default boolean serializeToPolygonOCLBuffer( ByteBuffer buff ) {
    	if ( !isValid() ) return false;
    	final RvCartesianSystem cartesian = getCartesian();
    	
    	final int nbVertices = nbVertices();
    	
        // The layout must match the OCL polygon struct field for field. Changing the order or the
        // types breaks the GPU side. The buffer position advances for every vertex.
        buff.putInt(nbVertices);
        
        RvGPUManager.putFloat3(buff, cartesian.origin());
        RvGPUManager.putFloat3(buff, cartesian.axisX());
        RvGPUManager.putFloat3(buff, cartesian.axisY());
        RvGPUManager.putFloat3(buff, cartesian.axisZ());
        buff.putFloat(getMinU()).putFloat(getMinV()).putFloat(getMaxU()).putFloat(getMaxV());
        
        for ( int i = 0; i < nbVertices; ++i ) {
        	// Vertices and edges are written in global coordinates, while the bounding box above
        	// stays in local U,V.
        	final Points.Point3f pt = cartesian.localToGlobal( getVertexU(i), getVertexV(i), 0.0f);
        	final Vectors.Vector3f edge = cartesian.localToGlobal_Vector( getEdgeU(i), getEdgeV(i), 0.0f);
            RvGPUManager.putFloat3(buff, pt);
            RvGPUManager.putFloat3(buff, edge);
            buff.putFloat(getLength(i));
        }
        return true;
    }

    // ************************************************************************************************************
    // ************************************************************************************************************
    // ************************************************************************************************************
    /**
     * Donne l'information du côté le plus proche d'un polygone pour le point UV en paramètre
     * @param u
     * @param v
     * @return null si l'info n'est pas disponible (polygone)
     */
    public default DistanceInfo getEdgeSignedDistanceInfoUV( double u, double v ) {
    	if ( !isValid() ) return null;
    	
        final int nbVertices = nbVertices();
        if ( nbVertices < 3 ) return null;
        
        float u1 = getVertexU(0);
        float v1 = getVertexV(0);
        double dist2Min = Double.POSITIVE_INFINITY;
        int nbIntersections = 0;
        int closestSegInd = -1;
        double relatedPositionOnSegment = 0.0;
        
        for (int i = 0; i < nbVertices; i++) {
        	final float u2 = getVertexU( (i+1) % nbVertices );
        	final float v2 = getVertexV( (i+1) % nbVertices );
        	
        	final float nu = getEdgeU(i);
        	final float nv = getEdgeV(i);
        	
        	final double du = u - u1;
        	final double dv = v - v1;
        	
        	double s = 0.0;
        	// Edge directions are treated as unit vectors here: projecting (du,dv) on (nu,nv)
        	// gives a length, and dividing by len gives s as a fraction in [0,1]. Example: len 4,
        	// projection 2, s 0.5.
        	final float len = getLength(i);
        	if ( len == 0 ) {
        		s = 0.0;
        	} else {
                s = (du * nu + dv * nv) / len;
                
                if ( s < 0.0 ) s = 0.0;
                if ( s > 1.0 ) s = 1.0;
        	}
        	
        	// Recalcul du point d'intersection
            final double Qu = u1 + s * (u2-u1);
            final double Qv = v1 + s * (v2-v1);
            final double distCarreeToSegment = (Qu-u) * (Qu-u) + (Qv-v) * (Qv-v);
            
            if ( distCarreeToSegment < dist2Min ) {
            	dist2Min = distCarreeToSegment;
            	closestSegInd = i;
            	relatedPositionOnSegment = s;
            }
            
        	boolean bIntersect = false;
            if (len > 0) {
                // Branche sur le test d'intersection du segment d'origine DE longueur 1 avec chaque BC //

            	final float diru = 1.0f;
            	final float dirv = 0.0f;
	            boolean bDansLesDeuxSens = false;
                final double scal = diru * (nu) + dirv * (nv);
                // Edges parallel to the horizontal ray (|scal| close to 1 for a unit direction)
                // are skipped, so a ray running along such an edge adds no crossing to the parity
                // count.
                if (Math.abs(Math.abs(scal) - 1.0) > RvAlgoSettings.EPSILON_FLOAT) {
                     final double vz = diru * nv - dirv * (nu);
                     final double wu = dirv * vz;
                     final double wv = -diru * vz;

                     // lambda is the distance from the edge start to the crossing point, measured
                     // along the edge. It must lie in [0, len] for the crossing to fall on the
                     // segment.
                     final double lambda = (du * wu + dv * wv) / (nu * wu + nv * wv);
                     if (lambda >= 0 && lambda <= len) {
                            // Only crossings ahead of the point along +U count, which makes this a
                            // one-sided ray cast and the parity test below meaningful.
                            bIntersect = bDansLesDeuxSens ? true : (-(du * diru + dv * dirv) + lambda * (nu * diru + nv * dirv)) > 0;
                     }
                }
                // ********************************************************************************** //
        } 
        	if ( bIntersect ) nbIntersections++;
    	
        	u1 = u2;
        	v1 = v2;
        }

    	// An odd crossing count means the point is inside. In that case the distance is negated,
    	// so inside gives a distance of zero or less and outside gives a positive one.
    	final boolean bContains = nbIntersections % 2 != 0;
    	final int sign = bContains ? -1 : 1;
    	return new DistanceInfo(closestSegInd, sign * Math.sqrt(dist2Min), relatedPositionOnSegment);
    }
    
    // ************************************************************************************************************
    // ************************************************************************************************************
    public default IRvMutableSpatialIndexingRecord getClosestSurfaceElement( Points.Point3d eye) {
    	if ( !isValid() ) return null;
    	RvCartesianSystem cartesian = getCartesian();
    	// The eye is reduced to local U,V, so its height above the plane is ignored when picking
    	// the closest element.
    	final double u = cartesian.getLocalX(eye);
    	final double v = cartesian.getLocalY(eye);
    	IRvMutableSpatialIndexingRecord rec = getClosestSurfaceElementUV( u, v);
    	if ( rec == null ) return null;
    	
    	// On retourne le record dans le système de coordonnées parent du polygone
        rec.applyTransform( cartesian.getTransformInnerToParent() );

        return rec;
    }
    
    public default IRvMutableSpatialIndexingRecord getClosestSurfaceElementUV( double u, double v) {
    	Pair<IRvMutableSpatialIndexingRecord, Double> closestSurfelAndDistUV = getClosestDistanceAndRelatedSurfaceElementUV(u,v);
    	if ( closestSurfelAndDistUV == null ) return null;
    	return closestSurfelAndDistUV.getKey();
    }
    

    public default Pair<IRvMutableSpatialIndexingRecord, Double> getClosestDistanceAndRelatedSurfaceElementUV( double u, double v) {
    	if ( !isValid() ) return null;
    	final DistanceInfo signedDistanceInfo = getEdgeSignedDistanceInfoUV( u, v );
    	if ( signedDistanceInfo == null ) { return null; }
    	final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
    	final double squareDistUV;
    	
    	final int edgeIndex = signedDistanceInfo.closestSegmentIndex();
    	final double planeDist = signedDistanceInfo.signedPlanarDistance();
    	final double s = signedDistanceInfo.positionOnSegment();
    	
    	// Point à l'intérieur du polygone
    	if ( planeDist <= 0 ) {
    		rec.set( (float)u, (float)v, 0.0f, 0 );
    		squareDistUV = 0;
    	}
    	// dehors: on doit reprojeter le point demandé sur le bord du polygone
    	else {
        	final float u1 = getVertexU(edgeIndex);
            final float v1 = getVertexV(edgeIndex);
        	final float nu = getEdgeU(edgeIndex);
        	final float nv = getEdgeV(edgeIndex);
        	final float len = getLength(edgeIndex);
        	
        	// The edge direction is scaled back by len to rebuild the closest point. This matches
        	// the fraction s computed in getEdgeSignedDistanceInfoUV only while the edge vectors
        	// are unit length.
        	final float closestu = u1 + (float)s * nu * len;
        	final float closestv = v1 + (float)s * nv * len;
        	rec.set( closestu, closestv, 0.0f, 0 );
        	// The returned value is a squared distance, not the plain distance stored in
        	// DistanceInfo.
        	squareDistUV = (closestu - u) * (closestu - u) + (closestv - v) * (closestv - v);
    	}
        // The normal is the local +Z axis, because the record is still in polygon coordinates at
        // this point.
        rec.setNormalPacked( RvNormalTool.normal2defaultNormalPacked(0.0, 0.0, 1.0, 10) );
        
        return new Pair<IRvMutableSpatialIndexingRecord, Double>(rec, squareDistUV);
	}
    
    // ************************************************************************************************************
    // ************************************************************************************************************
    public default List< Integer > triangulate(boolean bSourceIndexing) {
    	if ( !isValid() ) return null;
    	
    	final int nbV = nbVertices();
    	if ( nbV < 3 ) return null;
    	
    	final List< Points.Point2d > verticesUV = new ArrayList<Points.Point2d>();
    	
        for ( int i = 0; i < nbV; ++i ) {
        	verticesUV.add( new Points.Point2d( getVertexU(i), getVertexV(i) ) );
        }
        
        // Source indices are required even when bSourceIndexing is false, and a null list aborts
        // triangulation.
        final List< Integer > srcVertexIndices = getSourceVertexIndices();
        if ( srcVertexIndices == null ) return null;
        
        // A convex polygon is fanned from vertex 0, giving nbV-2 triangles. Example: a quad gives
        // (0,1,2) and (0,2,3).
        if ( isConvex() ) {
            List< Integer > result = new ArrayList<>();
            final int N = nbV;
            for(int i=0; i<N-2; i++){
            	result.add( bSourceIndexing ? srcVertexIndices.get(0) : 0 );
            	result.add( bSourceIndexing ? srcVertexIndices.get(i+1) : i+1 );
            	result.add( bSourceIndexing ? srcVertexIndices.get(i+2) : i+2 );
            }
            return result;
        }
        
        // Polygone non convexe : triangulation à partir des coordonnées UV
        double[] coords = new double[2 * nbV];
        for ( int i = 0; i < nbV; ++i ) {
        	coords[2*i] = verticesUV.get(i).x;
        	coords[2*i + 1] = verticesUV.get(i).y;
        }
        
        List< Integer > tri = RvAlgoPolygonTriangulation.triangulatePolygonWithTriangleHoles(coords, null, 2);
        if (RvUtil.isNullOrEmpty(tri)) return null;
        
        if ( !bSourceIndexing ) return tri;
        
        // If source indexing, map all vertices from the local polygon array to the source polygon indices
        final List< Integer > trianglesAsList = new ArrayList<>();
        for ( int i = 0; i < tri.size(); ++i ) {
        	// Triangulation indices are local positions 0..nbV-1 and are mapped to the source
        	// polygon's vertex indices.
        	trianglesAsList.add( srcVertexIndices.get( tri.get(i) ) );
        }
        return trianglesAsList;
    }
    
    // ************************************************************************************************************
    // HELPERS
    // ************************************************************************************************************
    public static double [] getCoordinates(List<?> vertices) {
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
        if ( visitor == null ) return null;
        
        final double[] coords = new double[3 * vertices.size()];
        final double[] P = new double[3];
        for ( int i = 0; i < vertices.size(); ++i ) {
        	if ( !visitor.test(vertices.get(i), P) ) {
        		return null;
        	}
        	setPoint(coords, i, P);
        }
        
        return coords;
    }
    
    public static double [] getCoordinates2D(List<?> vertices) {
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
        if ( visitor == null ) return null;
        
        final double[] coords = new double[2 * vertices.size()];
        final double[] P = new double[3];
        for ( int i = 0; i < vertices.size(); ++i ) {
        	if ( !visitor.test(vertices.get(i), P) ) {
        		return null;
        	}
        	setPoint2D(coords, i, P);
        }
        
        return coords;
    }
    
    
    public static void getPoint(double[] coords, int i, double[] P) {
		P[0] = coords[3 * i];
		P[1] = coords[3 * i + 1];
		P[2] = coords[3 * i + 2];
    }
    
    public static void setPoint(double[] coords, int i, double[] P) {
		coords[3 * i] = P[0];
		coords[3 * i + 1] = P[1];
		coords[3 * i + 2] = P[2];
    }
    
    public static void getPoint2D(double[] coords, int i, double[] P) {
    	P[0] = coords[2 * i];
    	P[1] = coords[2 * i + 1];
    }
    
    public static void setPoint2D(double[] coords, int i, double[] P) {
    	coords[2 * i] = P[0];
    	coords[2 * i + 1] = P[1];
    }
    
    // ************************************************************************************************************
    /**
     * Simple calcul des indices des vertices valides (ie non nul depuis le précédent, et non alignés)
     * @param polygon
     * @return
     */
    public static List< Integer > getValidVertexIndices(List<?> polygon) {
    	int nbVertices = (polygon != null ? polygon.size() : 0);
    	if ( nbVertices < 3 ) {
    		return null;
    	}
    	
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polygon);
        if ( visitor == null ) return null;
        
        final double[] coords = new double[3 * nbVertices];
        final double[] P = new double[3];
        for ( int i = 0; i < nbVertices; ++i ) {
        	if ( !visitor.test(polygon.get(i), P) ) {
        		return null;
        	}
        	setPoint(coords, i, P);
        }
        
        return getValidVertexIndices(coords);
    }
    
    
    // ************************************************************************************************************
    /**
     * Simple calcul des indices des vertices valides (ie non nul depuis le précédent, et non alignés)
     * @param coords
     * @return
     */
    public static List< Integer > getValidVertexIndices(double[] coords) {
    	int nbVertices = (coords != null ? coords.length / 3 : 0);
    	if ( nbVertices < 3 ) {
    		return null;
    	}
    	
        final double [] P = new double[3];
        final double [] P1 = new double[3];
        final double [] P2 = new double[3];

        // Suppression des sommets confondus avec leur prédécesseur
        List< Integer > validIndices = new ArrayList<>();
         // Vertex 0 is always kept at first. It is removed only by the wrap-around check when the
         // last kept vertex coincides with it.
         validIndices.add(0);
        
         getPoint(coords, 0, P1);
        // *************************************************************************************************************
	    // On parcourt tous les couples de vertices en bouclant sur l'origine, pour détecter les égalités entre sommets consécutifs
	    // i : sommet courant - on teste l'égalité entre i et i-1
	    for ( int i = 1; i <= nbVertices; ++i ) {
	    	getPoint(coords, i % nbVertices, P2);
	    	
	    	// The final pass compares the last kept point with vertex 0 and drops that last kept
	    	// index if the two coincide.
	    	if ( i == nbVertices ) {
	        	// Cas particulier : on revient au premier sommet : si le dernier conservé lui est égal, il FAUT l'enlever!
		    	if ( RvUtilGeom.epsilonEquals(P1, P2) ) {
		    		validIndices.remove(validIndices.size() - 1);
                }
	    	} else {
                // **************************************************
		    	if ( !RvUtilGeom.epsilonEquals(P1, P2) ) {
                	// OK le sommet n'est pas confondu avec le précédent: on le conserve
                    validIndices.add(i);
	    		}
            }
            
	    	// Le point P2 devient le point P1 de la prochaine itération
	    	setPoint(P1, 0, P2);
	    }
        
        int nbValidVertices = validIndices.size();
        
        // *************************************************************************************************************
        // Recherche d'un repère cartésien en un sommet non dégénéré, d'axe vertical la normale au polygone
        // *************************************************************************************************************
        RvCartesianSystem anyValidCartesian = null;
	    for ( int k = 0; k < nbValidVertices; ++k ) {
	    	final int i = validIndices.get(k);
	    	final int iprev = validIndices.get( (k-1+nbValidVertices) % nbValidVertices );
	    	final int inext = validIndices.get( (k+1) % nbValidVertices );
	    	
	        getPoint(coords, i, P);
        	getPoint(coords, iprev, P1);
        	getPoint(coords, inext, P2);
        	
        	Vectors.Vector3d V1 = RvUtilGeom.vecteurUnitaire(P1, P);
        	if ( V1 == null ) continue;
        	Vectors.Vector3d V2 = RvUtilGeom.vecteurUnitaire(P, P2);
        	if ( V2 == null ) continue;
        	Vectors.Vector3d normal = RvUtilGeom.produitVectoriel(V1, V2);
        	if ( normal == null ) continue;
        	
        	// The frame is placed at the first vertex with a non-degenerate turn. Its vertical
        	// axis is the local normal, so the polygon lies in local XY.
        	anyValidCartesian = new RvCartesianSystem();
        	anyValidCartesian.setOrigin(P);
        	anyValidCartesian.setVerticalAxis(normal, false);
        	break;
	    }
	    if ( anyValidCartesian == null ) {
	    	return null;
	    }
	    
	    // Coordonnées cartésiennes 2D de tous les sommets dans ce repère
        final double[] coordsCart = new double[2 * nbVertices];
        for ( int i = 0; i < nbVertices; ++i ) {
        	coordsCart[2*i + 0] = anyValidCartesian.getLocalX(coords[3*i], coords[3*i+1], coords[3*i+2]);
        	coordsCart[2*i + 1] = anyValidCartesian.getLocalY(coords[3*i], coords[3*i+1], coords[3*i+2]);
        }
        
        // *************************************************************************************************************
	    // Suppression itérative des sommets alignés avec leurs voisins
        // *************************************************************************************************************
        nbValidVertices = validIndices.size();
        
	    List< Integer > validIndicesNew;
        
        boolean bDone = false;
        while ( !bDone ) {
        	
    	    // Tableau flag un par index, conservé ou supprimé
    	    final boolean[] validFlag = new boolean[nbValidVertices];
    	    for ( int k = 0; k < nbValidVertices; ++k ) {
    	    	validFlag[k] = true;
    	    }
    	    
        	boolean bFoundAtLeastOneAligment = false;
    	    for ( int k = 0; k < nbValidVertices; ++k ) {
    	    	final int i = validIndices.get(k);
    	    	final int iprev = validIndices.get( (k-1+nbValidVertices) % nbValidVertices );
    	    	final int inext = validIndices.get( (k+1) % nbValidVertices );
    	    	
    	    	getPoint2D(coordsCart, i, P);
            	getPoint2D(coordsCart, iprev, P1);
            	getPoint2D(coordsCart, inext, P2);
            	
    	    	final double v1x = P[0] - P1[0];
    	    	final double v1y = P[1] - P1[1];
    	    	final double v2x = P2[0] - P[0];
    	    	final double v2y = P2[1] - P[1];

    	    	final double cross = (v1x * v2y - v1y * v2x);
    		    	
    	    	// Sommet aligné avec ses voisins
    	    	if ( Math.abs(cross) < RvAlgoSettings.EPSILON * RvAlgoSettings.EPSILON ) {
    	    		// All collinear vertices in one pass are flagged before any are removed.
    	    		// Neighbours are judged against the list as it was at the start of that pass.
    	    		validFlag[k] = false;
    	    		bFoundAtLeastOneAligment = true;
    	    		continue;
    	    	}
    	    }
    	    
    	    validIndicesNew = new ArrayList<>();
    	    for ( int k = 0; k < nbValidVertices; ++k ) {
    	    	if ( validFlag[k] ) {
    	    		validIndicesNew.add( validIndices.get(k) );
    	    	}
    	    }
    	    
    	    // *************************************************************************************************************
    	    // Nouvelle liste de vertices valides calculée
    	    validIndices = validIndicesNew;
    	    nbValidVertices = validIndices.size();
    	    // ================================================================
    	    // ================================================================
    	    bDone =  !bFoundAtLeastOneAligment || ( validIndices.size() <= 3);
        }
    	    
	    
	    // ================================================================
	    // OK on retourne la liste de sommets valides
	    return validIndices;
    }
    
    
    // ************************************************************************************************************
    // Aire signée d'un polygone par la méthode des trapèzes
    // ************************************************************************************************************
    public static double getSignedPolygonArea(Points.Point2d[] vertices){
        double totalArea=0;
        int N = vertices.length;
        for(int i=0; i<N; i++){
        	final Points.Point2d a = vertices[i];
        	final Points.Point2d b = vertices[ (i+1) % N ];
            final double dx = (b.x-a.x);
            // Trapezoid rule: each edge adds (x2-x1) times the mean y. A counter-clockwise square
            // then gives a negative area. Example: the unit square (0,0),(1,0),(1,1),(0,1) gives
            // -1.
            final double dy = (a.y+b.y)/2.0d;
            final double area = dy * dx;
            
            // Integration de x en (x1-x0).y !
            totalArea+=  area;
        }
        return totalArea;
    }
    
    // ************************************************************************************************************
    /**
     * Default source indexing: from 0 to n-1
     *
     * @param nbVertices
     * @return
     */
    public static List< Integer > getNupleSourceVertexIndices(int nbVertices) {
    	if ( nbVertices <= 0 ) return null;
    	final List< Integer > srcVertexIndices = new ArrayList<>();
    	for ( int i = 0; i < nbVertices; ++i ) {
    		srcVertexIndices.add(i);
    	}
    	return srcVertexIndices;
    }
    
    // ***********************************************************************************************************************
 	// TEST PRIMITIVES BOUNDINGBOX
 	// ***********************************************************************************************************************
 	public default boolean intersects(RvBoundingBox bb) { return intersects(bb, null, null); }
 	public default boolean intersects(RvBoundingBox bb, Matrices.Mat4f matToBBsystem) { return intersects(bb, null, matToBBsystem);}
 	
 	/**
	 * Test d'intersection entre une BB et un polygone
	 * La BB est définie dans le repère du polygone si mat n'est pas définie, sinon dans le repère mere du polygone
	 * @param bb
	 * @param indexedTriangles : si définie, utilisée comme triangulation, sinon, elle est calculée à la volée
	 * @param matToBBsystem
	 * @return
	 */
 	public default boolean intersects(RvBoundingBox bb, List<Integer> indexedTriangles, Matrices.Mat4f matToBBsystem) {
 		if ( !RvBoundingBox.isValid(bb) ) return false;
 		if ( nbVertices() < 3 ) return false;
 		
 		if ( !isValid() ) return false;
 		
 		RvBoundingBox innerBB = getBoundingBox();
 		// The box is tested in the caller's frame. When a matrix is given, the inner box is moved
 		// into that frame first.
 		RvBoundingBox boundingBox = (matToBBsystem == null) ? innerBB : innerBB.getTransformedBoundingBox(matToBBsystem);
 		if ( !RvBoundingBox.isValid(boundingBox) ) return false;
 		
 		if ( !boundingBox.intersects_raw(bb) ) return false;
		
		// Test d'intersection de triangle
		final List<Integer> indexedTrianglesToConsider = (indexedTriangles != null ? indexedTriangles : triangulate(false));
		if (RvUtil.isNullOrEmpty(indexedTrianglesToConsider)) return false;
		
		// On parcourt tous les triangles du polygone et on teste l'intersection avec l'AABB en CPU
		final int nbTriangles = indexedTrianglesToConsider.size() / 3;
		for ( int iTri = 0; iTri < nbTriangles; ++iTri ) {
			int i1 = indexedTrianglesToConsider.get(3 * iTri);
			int i2 = indexedTrianglesToConsider.get(3 * iTri + 1);
			int i3 = indexedTrianglesToConsider.get(3 * iTri + 2);
			
			Points.Point3d P1inner = getVertex(i1, false);
			Points.Point3d P2inner = getVertex(i2, false);
			Points.Point3d P3inner = getVertex(i3, false);
			
			Points.Point3d P1 = matToBBsystem != null ? RvMatrixTransformation.getTransformed(P1inner, matToBBsystem) : P1inner;
			Points.Point3d P2 = matToBBsystem != null ? RvMatrixTransformation.getTransformed(P2inner, matToBBsystem) : P2inner;
			Points.Point3d P3 = matToBBsystem != null ? RvMatrixTransformation.getTransformed(P3inner, matToBBsystem) : P3inner;
			
			if ( triangleIntersectsAABB(bb, P1, P2, P3) ) {
				return true;
			}
		}
		return false;
 	}
 	
 	// ***********************************************************************************************************************
 	// Test triangle/AABB par axes séparateurs
 	// ***********************************************************************************************************************
 	
 	private static Vectors.Vector3d subtract(Vector3 a, Vector3 b) {
 		return new Vectors.Vector3d( a.xd()-b.xd(), a.yd()-b.yd(), a.zd()-b.zd() );
 	}
 	
 	private static boolean axisTest(Vector3 axis, Vector3 v0, Vector3 v1, Vector3 v2, Vector3 boxHalfSize) {
 		double proj0 = RvUtilGeom.produitScalaire(v0, axis);
 		double proj1 = RvUtilGeom.produitScalaire(v1, axis);
 		double proj2 = RvUtilGeom.produitScalaire(v2, axis);

 		double minP = Math.min(proj0, Math.min(proj1, proj2));
 		double maxP = Math.max(proj0, Math.max(proj1, proj2));

 		double r = boxHalfSize.xd() * Math.abs(axis.xd()) + boxHalfSize.yd() * Math.abs(axis.yd()) + boxHalfSize.zd() * Math.abs(axis.zd());
 		// Separating-axis test: the triangle's projection interval [minP,maxP] must overlap the
 		// box's projection radius r around the centre.
 		return !(minP > r || maxP < -r);
 	}
 	
 	private static boolean planeBoxOverlap(Vector3 normal, Vector3 vert, Vector3 maxBox) {
 		Vectors.Vector3d vmin = new Vectors.Vector3d();
 		Vectors.Vector3d vmax = new Vectors.Vector3d();

 		if (normal.xd() > 0.0) {
 			vmin.x = -maxBox.xd() - vert.xd();
 			vmax.x = maxBox.xd() - vert.xd();
 		} else {
 			vmin.x = maxBox.xd() - vert.xd();
 			vmax.x = -maxBox.xd() - vert.xd();
 		}

 		if (normal.yd() > 0.0) {
 			vmin.y = -maxBox.yd() - vert.yd();
 			vmax.y = maxBox.yd() - vert.yd();
 		} else {
 			vmin.y = maxBox.yd() - vert.yd();
 			vmax.y = -maxBox.yd() - vert.yd();
 		}

 		if (normal.zd() > 0.0) {
 			vmin.z = -maxBox.zd() - vert.zd();
 			vmax.z = maxBox.zd() - vert.zd();
 		} else {
 			vmin.z = maxBox.zd() - vert.zd();
 			vmax.z = -maxBox.zd() - vert.zd();
 		}

 		// The plane misses the box only when both extreme box corners lie strictly on the same
 		// side of it.
 		if (!(RvUtilGeom.produitScalaire(normal, vmin) <= 0.0) || !(RvUtilGeom.produitScalaire(normal, vmax) >= 0.0))
 			return false;
 		return true;
 	}
 	
 	/**
 	 * Test intersection triangle/AABB. 
 	 * Doit être défini dans un système de coordonnées ORTHONORMÉ, et homothétique
 	 * @param bb
 	 * @param v0
 	 * @param v1
 	 * @param v2
 	 * @return
 	 */
 	static public boolean triangleIntersectsAABB(RvBoundingBox bb, Points.Point3d v0, Points.Point3d v1, Points.Point3d v2) {
		if ( !RvBoundingBox.isValid(bb))return false;

	    /// Use centered-origin AABB to ease calculations
	    Points.Point3d boxCenter = bb.center();   
	    // Half-extents together with centring the triangle on the box centre let every later test
	    // treat the box as symmetric about the origin.
	    Vectors.Vector3d boxHalfSize = new Vectors.Vector3d( (0.5 * bb.lengthX()), (0.5 * bb.lengthY()), (0.5 * bb.lengthZ()) );    

	    // Translate triangle vertices to the AABB origin
	    Vectors.Vector3d tv0 = RvUtilGeom.vecteur(boxCenter, v0);
	    Vectors.Vector3d tv1 = RvUtilGeom.vecteur(boxCenter, v1);
	    Vectors.Vector3d tv2 = RvUtilGeom.vecteur(boxCenter, v2);

	    // Edge vectors for cross products based on vertices
	    Vectors.Vector3d e0 = subtract(tv1, tv0);
	    Vectors.Vector3d e1 = subtract(tv2, tv1);
	    Vectors.Vector3d e2 = subtract(tv0, tv2);
	    
	    // On crée un système de coordonnées orthonormé X, Y, Z
	    Vectors.Vector3d axisX = RvUtilGeom.axisX();
	    Vectors.Vector3d axisY = RvUtilGeom.axisY();
	    Vectors.Vector3d axisZ = RvUtilGeom.axisZ();
	    
		 /* Bullet 3:  */
		 Vectors.Vector3d [] axes = {
			 RvUtilGeom.produitVectoriel(e0, axisX),
			 RvUtilGeom.produitVectoriel(e0, axisY),
			 RvUtilGeom.produitVectoriel(e0, axisZ),
			 RvUtilGeom.produitVectoriel(e1, axisX),
			 RvUtilGeom.produitVectoriel(e1, axisY),
			 RvUtilGeom.produitVectoriel(e1, axisZ),
			 RvUtilGeom.produitVectoriel(e2, axisX),
			 RvUtilGeom.produitVectoriel(e2, axisY),
			 RvUtilGeom.produitVectoriel(e2, axisZ)
		 };
		 
		 for (Vectors.Vector3d axis : axes) {
			 if (!axisTest(axis, tv0, tv1, tv2, boxHalfSize)) {
				 return false;
			 }
		 }

		 /* Bullet 1: i) Tests de l'alignement des deux AABB sur les trois axes */
		 {
			double min, max;
		    min  = Math.min(tv0.xd(), Math.min(tv1.xd(), tv2.xd()));
		    max = Math.max(tv0.xd(), Math.max(tv1.xd(), tv2.xd()));
		    if ((min > boxHalfSize.xd()) || (max < -boxHalfSize.xd())) {
		        return false;
		    }
		    
		    min  = Math.min(tv0.yd(), Math.min(tv1.yd(), tv2.yd()));
		    max = Math.max(tv0.yd(), Math.max(tv1.yd(), tv2.yd()));
		    if ((min > boxHalfSize.yd()) || (max < -boxHalfSize.yd())) {
		       return false;
		    }
		    
		    min  = Math.min(tv0.zd(), Math.min(tv1.zd(), tv2.zd()));
		    max = Math.max(tv0.zd(), Math.max(tv1.zd(), tv2.zd()));
		    if ((min > boxHalfSize.zd()) || (max < -boxHalfSize.zd())) {
		       return false;
		    }
		 }

	 
		 /* Bullet 2:
			* Test if the box intersects the plane of the triangle
			* compute plane equation of triangle: normal * x + d = 0
			*/
		 Vectors.Vector3d normal = RvUtilGeom.produitVectoriel(e1, e2);
		 if(!planeBoxOverlap(normal, tv0, boxHalfSize)) {
			 return false;
		 }
		 return true; /// box and triangle overlaps
	 }
    // ***********************************************************************************************************************
	 
	 
} // interface
