/*
 * Scores octree nodes for a view: score returns a scored node or null, and the predicate side by
 * default accepts a node exactly when it gets a score. fromCanvas chooses an orthographic or a
 * frustum-based scorer from the canvas projection. Weights and the inflate ratio live at interface
 * level and are shared by every implementation.
 */
package octree;

import algo.primitives.RvFrustum;

import io.project.IRvProject;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import tuples.Matrices;

import util.RvMutable;
import util.gen.IntRange;

import view.gen.RvCanvas3D;

public interface IRvNodeScorer extends ToDoubleFunction<RvOctreeNode>, Predicate<RvOctreeNode> {

	public static enum ScoringMethod {
		
		
		
		INTERSECTS_FRUSTUM_ADAPTIVE,
		
		PROJECT_BB,
		PROJECT_BB_BERNARD,
		BOUNDING_SPHERE_CENTRIC, 
		EINSTEIN, 
		BOUNDING_SPHERE_INTERSECTS_FRUSTUM,
		BOUNDING_BOX_INTERSECTS_FRUSTUM,
		
		
		HYBRID,
		CLOSE_TO_PIXEL,
		LEGACY,

		
		
		
		
		
		
		EYE_BASED,
		DEFAULT
	}
	
	public static ScoringMethod getDefaultScoring() {
		return ScoringMethod.HYBRID;
	}
	
	ScoringMethod getScoringMethod();


	
	
	/**
	 * Interface fields are implicitly final, so the ratio sits in a mutable holder that
	 * setInflateRatio changes for all scorers at once.
	 */
	public static RvMutable.Double inflate_tangent_ratio = new RvMutable.Double(0d); 
	
	
	/** poids affecté au centrage
	 * TODO : Moins on est centré, moins on préfère
	 */
	public static double centeredness_weight_in_score = 0.1;
	
	/** TODO : supprimer ce poids. A la place, introduire le filtrage  
	 * TODO : formule à revoir.
	 */
	public static double distance_weight_in_score = 0.05d;

	
	
	
	
	
	public static double loaded_weight_in_score = 0.05;
	
	
	
	
	static double inflateRatio(
			
			) {
		return 
				inflate_tangent_ratio.get();
	}
	
	static void setInflateRatio(double v) {
		inflate_tangent_ratio.set(v);
	}
	
	
	

	/**
	 * Evaluated when the interface is initialised: 1 - 0.1 - 0.05 - 0.05 = 0.8.
	 */
	public static double actual_score_weight_in_score = 1.0
			- 
			
			centeredness_weight_in_score
			
			-
			distance_weight_in_score
			-
			loaded_weight_in_score
			;
			
			
			
	
	
	public static boolean SCORE_ACCORDINGTODEPTH = false;


	
	
	public static boolean SCORE_ACCORDINGTODIST = false;
	

	public static double ALREADY_LOADED_BONUS = 1.1;
	
	OctreeTask.ScoredNode score(RvOctreeNode node);
	
	@Override
	default boolean test(RvOctreeNode node) {
		if (score(node) != null) {
			return true;
		}
		return false;
	}
	static IRvNodeScorer fromCanvas(
			IRvProject project,
			RvCanvas3D canvas, 
			IntRange iDepthRange,
			double inflatePixelDimensionAt1m,
			
			ScoringMethod scoringMetthod

			) {
		RvCanvas3D.ProjectionMode projectionMode = canvas.projectionMode();
		// Orthographic canvases get a scorer built without the depth range, the inflation factor
		// or the display filter.
		if (projectionMode == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) {
			return new RvOrthographicNodeScorer(
					project, 
					
					canvas, 
					scoringMetthod);
		}
		RvFrustum frustum = canvas.createFrustum(project);
		if (frustum == null) {
			// No frustum means no scorer, so callers must handle null.
			return null;
		}
		double pixelDimensionAt1meterDistance = frustum.computePixelDimensionAt1meterDistance(
				canvas.getWidth()
				);
		return new RvFrustumBasedNodeScorer(
				frustum, project, 
				inflatePixelDimensionAt1m*pixelDimensionAt1meterDistance, 
				iDepthRange,
				scoringMetthod,
				node -> node.isDisplayed(canvas)
				);
	}

	void setDegraded(boolean degraded);

	boolean isDegraded();

	
	IRvNodeScorer relativeTo(
			IRvProject project, 
			Matrices.Mat4d matrix
			);


	IRvProject getProject();
	
	IRvNodeScorer withParams(
			IntRange iDepthRange,
			ScoringMethod scoringmethod
			);
}
