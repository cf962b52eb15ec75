/*
 * Collects projected point records and their indices under a name and a cartesian system. Both
 * lists start empty so callers can append to them at once.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

public class RvCircleSearchManager {

	public String name;
	
	public RvCartesianSystem cartesian;
	public List<IRvSpatialIndexingRecord> ptsProj;
	public List<Integer> ptsIndices;

	
	public RvCircleSearchManager() {
		this.ptsProj = new ArrayList<IRvSpatialIndexingRecord>();
		this.ptsIndices = new ArrayList<Integer>();
	}
	
	public RvCircleSearchManager(String aName, RvCartesianSystem cart) {
		// Runs the no-argument constructor first so that both lists exist.
		this();
		this.name = aName;
		this.cartesian = cart;
	}


}
