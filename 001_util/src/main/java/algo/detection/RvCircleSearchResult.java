/*
 * Finds circles in 3D points projected onto a planar face, and links circle centers found slice by
 * slice into chains. The finder overloads project the points into the face's local XY and bin them
 * into a 2D grid. Each connected form in the grid gets a circle fit, and fits that pass the score
 * and radius bounds are grouped into similarity classes. Class representatives are filtered and
 * returned in a result object that carries its own frame, and a JPG of the forms and circles can
 * be written on the way. computeLinePossibilities... links centers ordered by slice into numbered
 * chains and can then merge overlapping collinear chains; the nested classes hold per-slice circle
 * arrays with user data, and segments fitted to a cylinder.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.project.RvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericCylinderItem;

import rv3D.NotNull;

import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;

/**
 * Holds the circles kept for one face, with the face frame they were found in; (cu, cv) of each
 * element are read as coordinates in that face plane.
 */
public class RvCircleSearchResult
{
	/**
	 * Replaced wholesale by filterResults and by the finder, so a list obtained earlier from
	 * getCirclesFound keeps its old contents.
	 */
	private List<RvCircleSearchElement> circlesFound;
	/**
	 * Built through the one-argument constructor, so this object never holds the caller's instance
	 * itself.
	 */
	private RvCartesianSystem cartesian;
	
	public List<RvCircleSearchElement> getCirclesFound()
	{
		return circlesFound;
	}
	public RvCartesianSystem getCartesian()
	{
		return cartesian;
	}
	public RvCircleSearchResult(RvCartesianSystem cart)
	{
		this.cartesian = new RvCartesianSystem(cart);
		this.circlesFound = new ArrayList<RvCircleSearchElement>();
	}
	/**
	 * Compares squared distances in the face plane, which keeps the same order as true distances
	 * without a square root; strict < keeps the first of tied circles. Example: circles at (0,0)
	 * and (3,4), query (1,1) gives 2 and 13, so the first wins. Returns null on a null or empty
	 * list.
	 */
	public RvCircleSearchElement getClosestToUV(double u, double v)
	{
		if(RvUtil.isNullOrEmpty(this.circlesFound))
			return null;
		double d2,
				d2min = Double.POSITIVE_INFINITY;
		RvCircleSearchElement closest = null;
		for(RvCircleSearchElement cse : this.circlesFound)
		{
			d2 = (cse.cu - u) * (cse.cu - u) + (cse.cv - v) * (cse.cv - v);
			if(d2 < d2min)
			{
				closest = cse;
				d2min = d2;
			}
		}
		return closest;
	}
	public void addCircle(RvCircleSearchElement cse)
	{
		this.circlesFound.add(cse);
	}
	/**
	 * Builds a new list of the elements that pass and swaps the reference; the previous list
	 * object is left untouched.
	 */
	public void filterResults(@NotNull Predicate<RvCircleSearchElement> predicate)
	{
		List<RvCircleSearchElement> circlesFoundFiltered = new ArrayList<RvCircleSearchElement>();
		for(RvCircleSearchElement cse : circlesFound)
			if(predicate.test(cse))
				circlesFoundFiltered.add(cse);
		circlesFound = circlesFoundFiltered;
	}
	/**
	 * Input is one list of centers per slice, in slice order; output maps chain numbers to chains
	 * of at least two centers, or null when the input is null or empty. Each center tries to
	 * extend every existing chain: radius, axial gap and link angle must pass, plus collinearity
	 * when straight lines are wanted. Afterwards chains may be merged in repeated passes, and
	 * single-center chains are dropped.
	 */
	public static Map<Integer, List<RvCircleSearchElement>> computeLinePossibilities_ANCIENNE_VERSION_FONCTIONNE_POUR_CYLINDRES(
			List<List<RvCircleSearchElement>> orderedListCentersPerStep,
			double obliqueAngularThresholdCos,
			double ruptureThreshold,
			boolean bWithSameRadius,
			boolean bSearchForStraitLines)
	{
		// Relative radius tolerance between a new center and the mean radius of a chain, used only
		// when bWithSameRadius is set.
		double ratioToleranceDeltaRadiusApprox = 0.8;
		// Collinearity tolerance while extending chains; the merge stage uses a tenth of it.
		double pointAlignmentToleranceRatioInSliceAnalysis = 0.05;
		
		if(RvUtil.isNullOrEmpty(orderedListCentersPerStep))
			return null;
		// Keys come from the rising counter nbPossibilities, so a removed key is never reused for
		// another chain.
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<Integer, List<RvCircleSearchElement>>();
		int nbPossibilities = 0;
		for(int k=0; k<orderedListCentersPerStep.size(); k++)
		{
			List<RvCircleSearchElement> centersThisSlice = orderedListCentersPerStep.get(k);
			if(centersThisSlice == null)
				continue;
			// While no chain exists yet, including after empty slices, every center of the slice
			// starts its own chain.
			if(possibilityMgr.size() == 0)
			{
				for(RvCircleSearchElement centerThisSlice : centersThisSlice)
				{
					nbPossibilities++;
					List<RvCircleSearchElement> line = new ArrayList<RvCircleSearchElement>();
					line.add(centerThisSlice);
					possibilityMgr.put(nbPossibilities, line);
				}
			}
			else
			{
				//	personne du côté Possibilities ne doit être en train de parser la liste au moment où on ajoute un élément
				//	on va quand même s'en prémunir un tout petit peu							
				Map<Integer, List<RvCircleSearchElement>> possibilitiesToAdjustBecauseOfThisSlice = new HashMap<Integer, List<RvCircleSearchElement>>();
				// Single-center chains that were copied under a new key are removed only after the
				// whole slice is done, so other centers of the slice can still pair with them.
				List<Integer> possibilitiesToRemoveOnceThisSliceIsProcessed = new ArrayList<Integer>();
				for(RvCircleSearchElement centerThisSlice : centersThisSlice)
				{
					double cx = centerThisSlice.cx(),
							cy = centerThisSlice.cy(),
							cz = centerThisSlice.cz(),
							r = centerThisSlice.r;

					boolean bFoundAtLeast1Line = false;
					for(Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet())
					{
						int key = entry.getKey();
						List<RvCircleSearchElement> line = entry.getValue();
						if(line == null)
							continue;
						// A single-center chain is cloned under a fresh key instead of being
						// extended, so several centers of this slice can each form their own
						// two-point chain from it.
						boolean bSinglePointSoFar = line.size() == 1;
						if(bWithSameRadius)
						{
							// Mean radius of the chain; for radii 10 and 12 the new center is
							// compared with 11.
							double rmean = 0;
							for(RvCircleSearchElement elem : line)
								rmean += elem.r;
							rmean /= line.size();
							if(!RvAlgoCircleDetection.withinTolerance(r, rmean, ratioToleranceDeltaRadiusApprox))
								continue;
						}

						//	on dit qu'il faut pouvoir relier avec une droite oblique et pas trop inclinée (donc compatible avec un petit rayon de convergence)
						RvCircleSearchElement previousCenter = line.get(line.size()-1);
						RvCartesianSystem previousCart = previousCenter.getCartesian();
						// Distance of the new center's frame origin along the previous center's
						// local Z axis; a ruptureThreshold of 0 turns this gap check off.
						double ecartZ = Math.abs(previousCart.getLocalZ(centerThisSlice.getCartesian().getOrigin()));
						if(ruptureThreshold != 0 && ecartZ > ruptureThreshold)
							continue;

						// Works on a copy, so the stored chain changes only if the candidate is
						// accepted.
						List<RvCircleSearchElement> linePlusThisCenter = new ArrayList<RvCircleSearchElement>();
						linePlusThisCenter.addAll(line);
						linePlusThisCenter.add(centerThisSlice);
						
						Vector3d previousN = previousCart.axisZ_double();
						Vector3d V = RvUtilGeom.vecteurUnitaire(previousCenter.cx(), previousCenter.cy(), previousCenter.cz(), cx, cy, cz);
						// |V·N| is the cosine of the angle between the link and the previous
						// frame's Z axis, taken in either direction. A threshold of 0.9 accepts
						// links within about 25.8 degrees of that axis.
						double scal = Math.abs(RvUtilGeom.produitScalaire(V, previousN));
						if(scal > obliqueAngularThresholdCos)
						{
							if(bSinglePointSoFar)
							{
								nbPossibilities++;
								possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, linePlusThisCenter);

								if(!possibilitiesToRemoveOnceThisSliceIsProcessed.contains(key))
									possibilitiesToRemoveOnceThisSliceIsProcessed.add(key);
								bFoundAtLeast1Line = true;
							}
							else if(!possibilitiesToAdjustBecauseOfThisSlice.containsKey(key))
							{
								// Reached only for a chain of several centers that no earlier
								// center of this slice has claimed, so such a chain grows by at
								// most one center per slice: the first one in slice order that
								// passes.
								boolean bOk = true;
								if(bSearchForStraitLines)
								{
									// Packs x, y, z triples in chain order, the layout
									// testPointsColineaires is given here.
									double[] tabcoord = new double[3*linePlusThisCenter.size()];
									int i = 0;
									for(RvCircleSearchElement elem : linePlusThisCenter)
									{
										tabcoord[3*i] = elem.cx();
										tabcoord[3*i+1] = elem.cy();
										tabcoord[3*i+2] = elem.cz();
										i++;
									}
									bOk = RvAlgoPolyline.testPointsColineaires(tabcoord, pointAlignmentToleranceRatioInSliceAnalysis);									
								}
								if(bOk)
								{
									bFoundAtLeast1Line = true;
									// Stored under the same key, so the longer chain replaces the
									// old one when the deferred updates are applied.
									possibilitiesToAdjustBecauseOfThisSlice.put(key, linePlusThisCenter);
								}
							}
						}
					}
					// A center that fits no chain starts one. Because it is put into
					// possibilityMgr at once, later centers of the same slice also see it as a
					// candidate.
					if(!bFoundAtLeast1Line)
					{
						nbPossibilities++;
						List<RvCircleSearchElement> line = new ArrayList<RvCircleSearchElement>();
						line.add(centerThisSlice);
						possibilityMgr.put(nbPossibilities, line);
						possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, line);
					}
				}
				// Deferred writes: extended chains overwrite their keys and cloned chains get
				// their new keys. The removals follow, so a cloned single-center chain does not
				// survive next to its copy.
				for(Entry<Integer, List<RvCircleSearchElement>> entry : possibilitiesToAdjustBecauseOfThisSlice.entrySet())
				{
					int key = entry.getKey();
					List<RvCircleSearchElement> line = entry.getValue();
					possibilityMgr.put(key, line);
				}
				for(Integer key : possibilitiesToRemoveOnceThisSliceIsProcessed)
					possibilityMgr.remove(key);
			}
		}

		//	fusion
		if(bSearchForStraitLines)
		{
			// With the slice tolerance of 0.05 this gives 0.005, a stricter test for merged
			// chains.
			double pointAlignmentToleranceRatioInFusionAnalysis = 0.1 * pointAlignmentToleranceRatioInSliceAnalysis;
			boolean bDone = false;
			// Two reusable slots, overwritten for every pair as (key1, line1) and (key2, line2).
			List<Pair<Integer, List<RvCircleSearchElement>>> linesTmp = new ArrayList<Pair<Integer, List<RvCircleSearchElement>>>();
			linesTmp.add(null);
			linesTmp.add(null);
			// Each pass applies all merges it found; passes repeat until one finds none.
			while(!bDone)
			{
				// Chains shorter than two, chains already scanned as key1 and chains absorbed as
				// key2 in this pass are skipped for the rest of the pass.
				Set<Integer> processedFlags = new HashSet<Integer>();
				// key1 → (absorbed key2, merged list); a later match for the same key1 in the same
				// pass overwrites the earlier entry.
				Map<Integer, Pair<Integer, List<RvCircleSearchElement>>> mapFusions = new HashMap<Integer, Pair<Integer, List<RvCircleSearchElement>>>();
				List<Integer> possibilitiesToRemoveAfterFusion = new ArrayList<Integer>();
				for(Entry<Integer, List<RvCircleSearchElement>> entry1 : possibilityMgr.entrySet())
				{
					int key1 = entry1.getKey();
					List<RvCircleSearchElement> line1 = entry1.getValue();
					if(line1.size() < 2)
					{
						processedFlags.add(key1);
						continue;
					}
					if(processedFlags.contains(key1))
						continue;
					for(Entry<Integer, List<RvCircleSearchElement>> entry2 : possibilityMgr.entrySet())
					{
						int key2 = entry2.getKey();
						if(key2 == key1)
							continue;
						List<RvCircleSearchElement> line2 = entry2.getValue();
						if(line2.size() < 2)
						{
							processedFlags.add(key2);
							continue;
						}
						if(processedFlags.contains(key2))
							continue;

						//	j'espere avec ca recuperer un rep a peu pres global
						RvCartesianSystem pivotCart = line1.get(0).getCartesian();
						
						// fusion, fusionZs and fusionKeys are kept parallel: element, its Z in
						// pivotCart, and the chain it came from.
						List<RvCircleSearchElement> fusion = new ArrayList<RvCircleSearchElement>();
						List<Double> fusionZs = new ArrayList<Double>();
						List<Integer> fusionKeys = new ArrayList<Integer>();		//	datastructure de memoire pour savoir a quoi ca correspond
						linesTmp.set(0, new Pair<Integer, List<RvCircleSearchElement>>(key1, line1));
						linesTmp.set(1, new Pair<Integer, List<RvCircleSearchElement>>(key2, line2));
						for(Pair<Integer, List<RvCircleSearchElement>> lineInfo : linesTmp)
						{
							if(lineInfo == null)
								continue;
							for(RvCircleSearchElement elem : lineInfo.getValue())
							{
								double z = pivotCart.getLocalZ(elem.cx(), elem.cy(), elem.cz());
								// Insertion sort by Z: an element goes before the first stored
								// element with a larger Z, or is appended. Equal Z values go after
								// the existing ones. For Z values 3, 1, 2 the order becomes 1, 2,
								// 3.
								int ind = -1;
								for(int i=0; i<fusionZs.size(); i++)
								{
									if(z < fusionZs.get(i))
									{
										ind = i;
										break;
									}
								}
								if(ind != -1)
								{
									fusion.add(ind, elem);
									fusionZs.add(ind, z);
									fusionKeys.add(ind, lineInfo.getKey());
								}
								else
								{
									fusion.add(elem);
									fusionZs.add(z);
									fusionKeys.add(lineInfo.getKey());
								}
							}
						}
					
						//	j'espere que les deux morceaux se recouvrent effectivement
						int key1min = Integer.MAX_VALUE, key2min = Integer.MAX_VALUE, key1max = Integer.MIN_VALUE, key2max = Integer.MIN_VALUE;
						// Finds the first and last sorted position held by each chain's elements.
						for(int i=0; i<fusionKeys.size(); i++)
						{
							int key = fusionKeys.get(i);
							if(key == key1)
							{
								if(i < key1min)
									key1min = i;
								if(i > key1max)
									key1max = i;
							}
							else
							{
								if(i < key2min)
									key2min = i;
								if(i > key2max)
									key2max = i;
							}
						}
						// Skips the pair when either chain has no position in the merged order.
						if(key1min == Integer.MAX_VALUE
								|| key2min == Integer.MAX_VALUE
								|| key1max == Integer.MIN_VALUE
								|| key2max == Integer.MIN_VALUE)
							continue;
						//	la difference entre la borne INF de 2 et la borne SUP de 1 déjà sur le rep global de la première ligne
						//	doit etre positive s'il s'agit réellement de deux fragments d'un même objet 3d
						int dX = Math.min(key2max, key1max) - Math.max(key2min, key1min);
						if(dX > 0)
						{
							boolean bOk = true;
							if(bSearchForStraitLines)
							{
								// The whole merged set must pass the stricter collinearity
								// tolerance.
								double[] tabcoord = new double[3*fusion.size()];
								int i = 0;
								for(RvCircleSearchElement elem : fusion)
								{
									tabcoord[3*i] = elem.cx();
									tabcoord[3*i+1] = elem.cy();
									tabcoord[3*i+2] = elem.cz();
									i++;
								}
								bOk = RvAlgoPolyline.testPointsColineaires(tabcoord, pointAlignmentToleranceRatioInFusionAnalysis);
							}
							if(bOk)
							{
								mapFusions.put(key1, new Pair<Integer, List<RvCircleSearchElement>>(key2, fusion));
								// Inside this pass the absorbed chain cannot start or join another
								// merge.
								processedFlags.add(key2);		//	on marque la deuxieme pour ne pas qu'elle redémarre par la suite
							}
						}
					}
					// key1 is flagged after its scan, so it is not visited again in this pass.
					processedFlags.add(key1);
				}
				if(mapFusions == null || mapFusions.size() == 0)
				{
					bDone = true;
					break;	//	plus rien à faire retourner le résultat
				}

				// The merged list takes key1; absorbed keys are removed only after all puts.
				for(Entry<Integer, Pair<Integer, List<RvCircleSearchElement>>> entry : mapFusions.entrySet())
				{
					possibilitiesToRemoveAfterFusion.add(entry.getValue().getKey());
					possibilityMgr.put(entry.getKey(), entry.getValue().getValue());
				}
				for(Integer key : possibilitiesToRemoveAfterFusion)
					possibilityMgr.remove(key);
			}
		}
		
		
		//	nettoyage/épuration
		Map<Integer, List<RvCircleSearchElement>> possibilityMgrPruned = new HashMap<Integer, List<RvCircleSearchElement>>();
		for(Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet())
		{
			int key = entry.getKey();
			List<RvCircleSearchElement> line = entry.getValue();
			if(line == null || line.size() < 2)
				continue;
			possibilityMgrPruned.put(key, line);
		}

		return possibilityMgrPruned;
	}

	/**
	 * Fixed-size view of one slice's circles, with a zeroed status flag and a user-data map per
	 * index. Out-of-range indices return null or are ignored, never thrown.
	 */
	public static class SliceCircleResult
	{
		private final RvCircleSearchElement[]	m_circles;
		private final long[]					m_statusFlags;
		private final Map<String, Object>[]		m_userData;

		public int nbCircles() { return m_circles.length; }
		public RvCircleSearchElement getCircle(int i)
		{
			return i >= 0 && i < nbCircles() ? m_circles[i] : null;
		}
		public Object getUserData(int i, String key)
		{
			return i >= 0 && i < nbCircles() ? m_userData[i].get(key) : null;
		}
		
		public void setUserData(int i, String key, Object val)
		{
			if(i >= 0 && i < nbCircles())
				m_userData[i].put(key, val);
		}

		/**
		 * A null or empty list gives zero-length arrays. Elements are taken in list order, so
		 * index i matches circles.get(i).
		 */
		public SliceCircleResult(List<RvCircleSearchElement> circles)
		{
			int nbCircles = RvUtil.isNullOrEmpty(circles) ? 0 : circles.size();
			m_circles = new RvCircleSearchElement[nbCircles];
			m_statusFlags = new long[nbCircles];
			m_userData = new HashMap[nbCircles];
			for(int i=0; i<nbCircles; i++)
			{
				m_circles[i] = circles.get(i);
				m_statusFlags[i] = 0L;
				m_userData[i] = new HashMap<>();
			}
		}
		
		/**
		 * A null consumer makes this a no-op.
		 */
		public void forEachCircle(Consumer<RvCircleSearchElement> whatToDo)
		{
			if(whatToDo == null)
				return;
			for(RvCircleSearchElement circle : m_circles)
			{
				whatToDo.accept(circle);
			}
		}
		
		/**
		 * Indices come back in ascending array order.
		 */
		public List<Integer> getFilteredCircleIndices(@NotNull Predicate<RvCircleSearchElement> condition)
		{
			List<Integer> circleIndices = new ArrayList<Integer>();
			for(int i=0; i<m_circles.length; i++)
				if(condition.test(m_circles[i]))
					circleIndices.add(i);
			return circleIndices;
		}
	}
	/**
	 * Collects circle elements along one segment. Start and end U/V come from the first and last
	 * element added, and startN and endN both start at the constructor's scalN and are public for
	 * the caller to update. The list is never empty, because the constructor adds one element.
	 */
	public static class SliceCircleSegmentInfo
	{
		public double startN, endN;
		private final List<RvCircleSearchElement> m_allTheCSEs = new ArrayList<>();
		private Pair<Point3d, Point3d> m_optimizedSegment;
		
		/**
		 * Skips an element already present by equals, so order is first insertion.
		 */
		public void addCircle(@NotNull RvCircleSearchElement cse)
		{
			if(!m_allTheCSEs.contains(cse))
				m_allTheCSEs.add(cse);
		}
		public SliceCircleSegmentInfo(@NotNull RvCircleSearchElement cse, double scalN)
		{
			startN = scalN;
			endN = startN;
			m_allTheCSEs.add(cse);
		}
		
		public double startU() { return m_allTheCSEs.get(0).cu; }
		public double startV() { return m_allTheCSEs.get(0).cv; }
		public double endU() { return m_allTheCSEs.get(m_allTheCSEs.size() - 1).cu; }
		public double endV() { return m_allTheCSEs.get(m_allTheCSEs.size() - 1).cv; }
		
		public int nbCirclesFoundAlongSegment() { return m_allTheCSEs.size(); }
		/**
		 * Mean radius; radii 4 and 6 give 5, and 0.0 is returned for an empty list.
		 */
		public double getRadius()
		{
			if(RvUtil.isNullOrEmpty(m_allTheCSEs))
				return 0.0;
			double radiusSum = 0.0;
			for(RvCircleSearchElement cse : m_allTheCSEs)
				radiusSum += cse.r;
			return radiusSum / m_allTheCSEs.size();
		}
		/**
		 * Simplifies the centers to a segment. If sih is given, it builds a cylinder from that
		 * segment and the mean radius, optionally stretches it on sides 0 and 1, and reads its two
		 * end centers back. Fewer than two circles leaves m_optimizedSegment null; without sih the
		 * simplified segment is kept.
		 */
		public void optimize(RvSpatialIndexingHelper sih, double distanceToleranceRatioWrtRadius, boolean bTryToStretch)
		{
			m_optimizedSegment = getOptimizedSegment(distanceToleranceRatioWrtRadius);
			if(m_optimizedSegment == null)
				return;
			if(sih == null)
				return;
			
			RvGenericCylinderItem item = new RvGenericCylinderItem(null, sih.getProject());
			item.set_DUM(m_optimizedSegment.getKey(), m_optimizedSegment.getValue(), getRadius());
			item.doneCreating_DUM();
			
			if(bTryToStretch)
			{
				for(int iSide=0; iSide<2; iSide++)
				{
					RvAlgoCylinderDetection.doStretchIncremental_NEW(
							iSide,
							item,
							null,
							sih,
							false,
							0,
							false,
							null,
							null,
							"\t");
				}
			}
			
			// The endpoints are read back from the cylinder even when no stretching ran.
			m_optimizedSegment = new Pair<Point3d, Point3d>(item.getCenter_double(0, false), item.getCenter_double(1, false));
		}
		/**
		 * Null until optimize has produced a segment.
		 */
		public Pair<Point3d, Point3d> getExtremities() { return m_optimizedSegment; }
		/**
		 * Centers become 3D points and are simplified with a tolerance of ratio × mean radius, so
		 * 0.5 with radius 10 gives 5. The endpoints are the first and last entries of the list
		 * after simplifyLine3d; null for fewer than two circles.
		 */
		public Pair<Point3d, Point3d> getOptimizedSegment(double distanceToleranceRatioWrtRadius)
		{
			if(m_allTheCSEs.size() <= 1)
				return null;
			List<Point3d> line = new ArrayList<>();
			for(RvCircleSearchElement cse : m_allTheCSEs)
				line.add(new Point3d(cse.cx(), cse.cy(), cse.cz()));
			double distanceTolerance = distanceToleranceRatioWrtRadius * getRadius();
			RvAlgoPolygon.simplifyLine3d(line, (float)distanceTolerance);
			return new Pair<Point3d, Point3d>(line.get(0) , line.get(line.size()-1));
		}
	}
	
	/**
	 * Renders the grid forms at one pixel per cell, draws each circle's bounding ellipse, and
	 * writes faceName plus the JPG extension under algoResultPath. Returns silently when the grid,
	 * the path or the name is null.
	 */
	public static void saveGridCircleSearchResult(
			RvGrid2D gridThisFace,
			List<RvCircleSearchElement> circlesFoundInRefProject,
			double radiusPropositionIfAny,
			double circleScoreThreshold,
			Path algoResultPath,
			String faceName)
	{
		if(gridThisFace == null
				|| algoResultPath == null
				|| faceName == null)
			return ;

		int W = gridThisFace.nbCellsX(),
				H = gridThisFace.nbCellsY();

		Map<Integer, List<RvCell2D>> distinctForms = gridThisFace.distinctForms();
		BufferedImage bimg = gridThisFace.getTopologyFormsImage(distinctForms, W, H, 50);

		// Drawing goes onto a new image of the same type, with the form image copied in first.
		BufferedImage bimgWithCircles = new BufferedImage(W, H, bimg.getType());
		Graphics2D graphics2D = bimgWithCircles.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics2D.drawImage(bimg, 0, 0, W, H, null);

		//	NON VALIDES, INTERMEDIAIRES INDETERMINES, VALIDES
		if(!RvUtil.isNullOrEmpty(circlesFoundInRefProject))
		{
			for(RvCircleSearchElement circleInRefProject : circlesFoundInRefProject)
			{
				double cx = circleInRefProject.cu;
				double cy = circleInRefProject.cv;
				double r = circleInRefProject.r;

				Point2i indmin = gridThisFace.getConcernedCellIndex(cx - r, cy - r);
				Point2i indmax = gridThisFace.getConcernedCellIndex(cx + r, cy + r);
				// The ellipse box is the circle's bounding square in cell indices. Y is flipped
				// because image rows grow downward: with H = 100 and cells 20..30, the top row is
				// 70 and the height is 10.
				float Lx = indmax.x - indmin.x,
						Ly = indmax.y - indmin.y,
						x0img = indmin.x,
						y0img = H - indmax.y;

				Ellipse2D ellipse = new Ellipse2D.Double(x0img, y0img, Lx, Ly);
				boolean bIsValid = true;
				// A radius proposition of 0 or less disables the radius check.
				boolean bIsRadiusValid = radiusPropositionIfAny > 0 ? RvAlgoCircleDetection.withinTolerance(circleInRefProject.r, radiusPropositionIfAny) : true;
				if(!bIsRadiusValid)
					bIsValid = false;
				// Blue means no fit parameters. Green means the score is not above the threshold
				// and the radius is valid; a NaN score also counts as not above. Red covers
				// everything else.
				Color col = Color.BLUE;
				if(circleInRefProject.params != null)
				{
					double score = circleInRefProject.params.getScore();
					if(!(score > circleScoreThreshold) && bIsValid)
						col = Color.GREEN;
					else
						col = Color.RED;
				}
				RvUtilJava2D.drawEllipse(
						graphics2D,
						ellipse,
						col,
						new BasicStroke(2.f),
						col,
						true,
						false,
						null);
			}
		}		
		graphics2D.dispose();

		// The folder must exist before saveImage writes into it.
		RvUtilFile.ensureFolderExists(algoResultPath);
		RvUtilImage.saveImage(
				bimgWithCircles,
				algoResultPath.resolve(faceName + ImageFileExt.JPG.getDotExt()),
				ImageFileExt.JPG);
	}
	
	/**
	 * Projects every record into cart's local XY with no depth or extent clipping, and uses
	 * indices 0..n-1. Then it delegates with a square face of width × width, no radius proposition
	 * (-1) and no pivot.
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(
			List<IRvSpatialIndexingRecord> records,
			RvCartesianSystem cart,
			double width,
			double cellSize,
			double circleScoreThreshold,
			double radiusMin,
			double radiusMax,
			int circleSearchNbPointsMin,
			double cellSizeMinSize,
			Path algoResultPath,
			String algoResultName,
			boolean bSaveImageOnlyIfFoundCircle)
	{
		List<IRvSpatialIndexingRecord> recordsProj = new ArrayList<IRvSpatialIndexingRecord>();
		List<Integer> pointsIndices = new ArrayList<Integer>();
		for(int i=0; i<records.size(); i++)
		{
			IRvSpatialIndexingRecord rec = records.get(i);
			Point3d P = rec.getCoordsD();
			recordsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(cart.getLocalX(P), cart.getLocalY(P)));
			pointsIndices.add(i);
		}
		return findCirclesInClippingPolygon(
				cart,
				width, width,
				recordsProj,
				pointsIndices,
				circleScoreThreshold,
				-1,
				algoResultPath,
				algoResultName,
				bSaveImageOnlyIfFoundCircle,
				null,
				cellSize,
				radiusMin,
				radiusMax,
				circleSearchNbPointsMin);
	}
	/**
	 * Removes earlier output files first and grids the projected points. It fits a circle to each
	 * form, or only to forms near the pivot, and groups fits into similarity classes. The class
	 * representatives are saved as an image and filtered. Returns null when nothing is found or
	 * nothing survives, rather than an empty result.
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon( 
			RvCartesianSystem cartesianThisFaceInRefProject,
			double width,
			double height,
			List<IRvSpatialIndexingRecord> ptsProjThisFace,
			List<Integer> pointsSrcIndices,
			double circleScoreThreshold,
			double radiusPropositionIfAny,
			Path algoResultPath,
			String faceName,
			boolean bSaveImageOnlyIfFoundCircle,
			Point3d passingThroughThisPivotInRefProject,
			double cellSize,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin)
	{
		// Runs before the early returns, so earlier output for this face is gone even when no
		// circle is found.
		if(algoResultPath != null
				&& faceName != null)
			RvUtil.deletePrefixedFiles(
					algoResultPath,
					faceName,
					true);

		if(RvUtil.isNullOrEmpty(ptsProjThisFace))
			return null;
		
		double hW = 0.5 * width,
				hH = 0.5 * height;

		//	extents of custom volume face cartesian system (with pivot center)
		Point2f minThisFace = new Point2f(- (float)hW, - (float)hH);

		// Cell counts are rounded up: width 1.0 with cell size 0.3 gives 4 cells covering 1.2.
		int nbCellsXThisFace = (int)Math.ceil(width / cellSize),
				nbCellsYThisFace = (int)Math.ceil(height / cellSize);
		RvGrid2D gridThisFace = new RvGrid2D(minThisFace,
				nbCellsXThisFace,
				nbCellsYThisFace,
				cellSize,
				false);
		gridThisFace.setSourceData(ptsProjThisFace,
				RvGrid2D.POINT_FORMAT_XY,
				null,
				false,
				true);
		// Forms are read after gap filling, so forms separated by one-cell gaps may be joined
		// first.
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		//	formes
		Map<Integer, List<RvCell2D>> distinctForms = gridThisFace.distinctForms();
		if(RvUtil.isNullOrEmpty(distinctForms))
			return null;

		List<RvCircleSearchElement> circlesFoundInRefProject = new ArrayList<RvCircleSearchElement>();
		Map<RvCircleSearchElement, List<RvCircleSearchElement>> classesDEquivalence = new HashMap<RvCircleSearchElement, List<RvCircleSearchElement>>();
		
		//	FORMES ADEQUATES
		Map<Integer, List<RvCell2D>> formMap = null;
		if(passingThroughThisPivotInRefProject != null)
		{
			// Keeps only forms found within 2 cells, in X and in Y, of the pivot's cell. If
			// getRetainedFormIds returns null, formMap stays null and no circle is fitted, but the
			// image can still be saved.
			int plusOrMinusThisRangePix = 2;
			Point3d passingThroughThisPivotLocal = cartesianThisFaceInRefProject.globalToLocal(passingThroughThisPivotInRefProject);
			Point2i passingThroughThisPivotCellIndex = gridThisFace.getConcernedCellIndex(
					passingThroughThisPivotLocal.x,
					passingThroughThisPivotLocal.y);
			List<Integer> retainedFormIds = gridThisFace.getRetainedFormIds(
					passingThroughThisPivotCellIndex.x,
					passingThroughThisPivotCellIndex.y,
					plusOrMinusThisRangePix,
					plusOrMinusThisRangePix);
			if(retainedFormIds != null)
			{
				formMap = new HashMap<Integer, List<RvCell2D>>();
				for(Integer formId : retainedFormIds)
					formMap.put(formId, distinctForms.get(formId));
			}
		}
		else
		{
			formMap = distinctForms;
		}
		if(formMap != null)
		{
			// Relative radius tolerance given to isSimilar when grouping fits into classes.
			double ratioClasseDEquivalenceDeltaRadius = 0.1;			
			for(Entry<Integer, List<RvCell2D>> entry : formMap.entrySet())
			{
				List<RvCell2D> components = entry.getValue();
				checkIfFormIsCircle(
						components,
						cartesianThisFaceInRefProject,
						ptsProjThisFace,
						pointsSrcIndices,
						circleScoreThreshold,
						radiusMinAllowed,
						radiusMaxAllowed,
						circleSearchNbPointsMin,
						classesDEquivalence,
						ratioClasseDEquivalenceDeltaRadius);
			}
			// Only class representatives become results; the other class members are dropped.
			for(Entry<RvCircleSearchElement, List<RvCircleSearchElement>> entry : classesDEquivalence.entrySet())
			{
				circlesFoundInRefProject.add(entry.getKey());
			}
		}
		// The image is saved before filtering, so it also shows circles the radius proposition
		// later rejects.
		if(algoResultPath != null
				&& faceName != null)
			if(!RvUtil.isNullOrEmpty(circlesFoundInRefProject)
					|| !bSaveImageOnlyIfFoundCircle)
				saveGridCircleSearchResult(
						gridThisFace,
						circlesFoundInRefProject,
						radiusPropositionIfAny,
						circleScoreThreshold,
						algoResultPath,
						faceName);
		
		if(RvUtil.isNullOrEmpty(circlesFoundInRefProject))
			return null;
		
		//	FILTRES
		List<RvCircleSearchElement> circlesRetainedInRefProject = new ArrayList<>();
		for(RvCircleSearchElement circleInfo : circlesFoundInRefProject)
		{
			// Keeps a circle only if its radius is within tolerance of the proposition, when one
			// is given, and its score is not above the threshold.
			boolean	bIsRadiusValid = radiusPropositionIfAny > 0 ? RvAlgoCircleDetection.withinTolerance(circleInfo.r, radiusPropositionIfAny) : true;
			if(!bIsRadiusValid)
				continue;	
			double	score = circleInfo.params.getScore();
			if(score > circleScoreThreshold)
				continue;
			circlesRetainedInRefProject.add(circleInfo);
		}

		RvCircleSearchResult resultMgr = new RvCircleSearchResult(cartesianThisFaceInRefProject);
		// The field is set directly, replacing the empty list made by the constructor.
		resultMgr.circlesFound = circlesRetainedInRefProject;
		return resultMgr;
	}

	/**
	 * Fits one form and, on success, registers the fit in the class map. Returns the fit even when
	 * it joins an existing class without becoming its representative.
	 */
	public static RvCircleSearchElement checkIfFormIsCircle(
			@NotNull List<RvCell2D> formCells,
			RvCartesianSystem cartesianThisFaceInRefProject,
			List<IRvSpatialIndexingRecord> ptsProjThisFace,
			List<Integer> pointsSrcIndices,
			double circleScoreThreshold,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin,
			@NotNull Map<RvCircleSearchElement, List<RvCircleSearchElement>> classesDEquivalence,
			double ratioClasseDEquivalenceDeltaRadius
			)
	{
		RvCircleSearchElement circleInfo = checkIfFormIsCircle(
				formCells,
				cartesianThisFaceInRefProject,
				ptsProjThisFace,
				pointsSrcIndices,
				circleScoreThreshold,
				radiusMinAllowed,
				radiusMaxAllowed,
				circleSearchNbPointsMin);

		if(circleInfo == null)
			return null;

		registerInResultMap(
				circleInfo,
				classesDEquivalence,
				ratioClasseDEquivalenceDeltaRadius);
		return circleInfo;
	}
	/**
	 * Gathers the form's points through the cells' local indices and requires at least
	 * circleSearchNbPointsMin of them. It then fits a circle and rejects any fit without
	 * parameters.
	 */
	public static RvCircleSearchElement checkIfFormIsCircle(
			@NotNull List<RvCell2D> formCells,
			RvCartesianSystem cartesianThisFaceInRefProject,
			List<IRvSpatialIndexingRecord> ptsProjThisFace,
			List<Integer> pointsSrcIndices,
			double circleScoreThreshold,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin
			)
	{
		if(RvUtil.isNullOrEmpty(ptsProjThisFace))
			return null;
		List<IRvSpatialIndexingRecord> pointsDeCetteForme = new ArrayList<IRvSpatialIndexingRecord>();
		List<Integer> pointsIndices = new ArrayList<Integer>();
		for(RvCell2D cell : formCells)
		{
			for(Integer localInd : cell.getPoints())
			{
				pointsDeCetteForme.add(ptsProjThisFace.get(localInd));
				// Local indices select from both lists, so pointsSrcIndices must be aligned index
				// by index with ptsProjThisFace.
				pointsIndices.add(pointsSrcIndices.get(localInd));
			}
		}

		if(pointsDeCetteForme.size() < circleSearchNbPointsMin)
			return null;
		RvCircleSearchElement circleInfo = getCircleInfo(
				pointsDeCetteForme,
				pointsIndices,
				cartesianThisFaceInRefProject,
				circleScoreThreshold,
				radiusMinAllowed,
				radiusMaxAllowed);
		
		if(circleInfo != null
				&& circleInfo.params == null)
		{
			circleInfo = null;
		}
		if(circleInfo == null)
			return null;
		return circleInfo;
	}
	/**
	 * Scans the classes in the map's iteration order and puts the element into the first class
	 * whose representative it is similar to. The representative is then recomputed with
	 * getMoreTrusty. With no match, a new class is created with the element as its own
	 * representative.
	 */
	public static void registerInResultMap(
			@NotNull RvCircleSearchElement circleInfo,
			@NotNull Map<RvCircleSearchElement, List<RvCircleSearchElement>> classesDEquivalence,
			double ratioClasseDEquivalenceDeltaRadius
			)
	{
		boolean bFoundClass = false;
		RvCircleSearchElement oldRepresentant = null,
				newRepresentant = null;
		List<RvCircleSearchElement> similarElems = null;
		for(Entry<RvCircleSearchElement, List<RvCircleSearchElement>> entry2 : classesDEquivalence.entrySet())
		{
			//	équivalence obtenue à partir de la comparaison entre le candidat et le représentant supposé de la classe
			RvCircleSearchElement representant = entry2.getKey();
			List<RvCircleSearchElement> elems = entry2.getValue();
			if(circleInfo.isSimilar(representant, ratioClasseDEquivalenceDeltaRadius))
			{
				bFoundClass = true;
				oldRepresentant = representant;
				similarElems = elems;
				// The class list is changed in place and stays the same list under any new key.
				similarElems.add(circleInfo);
				newRepresentant = RvCircleSearchElement.getMoreTrusty(similarElems);
				break;
			}
		}
		if(bFoundClass)
		{
			//	on a un nouveau représentant
			if(newRepresentant != null
					&& newRepresentant != oldRepresentant)
			{
				// Re-keying is needed because the representative is the map key. This runs after
				// the break, so the map is no longer being iterated.
				classesDEquivalence.remove(oldRepresentant);
				classesDEquivalence.put(newRepresentant, similarElems);
			}
		}
		else
		{
			similarElems = new ArrayList<RvCircleSearchElement>();
			similarElems.add(circleInfo);
			classesDEquivalence.put(circleInfo, similarElems);
		}
	}	
	
	public static RvCircleSearchElement getCircleInfo(
			List<IRvSpatialIndexingRecord> pointsProj,
			List<Integer> pointsIndices,
			RvCartesianSystem srcCartesian,
			double circleScoreThreshold,
			double radiusMinAllowed,
			double radiusMaxAllowed)
	{
		// Parameters 0, 1 and 2 are read as center x, center y and radius in the projected plane.
		IRvMeanSquareFitter params = RvAlgoCircleLevenbergMarquardt.doLevenbergMarquardt(pointsProj, radiusMaxAllowed);
		if(params == null
				|| params.getParameters() == null)
			return null;
		double[] parametresOptimises = params.getParameters();
		double	score = params.getScore(),
				cx = parametresOptimises[0],
				cy = parametresOptimises[1],
				circleRadius = parametresOptimises[2];
		// Rejects NaN results, scores above the threshold, and radii outside [radiusMinAllowed,
		// radiusMaxAllowed]; both bounds are inclusive.
		if(Double.isNaN(score)
				|| Double.isNaN(cx)
				|| Double.isNaN(cy)
				|| Double.isNaN(circleRadius))
			return null;
		//	rejet si le score ou le rayon sort des limites autorisées
		if(score > circleScoreThreshold
				|| circleRadius < radiusMinAllowed
				|| circleRadius > radiusMaxAllowed)
			return null;
		// The element keeps the source point indices and the fitter, whose score is used by later
		// filters.
		RvCircleSearchElement circleInfo = new RvCircleSearchElement(
				srcCartesian,
				cx, cy,
				circleRadius,
				pointsIndices,
				params);
		return circleInfo;
	}
	/**
	 * Clips 3D records to a box of width × height × thickness centered on the face frame origin
	 * and projects the kept ones to local XY. Each circle found is then given the full record
	 * list.
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(
			RvCartesianSystem cartesianThisFaceInRefProject,
			double width,
			double height,
			RvProject refProject,
			List<IRvSpatialIndexingRecord> recordsInRefProject,
			double circleScoreThreshold,
			double radiusPropositionIfAny,
			Path algoResultPath,
			String faceName,
			boolean bSaveImageOnlyIfFoundCircle,
			Point3d passingThroughThisPivotInRefProject,
			double cellSize,
			double thickness,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin)
	{
		if(algoResultPath != null
				&& faceName != null)
			RvUtil.deletePrefixedFiles(
					algoResultPath,
					faceName,
					true);
		
		if(RvUtil.isNullOrEmpty(recordsInRefProject))
			return null;
		
		double	hW = 0.5 * width,
				hH = 0.5 * height,
				hZ = 0.5 * thickness;
		
		List<IRvSpatialIndexingRecord> ptsProjThisFace = new ArrayList<>();
		List<Integer> ptsSrcIndices = new ArrayList<>();
		// Incremented before the checks, so ind stays the record's position in recordsInRefProject
		// even for skipped points.
		int ind = -1;
		for(IRvSpatialIndexingRecord pt : recordsInRefProject)
		{
			ind++;
			double	x = pt.getX(),
					y = pt.getY(),
					z = pt.getZ();
			double xcart = cartesianThisFaceInRefProject.getLocalX(x, y, z);
			// Axes are tested one at a time for early exits. With width 2, a local x of 1.2 is
			// outside and the point is skipped.
			if(Math.abs(xcart) > hW)
				continue;
			double ycart = cartesianThisFaceInRefProject.getLocalY(x, y, z);
			if(Math.abs(ycart) > hH)
				continue;
			
			double zcart = cartesianThisFaceInRefProject.getLocalZ(x, y, z);
			if(Math.abs(zcart) > hZ)
				continue;
			
			ptsProjThisFace.add(new IRvSpatialIndexingRecord.SimpleCoord2D(xcart, ycart));
			ptsSrcIndices.add(ind);
		}
		
		RvCircleSearchResult resultMgr = findCirclesInClippingPolygon(
				cartesianThisFaceInRefProject,
				width, height,
				ptsProjThisFace,
				ptsSrcIndices,
				circleScoreThreshold,
				radiusPropositionIfAny,
				algoResultPath,
				faceName,
				bSaveImageOnlyIfFoundCircle,
				passingThroughThisPivotInRefProject,
				cellSize,
				radiusMinAllowed,
				radiusMaxAllowed,
				circleSearchNbPointsMin);
		if(resultMgr == null)
			return null;

		if(!RvUtil.isNullOrEmpty(resultMgr.circlesFound))
		{
			// Point indices in each element refer to recordsInRefProject through ptsSrcIndices, so
			// attachPoints gets that full list.
			for(RvCircleSearchElement elem : resultMgr.circlesFound)
			{
				elem.attachPoints(recordsInRefProject);				
			}
			return resultMgr;
		}
		else
			return resultMgr;
	}
}
