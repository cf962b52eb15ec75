/*
 * Ranks the 3D models of an octree for display by how large their influence bounds appear on
 * screen and how far they are from the eye, then picks a subset limited by a triangle budget.
 * Every constructor builds 32 empty influence levels, and the panel and support-field constructors
 * then call compile. compile files the forced items at the top level and then walks the octree
 * from its root, passing each model through addItem, which computes its pixel size, level index
 * and signed distance. Each InfluenceLevel sorts its items into 32 distance steps. After the walk,
 * calculateRetainedModels scans the levels and steps from most to least influent to fill the
 * retained set, and contains, isRetained, forEachModel and getMyDescription read the result.
 */
package algo.octree;

import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import rv3D.NotNull;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;

public class ModelInfluenceSet {

	/**
	 * One entry per influence level: index 0 holds the items that are largest on screen, and the
	 * last index holds the smallest.
	 */
	private final InfluenceLevel[] m_influenceLevels;
	
	/**
	 * Sum of the triangles of every item filed by addItem(int, ...), added once per call.
	 */
	private int m_nbTriangles;
	
	/**
	 * Number of addItem(int, ...) calls that filed an item, matching the size of m_analyzedModels
	 * as long as callers check contains first.
	 */
	private int m_nbModels;
	
	//keeps track of all analyzed models
	private final Set<RvDEItem> m_analyzedModels = new HashSet<RvDEItem>();
	
	// models to take into account for the current display
	private final Set<RvDEItem> m_retainedModels = new HashSet<RvDEItem>();
	
	/**
	 * Triangle total of m_retainedModels, rebuilt from zero by calculateRetainedModels.
	 */
	private int m_nbRetainedTriangles;
	
	/**
	 * Triangle budget that calculateRetainedModels checks while it fills the retained set.
	 */
	private int m_nbTrianglesMaxForceDisplay;
	
	private final RvModel3DOctree m_octree;
	

	public final static int nbInfluenceLevels = 32;
	
	/**
	 * Pixel bounds of the linear mapping in getInfluenceLevelIndex: 1000 pixels or more gives
	 * level 0, and fewer than 5 gives the last level.
	 */
	private final static int nbPixelsHighestInfluence = 1000;
	private final static int nbPixelsLowestInfluence = 5;

	// distance covered by all the distance steps
	private final static double distanceAtMaxRange = 100; // mètres
	private final static int distanceRange = 32;	
	/**
	 * 100 / 32 = 3.125 meters per distance step, the divisor InfluenceLevel.addItem uses to pick a
	 * step.
	 */
	private final static double distanceStep = distanceAtMaxRange / (double)nbInfluenceLevels;
	
	
	private final static int nbTrianglesCostlyObject = 10000; // au-delà de ce nombre de triangles, l'objet est considéré comme coûteux à afficher
	private final static int nbTrianglesCheapObject = 100; // en-deçà de ce nombre de triangles, l'objet est considéré comme bon marché à afficher
	
	private final static double[] thresholdRatios_NOT_USED_YET_TO_BE_TESTED = new double[distanceRange];
	
	static {
		// ratios given for some distances (meters), interpolated over all distance steps
		Map<Integer, Double> mapThresholdRatios = new HashMap<Integer, Double>();
		mapThresholdRatios.put(2, 0.1);
		mapThresholdRatios.put(5, 0.5);
		mapThresholdRatios.put(10, 1.0);
		mapThresholdRatios.put(50, 2.0);
		mapThresholdRatios.put(100, 3.0);
		for (int i=0; i<distanceRange; i++) {
			thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i] = Double.NEGATIVE_INFINITY;
		}
		for (Map.Entry<Integer, Double> entry : mapThresholdRatios.entrySet()) {
			int distInt = entry.getKey(); // meters
			double ratio = entry.getValue();
			int indexD = (int)((double)distInt / distanceStep);
			if (indexD>=0 && indexD<thresholdRatios_NOT_USED_YET_TO_BE_TESTED.length) {
				thresholdRatios_NOT_USED_YET_TO_BE_TESTED[indexD] = ratio;
			}
		}		
		int lastIndex = -1;
		for (int i=0; i<thresholdRatios_NOT_USED_YET_TO_BE_TESTED.length; i++) {
			if (thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i] == Double.NEGATIVE_INFINITY) {
				// look for the next index having a non -inf value, so we can interpolate between them
				int nextI = -1;
				double nextRatio = 0d;
				for (int j=i+1; j<thresholdRatios_NOT_USED_YET_TO_BE_TESTED.length; j++) {
					if (thresholdRatios_NOT_USED_YET_TO_BE_TESTED[j] != Double.NEGATIVE_INFINITY) {
						nextI = j;
						nextRatio = thresholdRatios_NOT_USED_YET_TO_BE_TESTED[j];
						break;
					}
				}
				if (nextI == -1) {
					// no value found
					thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i] = thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i-1]; // simply propagate the former one
				} else {
					// interpolate
					if (lastIndex == -1) {
						thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i] = nextRatio; // if no former value, take next one as is
					} else {
						double lastRatio = thresholdRatios_NOT_USED_YET_TO_BE_TESTED[lastIndex];
						thresholdRatios_NOT_USED_YET_TO_BE_TESTED[i] = lastRatio+((nextRatio-lastRatio)*(i-lastIndex)/(nextI-lastIndex));
					}
				}
			} else {
				lastIndex = i;
			}
		}
		
	}
	
	private final static int referenceDistance = 10; // meters
	
	
	/**
	 * Builds the empty levels only, so no model is filed until addAllItems is called on the
	 * instance.
	 */
	public ModelInfluenceSet(@NotNull RvModel3DOctree octree, int nbTrianglesMaxForceDisplay) {
		m_octree = octree;
		m_nbTrianglesMaxForceDisplay = nbTrianglesMaxForceDisplay;
		m_nbTriangles = 0;
		
		// init the array of influence levels, since they are limited in number and always there
		m_influenceLevels = new InfluenceLevel[nbInfluenceLevels];
		// Every level is created here, so later code indexes m_influenceLevels without null
		// checks.
		for (int i=0; i < nbInfluenceLevels; i++) {
			m_influenceLevels[i] = new InfluenceLevel();
		}		
	}
	
	// recupère les eye-infos depuis un panel
	public ModelInfluenceSet(@NotNull RvModel3DOctree octree, 
							@NotNull RvPanel panel, 
							List<RvDEItem> modelsToDisplayAnyway, 
							Predicate<IRvOctreeComponent> modelPredicate,
							boolean bCheckVisibility, 
							int nbTrianglesMaxForceDisplay, 
							boolean bFullPanoramic) {
		this(octree, nbTrianglesMaxForceDisplay);
		
		// Without a canvas the set stays empty and no retained models are computed.
		if (panel.canvas() == null) return;
		
		RvOctreeNode root = m_octree.getRoot();
		if (root == null || !(root instanceof RvModel3DOctreeNode)) {
			return;
		}
		RvModel3DOctreeNode node = (RvModel3DOctreeNode)root;
		
		RvCanvas3D canvas = panel.canvas();
		RvProject project = m_octree.getProject();
		RvCanvas3DSupportFields supportFields = canvas.getSupportFields(project);
		
		// The flag is set before compile runs, so every test that compile makes through these
		// support fields sees it.
		if (bFullPanoramic) {
			supportFields.setFullPanoramic(true);
		}

		compile(supportFields, modelsToDisplayAnyway, modelPredicate, bCheckVisibility);	
		
	}
		
	public ModelInfluenceSet(@NotNull RvModel3DOctree octree, 
				  @NotNull RvCanvas3DSupportFields supportFields,
				  List<RvDEItem> modelsToDisplayAnyway,
				  Predicate<IRvOctreeComponent> modelPredicate,
				  boolean bCheckVisibility,
				  int nbTrianglesMaxForceDisplay) {
		
		this(octree, nbTrianglesMaxForceDisplay);
		
		compile(supportFields, modelsToDisplayAnyway, modelPredicate, bCheckVisibility);	
		
	}
	
	
	// --------- methods common to all constructors ---------
	
	
	private void compile(@NotNull RvCanvas3DSupportFields canvasContext, 
			   List<RvDEItem> modelsToDisplayAnyway,
			   Predicate<IRvOctreeComponent> modelPredicate,
			   boolean bCheckVisibility) {

			RvOctreeNode root = m_octree.getRoot();
			if (root == null || !(root instanceof RvModel3DOctreeNode)) {
				return;
			}
			RvModel3DOctreeNode node = (RvModel3DOctreeNode)root;
			
			RvProject project = m_octree.getProject();
	
			// add some items if necessary
			if (!RvUtil.isNullOrEmpty(modelsToDisplayAnyway)) {
				for (RvDEItem item : modelsToDisplayAnyway) {
					if (item.getRelatedProject() == project
						&& !contains(item)) {
						addItem(0, item, 0d);
					}				
				}			
			}
	
			// add all possible items from tree
			addAllItems(canvasContext, modelPredicate, bCheckVisibility);	
	}

	
	public void addAllItems(@NotNull RvCanvas3DSupportFields canvasContext, Predicate<IRvOctreeComponent> modelPredicate, boolean bCheckVisibility) {
		// With an invalid canvas the set is left unchanged and calculateRetainedModels is not run,
		// so the retained set keeps its earlier content.
		if (!canvasContext.isValid()) {
			return;
		}
		RvOctreeNode root = m_octree.getRoot();
		if (root == null || !(root instanceof RvModel3DOctreeNode)) {
			return;
		}
		RvModel3DOctreeNode rootNode = (RvModel3DOctreeNode)root;
		Consumer<IRvOctreeComponent> whatToDoForAnItem = comp -> {
			if (modelPredicate != null && !modelPredicate.test(comp)) {
				return;
			}
			if (comp instanceof RvDEItem) {
				RvDEItem item = (RvDEItem)comp;
				addItem(item, canvasContext, bCheckVisibility);	
			}
		};
		// A node whose bounding box is too small on screen gets false before any of its models is
		// visited. Otherwise every model of the node is offered to whatToDoForAnItem and true is
		// returned.
		Predicate<RvOctreeNode> whatToDoForANodeIncludingStopCondition = node -> {
			
			// check if not too small on screen
			boolean bIsVisibleFromHere = !bCheckVisibility // si bCheckVisibility vaut true, 
										// ne garde que les éléments vus avec une taille assez grande à l'écran
										|| canvasContext.isVisibleFromHere(node.getBoundingBox(true), RvModel3DOctree.nbPixelsMinForAnElement);
			
			if (!bIsVisibleFromHere) {
				return false;
			}
			
			// Only logs: the dense node is still processed.
			if (node.nbModels() > 1000) {
				Rvlog.logger.debug(canvasContext.name() + " : trying to display a high density node (" + node.nbModels() + " items may possibly have to be displayed)"
									+ " - path : " + node.getNodePathString()
									+ ", BB = " + node.getBoundingBox(true));
			}
			
			node.forAllModels(whatToDoForAnItem);
			
			return true;
		};
		rootNode.walkDescendants(whatToDoForANodeIncludingStopCondition);
	
		// Recomputed after each walk, over every item filed so far, including the forced ones.
		calculateRetainedModels();
	}
	
	private void addItem(@NotNull RvDEItem item, @NotNull RvCanvas3DSupportFields canvasContext, boolean bCheckVisibility) {
		if (!canvasContext.isValid()) {
			return;
		}
		// Each item is filed at most once, so a model reached through several nodes is counted
		// once.
		if (contains(item)) {
			// already there
			return;
		}
		double dSigned = Double.POSITIVE_INFINITY;
		RvBoundingBox itemBB = item.getBoundingInfluence();
		// Items without a valid influence box are left out and stay out of m_analyzedModels, so a
		// later walk tries them again.
		if (!RvBoundingBox.isValid(itemBB)) {
			return;
		}
		int nbBoundingPixels = 0;
		// Point-like and selected items get distance 0 and the maximum pixel count, which maps
		// them to level 0 and distance step 0.
		if (item.isPointLike() || item.isSelected() // toujours afficher les éléments ponctuels et sélectionnés
			) {
			dSigned = 0.0;
			nbBoundingPixels = Integer.MAX_VALUE;
		} else {

			// Distance from the eye to the surface of the bounding sphere, negative when the eye
			// is inside it; InfluenceLevel.addItem clamps such values to step 0.
			dSigned = RvUtilGeom.distance(canvasContext.getEye(), itemBB.center()) - itemBB.getBoundingRadius();
			
			nbBoundingPixels = canvasContext.nbBoundingPixelsOnScreen(itemBB);
			
			// In perspective, an object nearer than distanceThreshold is treated as filling the
			// screen and goes to level 0 whatever its projected size.
			if (canvasContext.isPerspective() && dSigned < RvModel3DOctree.distanceThreshold) {
				// l'objet AABB est tout proche de la caméra
				nbBoundingPixels = Integer.MAX_VALUE;
			}
			
		}
		
		// check if not too small on screen
		if (bCheckVisibility && nbBoundingPixels <= RvModel3DOctree.nbPixelsMinForAnElement) {
			return;
		}		
		int influenceIndex = getInfluenceLevelIndex(nbBoundingPixels);
		if (influenceIndex > -1) {		
			addItem(influenceIndex, item, dSigned);
		}
	}
	
	/**
	 * Scans the levels from 0 upward and, within each level, the distance steps from nearest to
	 * farthest, so items that are large on screen and near the eye are retained first. Each item
	 * is added before the check against m_nbTrianglesMaxForceDisplay, so the item that trips the
	 * check is itself retained, and the three breaks then end all loops. The order within one
	 * distance step follows the HashSet and is not defined.
	 */
	private void calculateRetainedModels() {
		boolean bDone = false;
		m_nbRetainedTriangles = 0;
		m_retainedModels.clear();
		for (int i = 0; i < m_influenceLevels.length; i++) {
			InfluenceLevel influLevel = m_influenceLevels[i];
			Set<RvDEItem>[] itemMap = influLevel.getSortedModels();
			if (RvUtil.isNullOrEmpty(itemMap)) {
				continue;
			}
			for (int j=0; j < itemMap.length; j++) {
				Set<RvDEItem> items = itemMap[j];
				if (RvUtil.isNullOrEmpty(items)) {
					continue;
				}
				for (RvDEItem item : items) {
					int nbTri = item.nbTriangles3DInShape();
					m_nbRetainedTriangles += nbTri;
					m_retainedModels.add(item);
					if (m_nbRetainedTriangles + nbTri > m_nbTrianglesMaxForceDisplay) {
						bDone = true;
						break;
					}
				}
				if (bDone) {
					break;
				}
			}
			if (bDone) {
				break;
			}
		}
	}
	
	/**
	 * True for every item filed by addItem, whether retained or not.
	 */
	public boolean contains(@NotNull RvDEItem item) {
		return m_analyzedModels.contains(item);
	}
	
	public boolean isRetained(@NotNull RvDEItem item) {
		return m_retainedModels.contains(item);
	}

	/**
	 * Visits every filed item, retained or not, in the same level-then-step order that retention
	 * uses.
	 */
	public void forEachModel(@NotNull Consumer<RvDEItem> whatToDo) {
		for (int i = 0; i < m_influenceLevels.length; i++) {
			InfluenceLevel influLevel = m_influenceLevels[i];
			Set<RvDEItem>[] itemMap = influLevel.getSortedModels();
			if (RvUtil.isNullOrEmpty(itemMap)) {
				continue;
			}
			for (int j=0; j < itemMap.length; j++) {
				Set<RvDEItem> items = itemMap[j];
				if (RvUtil.isNullOrEmpty(items)) {
					continue;
				}
				for (RvDEItem item : items) {
					whatToDo.accept(item);			
				}
			}
		}
	}
	
	
	private void addItem(int influenceIndex, @NotNull RvDEItem item, double distanceToEye) {
		// Out-of-range indexes are dropped without notice. There is no duplicate check here:
		// filing the same item twice would add its triangles twice, so both callers check contains
		// before calling.
		if (influenceIndex < 0 || influenceIndex >= m_influenceLevels.length) {
			return;
		}
		m_nbTriangles += m_influenceLevels[influenceIndex].addItem(item, distanceToEye);
		m_nbModels++;
		m_analyzedModels.add(item);
		
	}
	
	/**
	 * Builds a tab-aligned report of several lines: the totals, then one line per level listing
	 * each distance step as (item count) triangles in thousands.
	 */
	public String getMyDescription() {

		List<String> descAsList = new ArrayList<String>();
		descAsList.add("Nb within conditions \t: " + m_nbTriangles + " triangles, " + m_nbModels + " items");

		descAsList.add("Nb retained \t\t\t: " + m_nbRetainedTriangles + " triangles, " + m_retainedModels.size() + " models");
		descAsList.add("Nb triangles per influence : ");
		
		for (int influInd = 0; influInd < nbInfluenceLevels; influInd++) {
			String descThisInflu = "   " + influInd + ": ";
			InfluenceLevel influLevel = m_influenceLevels[influInd];
			Set<RvDEItem>[] sortedModels = influLevel.getSortedModels();
			if (sortedModels != null) {
				for (int distInd = 0; distInd < distanceRange; distInd++) {
					Set<RvDEItem> modelsThisDist = sortedModels[distInd];
					int nbTri = 0;
					if (modelsThisDist != null) {
						for (RvDEItem item : modelsThisDist) {
							nbTri += item.nbTriangles3DInShape();
						}
					}
					// Counts are truncated to thousands: 2500 gives "2k", 1 to 999 gives "<1k",
					// and an empty step prints nothing before its comma.
					String nbTriK = nbTri >= 1000 ? (int)((double)nbTri/1000d) + "k" : (nbTri > 0 ? "<1k" : " ");
					String str = nbTri > 0 ? "(" + modelsThisDist.size() + ") " + nbTriK : "";
					descThisInflu += str + ", ";
					
				}
			}
			descAsList.add(descThisInflu);
		}
		
		return String.join("\n", descAsList);
		
	}
	
	
	/**
	 * Niveau d'influence selon la taille à l'écran, décalé d'un niveau si l'objet
	 * dépasse 80% du nombre maximal de triangles affichables.
	 * @param nbPixelsOnScreen
	 * @param distanceSigned
	 * @param nbTriangles
	 * @return
	 */
	private int getInfluenceLevelIndexAdaptive_NOT_USED_YET_TO_BE_TESTED(int nbPixelsOnScreen,
													   double distanceSigned,
													   int nbTriangles) {
		int influIndex = getInfluenceLevelIndex(nbPixelsOnScreen);
		
		int penaltyOffset = 0;
		if (nbTriangles > 0.8 * m_nbTrianglesMaxForceDisplay) {
			penaltyOffset = 1;
		}
		
		return influIndex + penaltyOffset;
	}

	/**
	 * Maps pixel size linearly onto levels 0..31, where more pixels means a lower index. Example:
	 * 500 pixels gives 31*(1000-500)/995 = 15.58, truncated to level 15; exactly 5 pixels gives
	 * 31, and Integer.MAX_VALUE gives 0.
	 */
	private static int getInfluenceLevelIndex(int nbPixelsOnScreen) {
		int nbPixels = nbPixelsOnScreen;
		
		if (nbPixels < nbPixelsLowestInfluence) {
			return nbInfluenceLevels - 1; // assign last level
		}
		if (nbPixels >= nbPixelsHighestInfluence) {
			return 0;
		}
		
		// The int product 31*(1000-nbPixels) stays small because nbPixels lies between 5 and 999
		// at this point.
		int influInd = (int)((nbInfluenceLevels-1)*(nbPixelsHighestInfluence-nbPixels)/(double)(nbPixelsHighestInfluence-nbPixelsLowestInfluence));
		
		return influInd;
	}
	
	
	
	/**
	 * One influence level: it records each item's signed distance, puts its items into
	 * distance-step buckets and sums their triangles.
	 */
	private static class InfluenceLevel {
		
		private int m_triangles;
		
		// distance to all items associated with this influence level
		private final Map<RvDEItem, Double> m_modelMap = new HashMap<RvDEItem, Double>();
		
		// items grouped by distance step
		private final Set<RvDEItem>[] m_sortedModels = new HashSet[nbInfluenceLevels];
				
		public int getNbTriangles() {
			return m_triangles;
		}
		
		public Map<RvDEItem, Double> getModelMap() {
			return m_modelMap;
		}
		
		public Set<RvDEItem>[] getSortedModels() {
			return m_sortedModels;
		}
		
		
		public InfluenceLevel() {
			for (int j=0; j<distanceRange; j++) {
				m_sortedModels[j] = new HashSet<RvDEItem>();
			}
		}
		
		/**
		 * Returns the item's triangle count so the outer set can keep its own total.
		 */
		public int addItem(@NotNull RvDEItem item, double distanceToEye) {
			m_modelMap.put(item, distanceToEye);
			
			// Example: a distance of 10 m gives 10/3.125 = 3.2, step 3. Anything at 96.875 m or
			// more lands in step 31, and negative distances land in step 0.
			int distInd = Math.max(0, Math.min((int) (distanceToEye / distanceStep), nbInfluenceLevels - 1)); // put the farthest ones in a same set

			m_sortedModels[distInd].add(item);
			int nbTri = item.nbTriangles3DInShape();
			m_triangles += nbTri;
			
			return nbTri;
		}	
	}
	
}
