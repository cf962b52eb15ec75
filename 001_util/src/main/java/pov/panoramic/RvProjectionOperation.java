/*
 * Bundles one projection stack: a shared tan-based node scorer, the list of octree contexts it
 * scores, and a station identifier, all fixed at construction and exposed through plain getters.
 */
package pov.panoramic;

import java.util.List;

import octree.RvOctreeContext;
import octree.RvTanBasedNodeScorer;

/**
 * Represents a Projection Stack.
 * Contains an octree collection, and the scorer to draw.
 */
public class RvProjectionOperation {
	/**
	 * Named int constants; nothing in this class compares getStationID against them.
	 */
	public static final int UNKNOWN = 0; public static final int VIRTUAL = -1; public static final int CONSTRUCTION = -2;

	private RvTanBasedNodeScorer m_scorerCommon;
	private List<RvOctreeContext> m_vOctrees;
	private int m_iStationID;

	RvProjectionOperation(RvTanBasedNodeScorer scorerCommon, List<RvOctreeContext> vOctrees, int iStationID){
		m_scorerCommon = scorerCommon;
		m_vOctrees = vOctrees;
		m_iStationID = iStationID;
	}

	public RvTanBasedNodeScorer getScorer() {
		return m_scorerCommon;
	}

	public List<RvOctreeContext> getOctrees() {
		return m_vOctrees;
	}

	public int getStationID() {
		return m_iStationID;
	}
}
