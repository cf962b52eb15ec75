package algo.primitives;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.pointcloud.RvPointCloudNormalCalculator;

/**
 * Ensemble de calculs effectuables sur un polygone
 */
public class RvAlgoPolygon
{
	/// Seuil métrique pour simplifier le polygone
	public static final float distanceToleranceInMeters = 0.1f;
	
	/// Vecteur normal du polygone
	public static Vector3d normaleAuPolygone(List<?> polygone) 
	{
		// Retourner null si polygone invalide ou avec moins de 3 sommets
		if (polygone == null || polygone.size() < 3) return null;
		
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygone);
		// The parser is chosen once from the list, so every element is expected to have the same
		// coordinate type.
		if (visitor==null) return null;
		
		// Copie des sommets du polygone dans un double[]
		double[] coords = new double[3*polygone.size()];
		double[] P = new double[3];
		for (int i=0; i<polygone.size(); i++)
		{
			// Any point the parser cannot read aborts the whole computation rather than skipping
			// the vertex, since a hole in the loop would change the normal.
			if (!visitor.test(polygone.get(i), P)) return null;
			IRvPolygonCalculator.setPoint(coords, i, P);
		}
		
		// Calcul de la normale
		Vector3d normale = normaleAuPolygone(coords);
		// Unlike the double[] overload, this one maps a zero normal to null, so callers here only
		// see null or a unit vector.
		if (normale==null ||normale.length()==0) 
			return null;
		return normale; 
	}
			
	
	/**
	 * Copie du polygone 
	 * @param poly
	 * @param indexPivot: Si la liste est parcourue dans le sens indirect (sens trigo), indexPivot sera placé en position 0 ...
	 * @return une nouvelle liste, où les points sont inversés par rapport à poly, 
	 */
	public static List<Point3d> invertPolygon(List<?> poly, int indexPivot)  
	{
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(poly);
		if (visitor==null) return null;
		
		// Copie
		double[] P = new double[3];
		List<Point3d> polyInvert = new ArrayList<Point3d>();
		// The result holds new Point3d objects, so later changes to it never reach the input
		// points.
		for (int i=0; i<poly.size(); i++)
		{
			// Walks backward from the pivot with wraparound: for size 5 and pivot 1 the order is
			// 1,0,4,3,2. Java's % keeps the sign of the dividend, hence the correction for
			// negatives.
			int ind = (indexPivot-i) % poly.size();
			if (ind<0) ind+=poly.size();
			
			if (!visitor.test(poly.get(ind), P)) return null;
			polyInvert.add( new Point3d(P) );
		}
		return polyInvert;
	}
	
	
	/**
	 * Same index order as invertPolygon, but the same Point3f objects are reused in the result, so
	 * moving a point in one list moves it in the other.
	 */
	public static List<Point3f> invertPolygon_Point3f(List<Point3f> poly, int indexPivot) 
	{
		// Copie
		List<Point3f> polyInvert = new ArrayList<Point3f>();
		for (int i=0; i<poly.size(); i++)
		{
			// Pivot may be any int, even negative or beyond size; the modulo plus correction folds
			// it into [0,size).
			int ind = (indexPivot-i) % poly.size();
			if (ind<0) ind+=poly.size();
			
			polyInvert.add( poly.get(ind) );
		}
		return polyInvert;
	}
	
	
	
	/**
	 * Vecteur unitaire normal au Polygone (x0,y0,z0) (x1,y1,z1)...
	 * @param coords
	 */
	public static Vector3d normaleAuPolygone(double[] coords) 
	{
		// Trailing values that do not make a full triple are ignored.
		int nbVertices = (coords!=null) ? coords.length/3 : 0;
		if (nbVertices<3) return null;
		
		Vector3d normale = new Vector3d();
		double a,b,c;
		a=0;
		b=0;
		c=0;
		double[] P1 = new double[3];
		double[] P2 = new double[3];
		for (int i=0; i<nbVertices; i++)
		{
			IRvPolygonCalculator.getPoint(coords, i, P1);
			IRvPolygonCalculator.getPoint(coords, (i+1)%nbVertices, P2);
			// Produit vectoriel des deux vecteurs successifs
			a += (P1[1] - P2[1]) * (P1[2] + P2[2]);
			// Each term is twice the projected area swept by edge (P1,P2) on one axis plane
			// (Newell's method), so the sum is exact even for non-planar or concave loops; a plain
			// cross product of two edges would fail on a reflex vertex.
			b += (P1[2] - P2[2]) * (P1[0] + P2[0]);
			c += (P1[0] - P2[0]) * (P1[1] + P2[1]);
		}
		normale.set(a,b,c);
		// A degenerate loop (collinear or all-equal points) sums to zero; normalize() would then
		// divide by zero, so the zero vector is returned instead of null and callers must test its
		// length.
		if (normale.length()!=0) 
			normale.normalize();
		else
			normale.set(0,0,0);
		
		return normale;	
	}
	
	
	
	/**
	 * Centre de gravité du polygone. Méthode fiable même pour les polygones multi-composantes.
	 * Le vecteur normal déduit du sens de parcours des contours peut être faux si le polygone est multi-contour...
	 * @param polygone : 1, 2 ou 3 coordonnees puis 1, 2 ou 3 coordonnees (pas besoin d'attribut indicePolygone)
	 */
	public static Point3d barycentreDuPolygone(List<?> polygone)
	{
		// Vertex average, not area centroid: dense runs of vertices pull the result toward them.
		if (RvUtil.isNullOrEmpty(polygone)) return null;
		
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygone);
		if (visitor==null) return null;
		
		double[] P = new double[3];
		int nbPts = 0;
		Point3d barycentre = new Point3d();
		for (Object record : polygone)
		{
			if (!visitor.test(record, P)) return null;
			barycentre.x += P[0];
			barycentre.y += P[1];
			barycentre.z += P[2];
			nbPts ++;
		}
		// nbPts is at least 1 here because empty lists were rejected above and any read failure
		// returned early.
		barycentre.x /= nbPts;
		barycentre.y /= nbPts;
		barycentre.z /= nbPts;
		return barycentre;
	}
	
	
	
	
	/**
	 * Centre géométrique du polygone, obtenu comme centre du bounding box du polygone.
	 * Cette méthode s'approche du barycentre dans le cas d'un polygone convexe. En cas de concavité,
	 * le barycentre est plus fiable que le centre de gravité. 
	 * En cas de trou au centre du polygone, le barycentre () sera différent du centre du polygone
	 * @param polygone
	 */
	public static Point3d centreDuPolygone(List<?> polygone)
	{
		Point3d centre = new Point3d();
		if (!centreDuPolygone(polygone, null, centre)) return null;
		return centre;
	}
	
	/**
	 * Centre géométrique du polygone, obtenu comme centre du bounding box du polygone.
	 * Cette méthode s'approche du barycentre dans le cas d'un polygone convexe. En cas de concavité,
	 * le barycentre est plus fiable que le centre de gravité. 
	 * En cas de trou au centre du polygone, le barycentre () sera différent du centre du polygone
	 * @param polygone
	 */
	public static Point3d centreDuPolygone(List<?> polygone, Vector3d normale)
	{
		Point3d centre = new Point3d();
		if (!centreDuPolygone(polygone, normale, centre)) return null;
		return centre;
	}
	
	/**
	 * centre is always reset first, so on a false return it holds (0,0,0) rather than stale
	 * values.
	 */
	private static boolean centreDuPolygone(List<?> polygone, Vector3d normale, Point3d centre)
	{
		
		centre.set(0,0,0);
		if (RvUtil.isNullOrEmpty(polygone)) return false;
		
		// Orientation du polygone
		Vector3d n = normale;
		if (n==null) 
			n = RvAlgoPolygon.normaleAuPolygone(polygone);
		if (n==null) return false;
		
		// Centre du bounding box
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// The box is computed in a frame whose vertical axis is the normal, so it is aligned with
		// the polygon plane instead of the world axes; its centre therefore does not depend on how
		// the polygon is rotated in space.
		cartesian.setVerticalAxis(n,false);
		Point3d Plocal = new Point3d();
		// Starting at +/- infinity lets the first point set both bounds; the non-empty check above
		// guarantees at least one point.
		double xLocalMin = +Double.POSITIVE_INFINITY;
		double yLocalMin = +Double.POSITIVE_INFINITY;
		double zLocalMin = +Double.POSITIVE_INFINITY;
		double xLocalMax = -Double.POSITIVE_INFINITY;
		double yLocalMax = -Double.POSITIVE_INFINITY;
		double zLocalMax = -Double.POSITIVE_INFINITY;
		
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygone);
		if (visitor==null) return false;
		
		double[] P = new double[3];
		for (Object record : polygone)
		{
			if (!visitor.test(record, P)) 
				return false;
			
			cartesian.globalToLocal(P[0], P[1], P[2], Plocal);
			if (Plocal.x<xLocalMin) xLocalMin = Plocal.x;
			if (Plocal.y<yLocalMin) yLocalMin = Plocal.y;
			if (Plocal.z<zLocalMin) zLocalMin = Plocal.z;
			
			if (Plocal.x>xLocalMax) xLocalMax = Plocal.x;
			if (Plocal.y>yLocalMax) yLocalMax = Plocal.y;
			if (Plocal.z>zLocalMax) zLocalMax = Plocal.z;
		}
		
		// Centre du polygone
		cartesian.localToGlobal(0.5*(xLocalMin+xLocalMax), 0.5*(yLocalMin+yLocalMax), 0.5*(zLocalMin+zLocalMax), centre);
		return true;
	}
	
	
	
	public static boolean isConvex(List<?> polygone)
	{
		if (polygone==null || polygone.size()<3) return false;
		
		// Les triangles sont convexes par définition
		if (polygone.size()==3) return true;
		
		// Point du polygone
		Point3d barycentre = RvAlgoPolygon.barycentreDuPolygone(polygone);
		
		// Orientation du polygone
		Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygone);
		if (n==null) return false;
		
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygone);
		if (visitor==null) return false;
		double[] P = new double[3];
		
		// Projection des points sur le plan
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// Projection onto the polygon plane lets the 2D convexity test work on a 3D loop; the
		// origin only shifts the coordinates.
		cartesian.setOrigin(barycentre);
		cartesian.setVerticalAxis(n, false);
		
		List<Point2d> polygonProj = new ArrayList<Point2d>();
		for (Object record : polygone)
		{
			if (!visitor.test(record, P)) 
				return false;
			polygonProj.add(new Point2d(cartesian.getLocalX(P), cartesian.getLocalY(P)));
		}
		
		return RvAlgoPolygon2D.isConvex(polygonProj);
	}
	

	/**
	 * Aire du polygone à partir d'une projection. Valable ssi le polygone est simple).
	 * Les axes de projection sont ceux présents dans le plan du polygone.
	 */
	public static double getArea(List<?> polygone)
	{
		if (polygone==null || polygone.size()<3) return 0.0;
		
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygone);
		if (visitor==null) return 0.0;
		
		// Orientation du polygone
		Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygone);
		// Zero normal means a degenerate loop, whose area is taken as 0 rather than projected.
		if (n==null || n.length()==0.0) return 0.0;
		
		// Projection des points sur le plan
		Point3d C = RvAlgoPolygon.barycentreDuPolygone(polygone);
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(C);
		cartesian.setVerticalAxis(n, false);
		
		List<Point2d> polygoneProj = new ArrayList<Point2d>();
		double[] P = new double[3];
		for (Object record : polygone)
		{
			if (!visitor.test(record, P)) 
				return 0.0;
			polygoneProj.add(new Point2d(cartesian.getLocalX(P), cartesian.getLocalY(P)));
		}
		
		// The projected 2D area equals the 3D area only when the points lie in that plane;
		// off-plane points are flattened.
		return RvAlgoPolygon2D.getArea(polygoneProj);	
	}
	
	
	
	/// Méthodes obsolètes
	
	// Obsolète
	@Deprecated
	private static List<Point3f> applyMatrix_Point3f(List<Point3f> polyToTransform, Mat4d mtx)
	{
		if (RvUtil.isNullOrEmpty(polyToTransform)) return null;
		
		List<Point3f> polyResult = new ArrayList<Point3f>();
		for (int i=0; i<polyToTransform.size(); i++)
		{
			Point3f P = new Point3f(polyToTransform.get(i));
			// A null matrix yields a plain copy of the points.
			if (mtx!=null) mtx.transform(P);
			polyResult.add(P);
		}
		return polyResult;
	}
	
	
	/**
	 * On applique une des translations existantes dans une région. 
	 * Cela met en valeur les orientations verticales ou horizontales
	 * 
	 *  ATTENTION : La norme de la translation doit être inférieure à la distance
	 *  séparant le sommet sélectionné du sommet invariant
	 */
	@Deprecated
	public static List<Point3f> applyRotation_Point3f(List<Point3f> vertices, int selectedInd, int invariantInd, Vector3d translation) 
	{
		if (RvUtil.isNullOrEmpty(vertices)) return null;
		if (translation==null) return null;
		// Both indices must be valid and distinct, otherwise the rotation axis through the
		// invariant vertex is undefined.
		if (invariantInd<0 || invariantInd>=vertices.size()) return null;
		if (selectedInd<0  || selectedInd>=vertices.size()) return null;
		if (selectedInd==invariantInd) return null;
		
		// Vecteurs Oldsommet->Invariant  et DraggedSommet->Invariant
		Point3d invariant = new Point3d(vertices.get(invariantInd));
		Point3d oldPoint = new Point3d(vertices.get(selectedInd));
		Point3d newSuggestedPoint = RvUtilGeom.additionne(oldPoint, translation);
		Vector3d originalVector = RvUtilGeom.vecteurUnitaire(invariant, oldPoint);
		Vector3d rotatedVector = RvUtilGeom.vecteurUnitaire(invariant, newSuggestedPoint);
		// Null here means one of the two directions has zero length, e.g. the translation brings
		// the selected vertex onto the invariant one.
		if (originalVector==null || rotatedVector==null) return null;
		
		// Modifier les points en appliquant la rotation calculée
		Mat4d matRotation = RvMatrixTransformation.getTransformationMatrix_4d(originalVector, rotatedVector, invariant);
		return applyMatrix_Point3f(vertices, matRotation);
	}
	
	
	
	
	@Deprecated
	public static List<Point3f> translate_Point3f(List<Point3f> polyToTranslate, Vector3f V)
	{
		if (RvUtil.isNullOrEmpty(polyToTranslate)) return null;
		
		List<Point3f> polyResult = new ArrayList<Point3f>();
		for (int i=0; i<polyToTranslate.size(); i++)
		{
			Point3f P = polyToTranslate.get(i);
			polyResult.add( RvUtilGeom.additionne(P, V) );
		}
		return polyResult;
	}
	

	@Deprecated
	public static List<Point3f> translate_Point3f(List<Point3f> polyToTranslate, Vector3d V)
	{
		if (RvUtil.isNullOrEmpty(polyToTranslate)) return null;
		
		List<Point3f> polyResult = new ArrayList<Point3f>();
		for (int i=0; i<polyToTranslate.size(); i++)
		{
			Point3f P = polyToTranslate.get(i);
			polyResult.add(new Point3f(RvUtilGeom.additionne(P, V)));
		}
		return polyResult;
	}
	
	/// Simplification de polygones
	
	/**
	 *  Simplifie un polygone 3D nonconvexe : suppression des sommets colinéaires, puis simplification itérative selon
	 * une précision donnée par l'algorithme de Douglas-Peucker. 
	 * Par application successive de cet algorithme dans deux directions, des formes convexes peuvent perdurer...
	 * 
	 * @param polygone
	 * @param bOptimizeNormal : Si false, l'algo utilise la première normale evidente
	 * @return Nouvelle liste de points. La normale du nouveau polygone est identique à l'ancienne (le calcul vérifie leur cohérence)
	 */
	public static RvArrayPoint3f getSimplifiedPolygon(RvArrayPoint3f polygone, boolean bOptimizeNormal)
	{
		List<?> simplifiedPoly = getSimplifiedPolygon(polygone.get(), bOptimizeNormal);
		RvArrayPoint3f simplifiedPolyArray = new RvArrayPoint3f();
		for (Object P : simplifiedPoly)
		{
			// The cast holds because the list overload builds its output from Point3f values.
			simplifiedPolyArray.add((Point3f)P);
		}
		return simplifiedPolyArray;
	}
	
	
	/**
	 *  Simplifie un polygone 3D nonconvexe : suppression des sommets colinéaires, puis simplification itérative selon
	 * une précision donnée par l'algorithme de Douglas-Peucker. 
	 * Par application successive de cet algorithme dans deux directions, des formes convexes peuvent perdurer...
	 * 
	 * @param polygone
	 * @param bOptimizeNormal : Si false, l'algo utilise la première normale evidente
	 * @return Nouvelle liste de points. La normale du nouveau polygone est identique à l'ancienne (le calcul vérifie leur cohérence)
	 */
	public static List<Point3f> getSimplifiedPolygon(List<Point3f> polygone, boolean bOptimizeNormal)
	{
		/// Repère local
		RvPointCloudNormalCalculator normalCorrector = RvPointCloudNormalCalculator.getLocalNormal(polygone, polygone.size(), bOptimizeNormal);
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(normalCorrector.barycenter);
		cartesian.setVerticalAxis(normalCorrector.normal, false);
		
		List<Point2f> polyParfait = new ArrayList<Point2f>();
		Point3d Plocal = new Point3d();
		for (Point3f P : polygone)
		{
			cartesian.globalToLocal(P.x, P.y, P.z, Plocal);
			polyParfait.add(new Point2f((float)Plocal.x, (float)Plocal.y));
		}
			
		List<Point2f> polyParfaitSimplifie = RvAlgoPolygon.getSimplifiedPolygon(polyParfait, distanceToleranceInMeters);	
		
		List<Point3f> polygon_simplifie = new ArrayList<Point3f>();
		for (Point2f P : polyParfaitSimplifie)
		{
			// Points are rebuilt at local z=0, so their distances to the fitted plane are lost in
			// the output.
			polygon_simplifie.add( cartesian.localToGlobal(P.x, P.y, 0) );
		}
		return polygon_simplifie;
	}


	/**
	 * Simplifie un polygone nonconvexe :
	 * - suppression des sommets colinéaires,
	 * - simplification itérative selon une précision métrique donnée par l'algorithme de Douglas-Peucker.
	 * 
	 * NB : Par application successive de cet algorithme dans deux directions, des formes convexes peuvent perdurer...
	 * @param polyParfait
	 * @param distanceTolerance
	 */
	private static List<Point2f> getSimplifiedPolygon(List<Point2f> polyParfait, float distanceTolerance)
	{
		/// Tests préalables
				
		// Trop petit
		RvBoundingBox2D BB2D = new RvBoundingBox2D();
		BB2D.addList2f(polyParfait);
		// An invalid bounding box (such as an empty list) returns the input list itself, not a
		// copy.
		if (!BB2D.isValid()) return polyParfait;
		
		if (polyParfait.size()<3) return polyParfait;
		
		/// Suppression des sommets colinéaire
		removeColinearVertices(polyParfait);
		
		/// Simplification due Polygone selon la précision voulue
		{
			// Simplification (1ère passe)
			// On passe 2 fois, en décalant les indices
			List<Point2f> polyParfaitSimplifie = new ArrayList<Point2f>();
			polyParfaitSimplifie.addAll(polyParfait);
			// simplifyLine always keeps the first and last points, so vertices at the seam survive
			// one pass.
			RvAlgoPolygon.simplifyLine(polyParfaitSimplifie, distanceTolerance);

			// Simplification (2ème passe)
			int size = polyParfaitSimplifie.size();
			// The second pass rotates the start to the middle of the loop so the seam vertices of
			// the first pass can be removed. For size 8 the new order starts at index 4.
			int iMid = (size/2);
			// Guards size 1, where size/2 would be 0 and give no shift.
			if (iMid==0) iMid=1;
			List<Point2f> polyParfait2ndPass = new ArrayList<Point2f>();
			for (int i=0; i<size; i++)
			{
				polyParfait2ndPass.add(polyParfaitSimplifie.get((i+iMid)%size));
			}		
			polyParfaitSimplifie = polyParfait2ndPass;
			RvAlgoPolygon.simplifyLine(polyParfaitSimplifie, distanceTolerance);
			return polyParfaitSimplifie;
		}

	}
	
		
	/**
	 * Supprime les sommets colinéaires à ceux adjacents, quand les trois points sont pratiquement alignés dans le même sens.
	 * Les vecteurs, calculés une composante nulles pour se ramener à un repère 2D
	 * @param polygone
	 */
	private static void removeColinearVertices(List<Point2f> polygone)
	{
		if (polygone==null || polygone.size()<=3) return;
		
		// Supprime des points inutiles
		List<Point2f> vertices = new ArrayList<Point2f>(polygone.size());
		vertices.addAll(polygone);
		// Same list object as the input: it is emptied and refilled, so the caller's list is
		// modified.
		List<Point2f> simplified = polygone; simplified.clear();
		int nbVertices = vertices.size();
		float v1x,v1y,v2x,v2y;
		double n1,n2;
		for (int i=0; i<nbVertices; i++)
		{
			Point2f prev = vertices.get((i+nbVertices-1)%nbVertices);
			Point2f current = vertices.get(i);
			Point2f next = vertices.get((i+1)%nbVertices);
			
			v1x = current.x-prev.x;
			v1y = current.y-prev.y;
			v2x = next.x-current.x;
			v2y = next.y-current.y;
			n1 = Math.sqrt(v1x*v1x + v1y*v1y);
			n2 = Math.sqrt(v2x*v2x + v2y*v2y);
			
			// Les vecteurs sont trop courts
			if (n1<RvAlgoSettings.EPSILON) {} 
			else if (n2<RvAlgoSettings.EPSILON) { simplified.add(current); }
			
			else
			{
				v1x = (float)(v1x/n1);
				v1y = (float)(v1y/n1);
				v2x = (float)(v2x/n2);
				v2y = (float)(v2y/n2);
					
				// Recherche les points colinéaires à leurs voisins			
				if ( !RvUtilGeom.areSimilar(v1x,v1y,0, v2x,v2y,0, RvAlgoSettings.colinearityAngularThresholdCos, true) )
				{
					simplified.add(current);
				}
			}
		}
			
		
	}
	

	
	/**
	 * Algorithme de Douglas-Peucker pour supprimer les points peu utiles au delà d'une précision donnée
	 * 
	 * @param line
	 * @param distanceTolerance
	 */
	public static void simplifyLine3f(List<Point3f> line, float distanceTolerance)
	{
		// Lists of 3 points or fewer are left unchanged.
		if (line==null || line.size()<=3) return;
		
		// Copie des sommets du polygone
		List<Point3f> vertices = new ArrayList<Point3f>();
		vertices.addAll(line);
		
		int nbVertices = vertices.size();
		
		// Initialise l'usage des points
		boolean [] usePoint = new boolean[nbVertices];
		for (int i=0; i<nbVertices; ++i) usePoint[i]=true;

		// Appel récursif
		simplifyLineSection(vertices, 0, nbVertices-1, usePoint, distanceTolerance);
		
		// Sélectionner les points retenus
		line.clear();
		for (int i=0; i<nbVertices; ++i)
		{
			if (usePoint[i]) line.add(vertices.get(i));
		}
		
	}
	
	
	/**
	 * Algorithme de Douglas-Peucker pour supprimer les points peu utiles au delà d'une précision donnée
	 * 
	 * @param line
	 * @param distanceTolerance
	 */
	public static void simplifyLine3d(List<Point3d> line, float distanceTolerance)
	{
		if (line==null || line.size()<=3) return;
		
		// Copie des sommets du polygone
		List<Point3d> vertices = new ArrayList<Point3d>();
		vertices.addAll(line);
		
		int nbVertices = vertices.size();
		
		// Initialise l'usage des points
		boolean [] usePoint = new boolean[nbVertices];
		for (int i=0; i<nbVertices; ++i) usePoint[i]=true;

		// Appel récursif
		simplifyLineSection(vertices, 0, nbVertices-1, usePoint, distanceTolerance);
		
		// Sélectionner les points retenus
		line.clear();
		for (int i=0; i<nbVertices; ++i)
		{
			if (usePoint[i]) line.add(vertices.get(i));
		}	
		
	}
	
	

	
	
	/**
	 * Algorithme de Douglas-Peucker pour supprimer les points peu utiles au delà d'une précision donnée
	 * 
	 * @param line
	 * @param distanceTolerance
	 */
	private static void simplifyLine(List<Point2f> line, float distanceTolerance)
	{
		if (line==null || line.size()<=3) return;
		
		// Copie des sommets du polygone
		List<Point2f> vertices = new ArrayList<Point2f>();
		vertices.addAll(line);
		
		int nbVertices = vertices.size();
		
		// Initialise l'usage des points
		boolean [] usePoint = new boolean[nbVertices];
		for (int i=0; i<nbVertices; ++i) usePoint[i]=true;

		// Appel récursif
		simplifyLineSection(vertices, 0, nbVertices-1, usePoint, distanceTolerance);
		
		// Sélectionner les points retenus
		line.clear();
		for (int i=0; i<nbVertices; ++i)
		{
			if (usePoint[i]) line.add(vertices.get(i));
		}
		
	}
	
	
		
	/**
	 * Algorithme de Douglas-Peucker pour supprimer les points peu utiles au delà d'une précision donnée
	 * 
	 * @param vertices
	 * @param i
	 * @param j
	 * @param keepPoint
	 * @param distanceTolerance
	 */
	private static void simplifyLineSection(List<?> vertices, int i, int j, boolean [] keepPoint, float distanceTolerance)
	{		
	    // Adjacent indices have no interior point to test, which ends the recursion.
	    if (i+1 == j) return;
	    
		// Objet visiteur à instancier selon le type de coordonnées
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(vertices);
		if (visitor==null) return;
		double ax=0, ay=0, az=0;
		double bx=0, by=0, bz=0;
		double x=0, y=0, z=0;
		double[] P1 = new double[3];
		double[] P2 = new double[3];
		
	    // An unreadable endpoint leaves every flag in this range true, so no points are removed
	    // here.
	    if (!visitor.test(vertices.get(i), P1)) return;
	    if (!visitor.test(vertices.get(j), P2)) return;
	    ax = P1[0]; ay = P1[1]; az = P1[2];
	    bx = P2[0]; by = P2[1]; bz = P2[2];
	    
	    double [] point = new double[3];
	    // Starting below any distance makes the first interior point the farthest by default, so
	    // maxIndex always ends strictly between i and j.
	    double maxDistance = Double.NEGATIVE_INFINITY;
	    int maxIndex = i;
	    for (int k=i+1; k<j; ++k)
	    {
	    	if (!visitor.test(vertices.get(k), point)) return;
	    	x = point[0]; y = point[1]; z = point[2];
	    	double distance = RvAlgoSegment.distanceAuSegment(x, y, z, ax, ay, az, bx, by, bz);
	    	
	    	// Point le plus éloigné du segment
	    	if (distance>maxDistance) {
	    		maxDistance = distance;
	    		maxIndex = k;
	    	}
	    }
	    
	    // If every interior point is within tolerance, all are dropped and the segment i-j
	    // replaces them; otherwise the farthest point is kept by splitting there.
	    if (maxDistance <= distanceTolerance) {
	    	for (int u=i+1; u<j; u++) { keepPoint[u] = false; }
	    } else {
		    // Both halves share maxIndex as an endpoint, so it is never cleared.
		    simplifyLineSection(vertices, i, maxIndex, keepPoint, distanceTolerance);	
		    simplifyLineSection(vertices, maxIndex, j, keepPoint, distanceTolerance);
	    }
	    
	}
	
}
