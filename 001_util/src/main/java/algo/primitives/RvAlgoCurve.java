package algo.primitives;

import algo.detection.RvCircleSearchElement;
import algo.detection.RvCircleSearchResult;
import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;

import java.util.ArrayList;
import java.util.List;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord2D;

public class RvAlgoCurve
{
	/**
	 * This class analyses a polyline at construction. It computes arc length, derivatives and
	 * signed curvature, finds straight runs within toleranceEcartDistance, and finds circular arcs
	 * that are merged from consecutive fitted windows.
	 */
	public static class RvCurveAnalyzer
	{
		public static final int nbPointsMin = 10;
		private static final int nbPtsForCircleDetection = 8;
		private static final int nbSuccessiveSimilarCirclesThreshold = 2;
		private static final double anglePortionLimit = RvUtilGeom.deg2rad(5);
		private static final double sinAnglePortionLimit = Math.sin(anglePortionLimit);
		private static final double thicknessThresholdWrtLength = 0.1;
		
		public List<Point3d> curve;
		public List<Point3d> curveZasFunctionOfXY;
		public RvCartesianSystem cartesianZasFunctionOfXY;
		public List<Double> abscissesCurvilignes;
		public List<Vector2d> deriveesPremieres;
		public List<Vector2d> deriveesSecondes;
		public List<Double> courburesAlgebriques;
		public double toleranceEcartDistance;
		public int[] lineIndices;
		public RvCircleSearchElement[] circleInfos;
		public List<RvCircleSearchElement> circleInfoFusions;
		
		public RvCurveAnalyzer(List<Point3d> curve, double toleranceEcartDistance)
		{
			this.curve = curve;
			this.toleranceEcartDistance = toleranceEcartDistance;
			analyzeCurve();
		}
		
		/**
		 *  La courbe doit etre non auto-intersectante (!) et de preference continue, 
		 *  c'est a dire dont les points consecutifs entre eux sont non distants
		 *  
		 *  Pourra bien evidemment fonctionner sur les polygones ferme-s (images) mais aura du mal sur 
		 *  les polygones auto-intersectants (images ; cercle serre qui prend la place des trous et lignes verticales 
		 *  qui n'arretent pas l'auto-intersection) ou sur les polygones a points manquants (grands segment avec une 
		 *  image en bout)
		 */
		private void analyzeCurve()
		{
			// Curves that are null or have fewer than nbPointsMin (10) points are left unanalysed,
			// and all result fields stay null.
			if(curve == null || curve.size() < nbPointsMin)
				return;
			
			// The three analyses are independent. Each one resets its own result fields before it
			// runs.
			calculDeriveesEtCourburesAlgebrique();
			identificationZonesRectilignes();
			identificationCercles();
		}
		
		private boolean calculDeriveesEtCourburesAlgebrique()
		{
			cartesianZasFunctionOfXY = null;
			curveZasFunctionOfXY = null;
			abscissesCurvilignes = null;
			deriveesPremieres = null;
			deriveesSecondes = null;
			courburesAlgebriques = null;
			
			// When no normal can be computed, every derived list stays null and the derivatives
			// are skipped.
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(curve);
			if(n == null)
				return false;
			
			/*
			 *  Curve transformation
			 */
			cartesianZasFunctionOfXY = new RvCartesianSystem();
			// The local frame has its Z axis along the polygon normal and its origin at the first
			// point. Afterwards, only local x and y are used for arc length and derivatives.
			cartesianZasFunctionOfXY.setVerticalAxis(n, false);
			cartesianZasFunctionOfXY.setOrigin(curve.get(0));
			
			curveZasFunctionOfXY = new ArrayList<Point3d>();
			for(Point3d P : curve)
			{
				curveZasFunctionOfXY.add(cartesianZasFunctionOfXY.globalToLocal(P));
			}
			
			/*
			 *  Abscisses curvilignes
			 */
			abscissesCurvilignes = new ArrayList<Double>();
			double absCurv = 0.0;
			Point3d prevPinCourbe = null, PinCourbe = null;
			for(Point3d P : curveZasFunctionOfXY)
			{
				PinCourbe = P;
				if(prevPinCourbe != null)
				{
					double du = PinCourbe.x - prevPinCourbe.x;
					double dv = PinCourbe.y - prevPinCourbe.y;
					absCurv += Math.sqrt(du * du + dv * dv);
				}
				abscissesCurvilignes.add(absCurv);
				prevPinCourbe = PinCourbe;
			}
			
			/*
			 *  Derivees premieres
			 *  (sur n-1 points et n-1 coefficients)
			 */
			deriveesPremieres = new ArrayList<Vector2d>();
			for(int i=0; i<curveZasFunctionOfXY.size()-1; i++)
			{
				Point3d P = curveZasFunctionOfXY.get(i);
				Point3d Pplus = curveZasFunctionOfXY.get(i+1);
				double dx = (Pplus.x - P.x);
				double dy = (Pplus.y - P.y);
				// ds is 0 when two consecutive points coincide in the plane. The derivative then
				// becomes NaN or infinite.
				double ds = (abscissesCurvilignes.get(i+1)-abscissesCurvilignes.get(i));
				deriveesPremieres.add(new Vector2d(dx/ds, dy/ds));
			}
			
			/*
			 *  Derivees secondes
			 *  (sur n-2 points et n-2 coefficients)
			 */
			deriveesSecondes = new ArrayList<Vector2d>();
			for(int i=0; i<curveZasFunctionOfXY.size()-2; i++)
			{
				Vector2d V = deriveesPremieres.get(i);
				Vector2d Vplus = deriveesPremieres.get(i+1);
				double dVx = (Vplus.x - V.x);
				double dVy = (Vplus.y - V.y);
				// The step used here is the segment length from i to i+1, not from i+1 to i+2. A
				// repeated point gives ds = 0, and the division then yields infinity or NaN.
				double ds = (abscissesCurvilignes.get(i+1)-abscissesCurvilignes.get(i));
				deriveesSecondes.add(new Vector2d(dVx/ds, dVy/ds));
			}
			
			/*
			 *  Courbures algebriques
			 */
			courburesAlgebriques = new ArrayList<Double>();
			for(int i=0; i<curveZasFunctionOfXY.size()-2; i++)
			{
				Vector2d vit = deriveesPremieres.get(i);
				Vector2d acc = deriveesSecondes.get(i);
				// This is signed curvature (x'y'' - y'x'') / |v|^3, measured in the plane
				// perpendicular to the polygon normal. It has n-2 values, aligned with the second
				// derivatives.
				double courbure = (vit.x*acc.y - vit.y*acc.x) / Math.pow(vit.x*vit.x + vit.y*vit.y, 3.0/2.0);
				courburesAlgebriques.add(courbure);
			}
			
			return true;
		}
		
		private boolean identificationZonesRectilignes()
		{
			lineIndices = null;
			
			if(curve == null || curve.size() < 2)
				return false;
			
			int lineIndex = 0;
			
			Point3d Pfirst = curve.get(0);
			Point3d Plast = curve.get(1);
			List<Point3d> line = new ArrayList<Point3d>();
			line.add(Pfirst);
			line.add(Plast);
			Vector3d V = RvUtilGeom.vecteurUnitaire(Pfirst, Plast);
			if(V == null)
				return false;
			
			// lineIndices[k] is the run number of point k, or -1 when the point belongs to no
			// retained straight run.
			lineIndices = new int[curve.size()];
			for(int i=0; i<lineIndices.length; i++)
				lineIndices[i] = -1;
			
			lineIndices[0] = lineIndex;
			lineIndices[1] = lineIndex;
			
			int lineSize = 2; 
			
			Point3d linePivot = Pfirst;
			for(int i=2; i<curve.size(); i++)
			{
				Point3d P = curve.get(i);
				double ecart = RvUtilGeom.distanceALaDroite(P, linePivot, V);
				boolean bProlonge = false;
				// The cheap test against the current line comes first. Only then is the line
				// refitted by eigen decomposition with P added, and every point must stay within
				// tolerance of the refitted line.
				if(ecart < toleranceEcartDistance)
				{
					/*
					 * Le point P peut etre une extension de la ligne en cours
					 * Pour verifier cela, il faut recalculer l'ecart de chaque point avec la ligne
					 * qui s'enrichit de ce point P
					 */
					List<Point3d> lineProposition = new ArrayList<Point3d>();
					lineProposition.addAll(line);
					lineProposition.add(P);
					
					RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(lineProposition, null);
					Vector3d VProposition = eigenStruct.eigenVectors[eigenStruct.indHighestValue];
					// The principal eigenvector has an arbitrary sign. It is flipped to agree with
					// the previous direction so that the orientation of the line stays consistent
					// along the curve.
					if(RvUtilGeom.produitScalaire(VProposition, V) < 0)
					{
						VProposition = new Vector3d(VProposition);
						VProposition.negate();
					}
					
					Point3d linePivotProposition = eigenStruct.barycenter;
					
					bProlonge = true;
					for(Point3d pt : lineProposition)
					{
						// Que faut-il regarder comme ecart avec la nouvelle ligne ?
						if(RvUtilGeom.distanceALaDroite(pt, linePivotProposition, VProposition) > toleranceEcartDistance)
						{
							bProlonge = false;
							break;
						}
					}
					
					if(bProlonge)
					{
						line = lineProposition;
						V = VProposition;
						linePivot = linePivotProposition;
						lineIndices[i] = lineIndex;
						lineSize++;
					}
				}
				
				if(!bProlonge)
				{
					lineIndex++;
					
					Pfirst = curve.get(i-1);
					Plast = curve.get(i);
					line = new ArrayList<Point3d>();
					line.add(Pfirst);
					line.add(Plast);
					V = RvUtilGeom.vecteurUnitaire(Pfirst, Plast);
					linePivot = Pfirst;
					
					// When a run breaks, the two points before the shared breakpoint are cleared
					// if the finished run had at most 2 segments. Point i-1 is reused as the first
					// point of the new run.
					if(lineSize-1 <= 2)		// Si ligne d'au plus 2 segments
					{
						if(i-3 >= 0)			lineIndices[i-3] = -1;
						if(i-2 >= 0)			lineIndices[i-2] = -1;
					}
					
					lineIndices[i-1] = lineIndex;
					lineIndices[i] = lineIndex;
					
					lineSize = 2;
				}
			}
			
			// Suppression des lignes de moins de 2 segments
			for(int i=0; i<lineIndices.length-1; i++)
			{
				if(lineIndices[i] != -1)
				{
					lineIndex = lineIndices[i];
					lineSize = 1;
					
					for(int j=i+1; j<lineIndices.length; j++)
					{
						if(lineIndices[j] != lineIndex)
							break;
						else
							lineSize++;
					}
					
					if(lineSize <= 2)
					{
						for(int j=0; j<lineSize; j++)
						{
							lineIndices[i+j] = -1;
						}
					}
					i += lineSize - 1;
				}
			}
			
			return true;
		}
		
		private boolean identificationCercles()
		{
			circleInfos = null;
			circleInfoFusions = null;
			
			if(curve == null || curve.size() < nbPtsForCircleDetection)
				return false;
			
			/*
			 * Extraction d'un cercle pour chaque groupe de nbPtsForCircleDetection points de la courbe
			 */
			
			circleInfos = new RvCircleSearchElement[curve.size()];
			
			// Each start index i takes a sliding window of nbPtsForCircleDetection (8) consecutive
			// points. circleInfos[i] stays null when no circle is accepted for the window starting
			// at i.
			for(int i=0; i<curve.size()-nbPtsForCircleDetection+1; i++)
			{
				List<Point3d> points = new ArrayList<>();
				for(int j=0; j<nbPtsForCircleDetection; j++)
				{
					points.add(curve.get(i+j));
				}
				
				RvCartesianSystem cart = RvCartesianSystem.getCartesianSystem(points, false);
				if(cart != null)
				{
					List<IRvSpatialIndexingRecord> pointsProj = new ArrayList<>();
					List<Integer> pointsSrcIndices = new ArrayList<>();
					RvBoundingBox BBcart = new RvBoundingBox();
					
					for(int j=0; j<points.size(); j++)
					{
						Point3d Pcart = cart.globalToLocal(points.get(j));
						BBcart.add(Pcart);
						pointsProj.add(new SimpleCoord2D(Pcart.x, Pcart.y));
						pointsSrcIndices.add(i+j);
					}
					
					// *** Verification que les points ne definissent pas une ligne droite
					
					IRvSpatialIndexingRecord P1 = pointsProj.get(0);
					IRvSpatialIndexingRecord P2 = pointsProj.get(pointsProj.size()-1);

					double D = RvUtilGeom.distance(P1.getCoordsD(), P2.getCoordsD());	// centre approx = ((P1.x + P2.x)*0.5, (P1.y+P2.y)*0.5)
					// on pourrait deja eliminer tout de suite ceux qui sont plus grands que le rayon max
					double radiusMaxAllowed = (D * 0.5) / sinAnglePortionLimit;
					
					// The thickness limit is 10% of the longest bounding-box side in the local
					// frame of the window.
					double thicknessMaxAllowed = thicknessThresholdWrtLength * BBcart.lengthMax();
					
					// A window whose thickness along local Z is above the limit is skipped before
					// any circle fit.
					if(BBcart.lengthZ() > thicknessMaxAllowed)	// Epaisseur selon Z dans le systeme de coordonnees
					{
						// On considere que c'est une ligne droite car trop epais, pas un polygone estime point par 
						// la methode des moindres carres
						continue;
					}
					
					RvCircleSearchElement circleInfo = RvCircleSearchResult.getCircleInfo(pointsProj, 
									pointsSrcIndices, cart, RvAlgoSettings.circleScoreThreshold, 
									0.0, radiusMaxAllowed); // Le seul pb de cette methode est qu'elle fait comme si la polyligne tombait suivant un axe Z parfait et qu'elle etait plus fine que l'epaisseur souhaitee au-dessus... ce qui n'est pas le cas
					
					if(circleInfo != null)
					{
						// The fitted radius is checked again here, and a radius above the limit is
						// treated as a straight line.
						if(circleInfo.r > radiusMaxAllowed)
						{
							continue;	// On considere qu'on est sur une ligne droite
						}
						
						circleInfos[i] = circleInfo;
					}
				}
			}
			
			/*
			 * Cercles de cercles consecutifs sur une certaine distance
			 */
			List<RvCircleSearchElement> candidateConsecutiveCircles = null;
			circleInfoFusions = new ArrayList<>();
			int i=0, iNext=0;
			boolean bDone = false;
			
			while(!bDone)
			{
				boolean bStopCurrentCandidate = false;
				boolean bCreateNewCandidate = false;
				
				RvCircleSearchElement circleInfo = circleInfos[i];
				
				if(circleInfo == null)
				{
					bStopCurrentCandidate = true;
					bCreateNewCandidate = false;
					iNext = i + 1;
				}
				else
				{
					if(candidateConsecutiveCircles == null)
						candidateConsecutiveCircles = new ArrayList<>();
					
					if(candidateConsecutiveCircles.size() == 0)
					{
						bCreateNewCandidate = false;	// candidateConsecutiveCircles doit exister
						candidateConsecutiveCircles.add(circleInfo);
						iNext = i + 1;
					}
					else
					{
						RvBoundingBox bb = new RvBoundingBox();
						for(RvCircleSearchElement elem : candidateConsecutiveCircles)
							bb.add(elem.cx(), elem.cy(), elem.cz());
						
						bb.add(circleInfo.cx(), circleInfo.cy(), circleInfo.cz());
						
						// Circles are grouped only while all their centres fit inside a box whose
						// longest side is under toleranceEcartDistance. Consecutive windows on the
						// same arc should give nearly the same centre.
						if(bb.lengthMax() < toleranceEcartDistance)
						{
							candidateConsecutiveCircles.add(circleInfo);
							iNext = i + 1;
						}
						else
						{
							bStopCurrentCandidate = true;
							bCreateNewCandidate = true;
							iNext = i + 1;
						}
					}
				}
				
				// When a circle's centre breaks the current group, that same circle starts the
				// next group, so it is never lost between two groups.
				if(bCreateNewCandidate)
				{
					iNext = i;
				}
				
				i = iNext;
				// Once i reaches curve.size()-nbPtsForCircleDetection+1 there are no more window
				// starts, so the scan ends and whatever candidate group is still open gets flushed
				// by the block below.
				if(i >= curve.size()-nbPtsForCircleDetection+1)
				{
					bDone = true;
					bStopCurrentCandidate = true;
				}
				
				if(bStopCurrentCandidate)
				{
					// A group counts only if it holds at least nbSuccessiveSimilarCirclesThreshold
					// (2) consecutive circles. The point indices of its circles are merged without
					// duplicates and refitted as one circle with no radius limit.
					if(candidateConsecutiveCircles != null && candidateConsecutiveCircles.size() >= nbSuccessiveSimilarCirclesThreshold)
					{
						List<Integer> indicesFusion = new ArrayList<>();
						for(RvCircleSearchElement elem : candidateConsecutiveCircles)
							for(int ind : elem.pointsIndices)
								if(!indicesFusion.contains(ind))
									indicesFusion.add(ind);
						
						List<Point3d> pointsFusion = new ArrayList<>();
						for(int ind : indicesFusion)
							pointsFusion.add(curve.get(ind));
						
						RvCartesianSystem cartFusion = RvCartesianSystem.getCartesianSystem(pointsFusion, false);
						List<IRvSpatialIndexingRecord> pointsProjFusion = new ArrayList<>();
						List<Integer> pointsSrcIndicesFusion = new ArrayList<>();
						for(int j=0; j<pointsFusion.size(); j++)
						{
							Point3d Pcart = cartFusion.globalToLocal(pointsFusion.get(j));
							pointsProjFusion.add(new SimpleCoord2D(Pcart.x, Pcart.y));
							pointsSrcIndicesFusion.add(indicesFusion.get(j));
						}
						
						RvCircleSearchElement circleInfoFusion = RvCircleSearchResult.getCircleInfo(pointsProjFusion, pointsSrcIndicesFusion, cartFusion, RvAlgoSettings.circleScoreThreshold, 0.0, Double.POSITIVE_INFINITY);
						circleInfoFusions.add(circleInfoFusion);
					}
					
					candidateConsecutiveCircles = null;
				}
			}
			
			return true;
		}
	}
}
