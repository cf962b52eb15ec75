/*
 * Detects a repeating pattern in a selected region of a point cloud and measures it on two
 * parallel side planes. estimateBounds derives an oriented frame and local extents from the
 * selection. processSource buckets line segments by height into pointsByLevel and hands that map
 * to the U and V zone groups of both side layouts. computeAndApplyRange then finds the near and
 * far limits along the frame direction, builds both sides there and installs a point colorizer,
 * while detectSegment rasterizes one depth slab and clusters its points into circles. State
 * round-trips through keyed text lines in save and parseLine.
 */
package unnamed;

import tuples.Points.Point2i;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import rv3D.NotNull;

import app.filter.FilterRule;
import app.filter.SelectionFilter;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Analyze selected objects to find circles or rectangular spacing
 */
public class PatternDetector extends BaseCompliance {

	
	/**
	 * Because this is a final constant set to DETECT_CIRCLES, the switch in runAsync always
	 * creates the circles task.
	 */
	public final static DetectionMode mode = DetectionMode.DETECT_CIRCLES;
	
	/**
	 * Default offset of first pattern for barre
	 */
	public final static double DEFAULT_BARRE_OFFSET = 0.05;
	
	/**
	 * Default spacing between barres
	 */
	public final static double DEFAULT_BARRE_SPACING = 0.05;
	

	/**
	 * Accuracy in offset to accept the modeled barre pattern as correctly
	 * selected
	 */
	public final static double BARRE_OFFSET_TOLERANCE = 0.002;
	

	
	/**
	 * Accuracy in barre spacing measurement to accept a spacing as 
	 * correct signal
	 */
	public final static double BARRE_SPACING_TOLERANCE = 0.002;
	
	
	public final static double MAX_SPACING_RATIO = 0.15;
	public final static double MIN_SPACING_RATIO = 0.04;
	
	

	
	/**
	 * Filled once in the static block with a single point (GRID_STEP, 0.04) and never changed
	 * afterwards.
	 */
	public final static List<Point2d> presetPoints;	
	
	
	
	
	
	
	
	/**
	 * The largest y among presetPoints, which is 0.04 with the single preset; detectSegment
	 * multiplies it by 1.5, giving a 0.06 limit for circle radii and clustering.
	 */
	public final static double maxPointY;
	public final static int MAX_ITERATIONS = 20;
	/**
	 * GRID_STEP, MIN_STEP and MIN_GROUP_SIZE are passed to PointCluster.selectBestPoint; MIN_STEP
	 * is also passed when saving overlay images.
	 */
	public final static double GRID_STEP = 0.01;
	public final static double MIN_STEP = 0.0001;
	public final static int MIN_GROUP_SIZE = 10;
	
	
	
	
	/**
	 * DEFAULT_LEVEL, EPSILON and thresholdMode are the fixed arguments of the histogram scan in
	 * computeAndApplyRange.
	 */
	private static final int DEFAULT_LEVEL = 5;
	private static final double EPSILON = 0.1;
	private static final Settings2 thresholdMode;
	
	/**
	 * Filled by the static block; entries are used by index as side labels, log texts, file names
	 * and the keys of the text format in save and parseLine.
	 */
	private static final String[] STRINGS;
	
	
	
	static {
		
		/*
		 * Decode the string table; each part is preceded by its length
		 */
		String[] decoded = new String[46];
		// Next free slot in decoded; it is not reset between blobs, so the second blob's parts
		// follow the first blob's parts.
		int count = 0;
		String[] blobs = { "", "" };
		int[] keys = { 31, 54 };
		int[] firstLengths = { 23, 20 };
		// The mask is cycled every seven characters, so each character is XORed with the blob key
		// combined with the mask entry at its position modulo 7.
		int[] mask = { 90, 92, 55, 78, 10, 89, 64 };
		
		for (int blob = 0; blob < blobs.length; blob++) {
			
			String data = blobs[blob];
			int key = keys[blob];
			int partLength = firstLengths[blob];
			// Starts at -1 because the loop increments before reading. After a part ends, pos
			// points at the single length character of the next part, and the next increment steps
			// past it.
			int pos = -1;
			
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + partLength).toCharArray();
				
				for (int c = 0; c < chars.length; c++) {
					chars[c] = (char)(chars[c] ^ (key ^ mask[c % 7]));
				}
				
				decoded[count++] = new String(chars).intern();
				pos += partLength;
				
				if (pos >= data.length()) {
					break;
				}
				
				// Every part after the first carries its length as one character placed just
				// before it; only the first length comes from firstLengths.
				partLength = data.charAt(pos);
			}
		}
		
		STRINGS = decoded;
		
	
		
		presetPoints = new ArrayList<Point2d>();
		
		
		

		presetPoints.add(new Point2d(GRID_STEP, 0.04));
	
		
		
		
		
		// Starting at -1 lets any real y value win the comparison; the later check falls back to
		// 0.04 when there are no presets.
		double topY = -1;
		
		if (!CollectionUtil.isEmpty(presetPoints)) {
			for (Point2d pnt : presetPoints) {
				if (pnt.y > topY) {
					topY = pnt.y;
				}
			}
		}
		
		// With the single preset (0.01, 0.04), topY is already 0.04, so this fallback gives the
		// same value.
		if (topY == -1) {
			topY = 0.04;
		}
		
		maxPointY = topY;
		
		
		thresholdMode = Settings2.PERCENT_THRESHOLD;
	}
	
	/**
	 * Indexes into sides. getSide maps every value other than SIDE_FIRST to the second side.
	 */
	public static final int SIDE_FIRST = 0;
	public static final int SIDE_SECOND = 1;
	
	

	
	
	/**
	 * Reference to data model
	 */
	final PointCache project;
	
	
	/**
	 * Orientation frame of the selection
	 */
	private AxisFrame startPose;
	

	/**
	 * Frame centered on the selection; it defines the local origin and the rotation
	 */
	AxisFrame centerPose;
	

	
	/**
	 * Tree of the detected data
	 */
	private final TrackManager graph;
	

	
	/**
	 * Surfaces on the first and the second side
	 */
	final PageLayout2[] sides;
	
	
	
	
	
	/**
	 * Indicates that the detector is performing work
	 */
	private boolean busy;
	
	
	
	/**
	 * Extents of the selection along the X and Y axes of startPose's local frame, set by
	 * estimateBounds or parseLine and passed to both side builds.
	 */
	double sizeX;
	double sizeY;
	
	
	
	/**
	 * Size of the selection along the normal; it defines maximum search range
	 */
	private double sizeZ;

	
	/**
	 * Optional start point; when both end points are given they define 
	 * the search range
	 */
	private tuples.Point3 startPoint;
	
	
	/**
	 * Optional end point; when both end points are given they define 
	 * the search range
	 */
	private tuples.Point3 endPoint;
	
	
	
	/**
	 * Signed distances along centerPose's direction from its origin to the first and second side
	 * planes.
	 */
	double minDistance;
	double maxDistance;




	/**
	 * Segments grouped by height level (height * 1000)
	 */
	private final Map<Integer, List<LineSegment>> pointsByLevel;



	
	/**
	 * Directory to store work data
	 */
	Path workDir;

	
	
	
	
	
	
	
	/**
	 * Get reference to project
	 * 
	 * @return
	 */
	public PointCache getProject() {
		return project;
	}
	
	
	
	
	/**
	 *  Reference to data model
	 *  
	 * @return
	 */
	public ProjectInfo2 getModel() {
		return (project != null ? project.getInfo() : null);
	}

	
	
	
	/**
	 * Determine parent manager of data structure
	 * 
	 * @return
	 */
	public TrackManager getGraph() {
		return graph;
	}

	
	
	
	
	/**
	 * Surface on FIRST or SECOND side
	 * 
	 * @param index
	 * @return
	 */
	public PageLayout2 getSide(int index) {
		// Any index other than SIDE_FIRST, including out-of-range values, returns the second side
		// instead of throwing.
		return (index == PatternDetector.SIDE_FIRST ? sides[0] : sides[1]);		
	}
	
	
	
	
	
	
	
	/**
	 * Determine session is performing work
	 * @return
	 */
	public boolean isBusy() {
		return busy;
	}
	
	
	/**
	 * Replaces both frames with empty ones and zeroes all sizes, so isComplete is false
	 * afterwards. Because startPose is no longer null, a later estimateBounds keeps this empty
	 * orientation instead of deriving one from the data. Side layouts and the graph are left
	 * unchanged.
	 */
	public void reset() {


		
		centerPose = new AxisFrame();
		startPose = new AxisFrame();
		
		
		
		sizeX = 0;
		sizeY = 0;
		sizeZ = 0;
		maxDistance = 0;
		minDistance = 0;

		
		startPoint = null;
		endPoint = null;
		
		
		pointsByLevel.clear();
	}
	
	
	
	
	
	/**
	 * True only when a project exists, its root node is a TileNode, both frames are set and all
	 * three extents are nonzero; a perfectly flat selection with sizeZ 0 counts as incomplete.
	 */
	public boolean isComplete() {
		
		if (project == null) {
			return false;
		}
		
		if (!(project.getRootNode() instanceof TileNode)) {
			return false;
		}
		
		if (startPose == null || centerPose == null) {
			return false;
		}
		
		if (sizeX == 0 || sizeY == 0 || sizeZ == 0) {
			return false;
		}
		
		return true;		
	}
	
	
	
	
	
	/**
	 * Initialize procedural data instance
	 * @param project = reference to data model
	 */
	public PatternDetector(@NotNull PointCache project, AxisFrame startFrame) {
		
		// The two layouts are created at indexes 0 and 1, matching SIDE_FIRST and SIDE_SECOND, and
		// each gets its own label from the table.
		sides = new PageLayout2[2];
		
		sides[0] = new PageLayout2(project, 0, STRINGS[26]);
		sides[1] = new PageLayout2(project, 1, STRINGS[5]);
		
		this.project = project;
		// startFrame may be null; estimateBounds then derives the orientation from the selected
		// items.
		this.startPose = startFrame;
		this.graph = new TrackManager();
		
		pointsByLevel = new HashMap<Integer, List<LineSegment>>();
	}
	
	
	
	
	
	
	/**
	 * When both points are non-null, computeAndApplyRange derives the range from them instead of
	 * scanning a histogram, and save writes them out.
	 */
	public void setEndpoints(tuples.Point3 startPnt, tuples.Point3 endPnt) {
		this.startPoint = startPnt;
		this.endPoint = endPnt;
	}
	
	
	
	
	/**
	 * Determine a bounding box of the selection
	 * @return
	 */
	public boolean estimateBounds() {
		
		// Returns false and leaves the previous state unchanged when there is no TileNode root or
		// the selection gives an invalid box, for example when it is empty.
		if (!(project.getRootNode() instanceof TileNode)) {
			return false;
		}
		
		TileNode root = project.getRootNode();
		
		
		
		/*
		 * Compute orientation if external information is not provided
		 */
		if (startPose == null) {
			
			SceneBox box2 = new SceneBox();
    		
    		
    		root.forEachItem(x -> {
    			box2.include(x.getPosition());		
			}, 1, false);
    		
    		
			
			if (!SceneBox.isValid(box2)) {
				return false;
			}
			
			
			/*
			 * Use the dimension with the smallest size as the initial
			 * plane direction
			 */
			double sizeMin = box2.getSizeX();
			// The world axis with the smallest extent becomes the vertical axis. Because the
			// comparisons are strict, ties keep the earlier axis in X, Y, Z order; sizes 2, 3 and
			// 0.1 select Z.
			Vector3d tanU = GeometryUtil.axisX();
			
			
			if (box2.getSizeY() < sizeMin) {
				sizeMin = box2.getSizeY();
				tanU = GeometryUtil.axisY();
			}
			
			
			if (box2.getSizeZ() < sizeMin) {
				sizeMin = box2.getSizeZ();
				
				tanU = GeometryUtil.axisZ();
			}
			
			
			Point3d ctr = box2.getCenter().toPoint3d();
			

			/*
			 * Store the local coordinate system
			 */
			startPose = new AxisFrame();
			startPose.setVerticalAxis(tanU, true);
			startPose.setOrigin(ctr);
		}
		
		
		
		
		
		
		/*
		 * Retrieve bounding box of the selection in local coordinates
		 */
		SceneBox box1 = new SceneBox();
		
		
		// The second pass measures positions in startPose's local coordinates, so the resulting
		// sizes lie along the frame's axes, not the world axes.
		root.forEachItem(x -> {
			
			/*
			 * Store only the local coordinates around the local reset point
			 */
			box1.include(startPose.toLocal(x.getPosition()));			
		}, 1, false);
		
		
		
		
		if (!SceneBox.isValid(box1)) {
			return false;
		}
		
		
		
		Point3d center2 = box1.getCenter().toPoint3d();
		
		
		// centerPose copies startPose's rotation but moves its origin to the center of the local
		// box, mapped back into world coordinates.
		centerPose = new AxisFrame(startPose);
		centerPose.setOrigin(startPose.unproject(center2));

		
		
		
		
		/*
		 * Set bounds in the oriented local system
		 */
		sizeX = box1.getSizeX();
		sizeY = box1.getSizeY();
		sizeZ = box1.getSizeZ();
		
		return true;
	}
	
	
	
	
	/**
	 * Set directory for storing work data
	 * 
	 * @param workDir
	 */
	public void setWorkDir(Path workDir) {
		
		// Every call with a non-null path creates the directory if needed and clears its contents.
		// processSource calls this after collectOverlays, so overlay export uses the directory set
		// by an earlier call.
		this.workDir = workDir;
		
		if (this.workDir != null) {
			FileUtil.ensureExists(this.workDir);
			FileUtil.clear(this.workDir, false);
		}
	}
	
	
	
	
	
	
	/**
	 * Generate copies of the segments of the given object
	 * 
	 * @param root
	 * @param filter
	 * @param workDir
	 * @return
	 */
	private static List<LineSegment> collectPoints(
		@NotNull ProjectItem root, Predicate<LineSegment> filter, Path workDir) {

		
		// Returns new segment copies, not the originals. A null filter accepts every segment.
		List<LineSegment> segs = new ArrayList<LineSegment>();
		Consumer<LineSegment> store = t -> {
			
			if (filter != null && !filter.test(t)) {
				return;
			}
			
			
			// The copy keeps the owner root, layer name, both end coordinates and length;
			// updateGeometry is called only after the coordinates are set.
			LineSegment seg2 = new LineSegment(null, t.getOwnerRoot());
			seg2.setLayerName(t.getLayerName(), false);			
			seg2.setFromCoords(t.getCoord(0, false), t.getCoord(1, false), t.getLength(false));
			seg2.updateGeometry();
			
			segs.add(seg2);
			
		};

		/*
		 * Check the object itself
		 */
		if (root instanceof LineSegment) {
			store.accept((LineSegment)root);
		}
		
		
		/*
		 * Segment can also exist inside the tick sub-model
		 */
		else if (root instanceof TickConfig) {
			
			// For a tick config, the mesh groups are exported to workDir and the list stored under
			// one table key is turned into items. Only children that are LineSegments and pass the
			// filter are kept, and each child is renamed after the root.
			TickConfig yline = (TickConfig)root;
			
			Map<?, ?> map = yline.getMesh().exportGroups(workDir);
			
			if (map != null) {
				
				@SuppressWarnings("unchecked")
				List<Effect> effects = (List<Effect>) map.get(STRINGS[6]);
				
				if (!CollectionUtil.isEmpty(effects)) {
					
					for (Effect fx : effects) {
						
						ProjectItem child = fx.createItem(true, ApplicationState.getCurrent(), root.getProject(), true, false);

						child.setName(root.getName(), false);
						
						if (child instanceof LineSegment) {
							store.accept((LineSegment)child);
						}
					}
				}
			}
		}

		
		// Every copy is tagged with the root's id, so segments extracted from a tick config carry
		// the config's id rather than the child's.
		segs.forEach(s -> {
			s.setAttribute(STRINGS[12], Long.valueOf(root.getId()), false);
		});
		
		return segs;
	}
	
	
	
	
	
	
	/**
	 * Requires centerPose to be set, by estimateBounds or parseLine, because the selector reads
	 * its direction.
	 */
	public void collectOverlays(@NotNull Cache cache) {
		
		Log.info(STRINGS[28]);
		
		Path overlayPath = (workDir != null ? workDir.resolve(STRINGS[0]) : null);
		
		/*
		 * Get segments which belong to the current point as a candidate for selection
		 */
		List<LineSegment> segs = new ArrayList<LineSegment>();
		double maxAngle = 0.09999999999999998;
		
		
		// Keeps a segment when the dot product of its local offset with the frame direction has
		// magnitude below maxAngle; for example, 0.05 is kept and -0.2 is dropped.
		Predicate<LineSegment> selector = s -> {
			
			if (Math.abs(GeometryUtil.dot(s.getLocalOffset(false), centerPose.getDirection())) < maxAngle) {
				return true;
			} else {
				return false;
			}
			
		};
		
		
		cache.forEachRoot(c -> {			
			List<LineSegment> newSegs = collectPoints(c, selector, overlayPath);
			
			if (!CollectionUtil.isEmpty(newSegs)) {
				segs.addAll(newSegs);
			}
		});


		Log.info(STRINGS[23]);
		
		// Cleared before rebucketing, so segments loaded by parseLine are replaced by the newly
		// collected ones.
		pointsByLevel.clear();
		
		segs.forEach(
			g -> {
			
			// The key is height times 1000, truncated toward zero; 1.2345 gives 1234, and both
			// -0.0009 and 0.0009 give 0, so the zero bucket spans about two millimetres.
			int level = (int)(g.getHeight(false) * 1000.0f);
			
			/*
			 * Place overlay into the sliced height plane
			 */
			List<LineSegment> levelSegs = pointsByLevel.get(level);
			
			if (levelSegs == null) {
				levelSegs = new ArrayList<LineSegment>();
				pointsByLevel.put(level, levelSegs);
			}
			
			levelSegs.add(g);
		});
		

		int count = pointsByLevel.size();
		
		Log.info(STRINGS[30] + count + STRINGS[40]);
		
		
		
		for (Map.Entry<Integer, List<LineSegment>> ent : pointsByLevel.entrySet()) {
			
			int level = ent.getKey();
			
			List<LineSegment> levelSegs = ent.getValue();
			
			int overlaySize = levelSegs.size();
			
			Log.info(STRINGS[36] + level + STRINGS[11] + overlaySize + STRINGS[20]);
		}
	}
	

	
	
	
	
	
	/**
	 * Construct representation tree of data segments
	 * 
	 * @param config
	 */
	public void buildGraph(ProjectInfo2 config) {
		
		// Rebuilds the whole tree as root, then the two side nodes, then their U and V zone group
		// nodes, then one node per zone item. The tree is cleared first so repeated calls do not
		// duplicate nodes.
		PageLayout2 side1 = sides[0];
		PageLayout2 side2 = sides[1];
		
		
		graph.setSession(config);
		TrackNode rootNode = graph.getRootTrack();
		rootNode.clearChildrenRecursively();
		
		TrackNode sidenode1 = new TrackNode(graph, side1);
		rootNode.addChild(sidenode1);

		TrackNode sidenode2 = new TrackNode(graph, side2);
		rootNode.addChild(sidenode2);
		
		TrackNode node1 = new TrackNode(graph, side1.getZoneGroup(Slot.U));
		sidenode1.addChild(node1);

		TrackNode node2 = new TrackNode(graph, side1.getZoneGroup(Slot.V));
		sidenode1.addChild(node2);

		TrackNode node3 = new TrackNode(graph, side2.getZoneGroup(Slot.U));
		sidenode2.addChild(node3);

		TrackNode node4 = new TrackNode(graph, side2.getZoneGroup(Slot.V));
		sidenode2.addChild(node4);
		
		
		
		
		side1.getZoneGroup(Slot.U).forEachItem(seg -> {
			node1.addChild(new TrackNode(graph, seg));
		});
		
		side1.getZoneGroup(Slot.V).forEachItem(seg -> {
			node2.addChild(new TrackNode(graph, seg));
		});

		side2.getZoneGroup(Slot.U).forEachItem(seg -> {
			node3.addChild(new TrackNode(graph, seg));
		});
		
		side2.getZoneGroup(Slot.V).forEachItem(seg -> {
			node4.addChild(new TrackNode(graph, seg));
		});
	}
	

	
	
	

	
	
	
	
	
	/**
	 * Analyze source data
	 * @param cache
	 */
	public void processSource(@NotNull Cache cache) {
		
		// Order matters: segments must be bucketed before applyLimits distributes them, and the
		// work directory is cleared only after collection.
		collectOverlays(cache);
		
		applyLimits();
		
		setWorkDir(cache.getPath());
	}
	
	
	
	
	
	
	/**
	 * Apply the collected overlays to each slot
	 */
	public void applyLimits() {
		

		// All four zone groups receive the same level map, so each group does its own selection
		// from every bucket.
		final PageLayout2 frame1 = sides[0];
		final PageLayout2 frame2 = sides[1];


		
		frame1.getZoneGroup(Slot.U).placeItemsByRow(pointsByLevel, true, true);
		frame1.getZoneGroup(Slot.V).placeItemsByRow(pointsByLevel, true, true);;
		frame2.getZoneGroup(Slot.U).placeItemsByRow(pointsByLevel, true, true);		
		frame2.getZoneGroup(Slot.V).placeItemsByRow(pointsByLevel, true, true);
	}

	
	
	
	
	
	
	/**
	 * Find start and end points for layers by applying spacing pattern
	 * 
	 * @param updateFrames = whether to update frames
	 * @param paintTypes = whether to paint vertical lines
	 * @param paintGlyphs = whether to paint horizontal lines
	 * @return True on success, false on failure
	 */
	public boolean computeAndApplyRange(boolean updateFrames, boolean paintTypes, boolean paintGlyphs) {
		
		
	    // Because this is always true, outlines are always added at the end and only updateFrames
	    // decides the build flag.
	    final boolean autopick = true;
	    
		 MapFile theNode = project.getMapFile();
		
		TileNode root = theNode.getRoot();
		
		if (root == null) {
			return false;
		}
		

		/*
		 * Use the given end points when both are available
		 */
		if (startPoint != null && endPoint != null) {
			
			
			double dist1 = centerPose.normalDistance(startPoint);
			double dist2 = centerPose.normalDistance(endPoint);
			double margin = 0.2;
			
			// Each end is pulled inward by (0.5 - 0.2) * 0.15 = 0.045. Distances 0.2 and 1.0 give
			// 0.245 and 0.955; points closer than 0.09 along the normal make minDistance exceed
			// maxDistance.
			minDistance = Math.min(dist1, dist2) + (0.5 - margin) * 0.15;
			maxDistance = Math.max(dist1, dist2) - (0.5 - margin) * 0.15;
			
		} else {
			
			
			
			// Without end points the scan needs a finite depth, because the step is derived from
			// sizeZ.
			if (sizeZ == Double.POSITIVE_INFINITY) {
				return false;
			}
			
			// The scan is limited to a box item built from centerPose with half extents.
			ProjectItem rect = getOwner();
			
			
			
			
			FilterRule vol = new FilterRule(rect);
			List<Constraint> vols = new ArrayList<Constraint>();
	    	vols.add(vol);
				
			SurfaceSampler fastScan = new SurfaceSampler(theNode.getStore(), vols, PointItem::new);
			
			
			
			


			int range = 500;
			// The scan covers 2 * 500 + 1 = 1001 bins across sizeZ, with bin 500 at the frame
			// origin; sizeZ 1.001 gives a step of 0.001.
			double step = sizeZ / (2 * range + 1);
	
			
			
			fastScan.searchWithFilter(
				centerPose,
				step, 
				range, 
				DEFAULT_LEVEL, 
				0.0,
				0.0,
				true, thresholdMode, 
				EPSILON);
			

			
			// Charts of both histograms are written only when a work directory is set.
			if (workDir != null) {
				
				Histogram histPrim = fastScan.getPrimaryGrid();
				histPrim.saveChart(workDir.resolve(STRINGS[3]).toString());
				
				Histogram histSec = fastScan.getSecondaryGrid();
				histSec.saveChart(workDir.resolve(STRINGS[18]).toString());
			}
			
	
	
			Histogram hist = fastScan.getSecondaryGrid();
			
			// The first and last nonzero bins of the secondary histogram mark the occupied depth
			// range.
			int pos1 = Integer.MAX_VALUE;
			
			int[] counts = hist.getCounts();
			
			for (int k1 = 0; k1 < counts.length; k1++) {
				if (counts[k1] > 0) {
					pos1 = k1;
					break;
				}
			}
			


			int pos2 = Integer.MIN_VALUE;
			
			for (int k1 = counts.length - 1; k1 >= 0; k1--) {
				if (counts[k1] > 0) {
					pos2 = k1;
					break;
				}
			}		
			

			
			// Bin indices are converted back to signed distances around the center bin; bin 480
			// with step 0.001 gives -0.02.
			minDistance = (pos1 - range) * step;
			maxDistance = (pos2 - range) * step;
		}
	

		
		
		/*
		 * Shift the frames to the found range limits
		 */
		AxisFrame localOrigin1 = new AxisFrame(centerPose);
		// Both side frames keep centerPose's rotation and move along its direction to the near and
		// far limits.
		localOrigin1.setOrigin(GeometryUtil.pointAlong(centerPose.getOriginPoint(), centerPose.getDirection(), minDistance));
		
		AxisFrame localOrigin2 = new AxisFrame(centerPose);
		localOrigin2.setOrigin(GeometryUtil.pointAlong(centerPose.getOriginPoint(), centerPose.getDirection(), maxDistance));

		
		PageLayout2 g1 = sides[0];
		PageLayout2 g2 = sides[1];
		

		

		
		g1.build(localOrigin1, sizeX, sizeY, 
				(updateFrames && autopick), paintTypes, paintGlyphs);
		
		
		g2.build(localOrigin2, sizeX, sizeY,
				(updateFrames && autopick), paintTypes, paintGlyphs);
			


		// The vertical and horizontal line flags come from Context lookups of the U and V slots.
		Function<CloudPoint, Integer> colorizer = createColorizer(true, 
				Context.lookup(Slot.U), Context.lookup(Slot.V));
			
		/*
		 * Paint from colorizer to see individual spacing
		 */
		(theNode).setColorizer(colorizer);
		
		
		// Each side's outline is added to the project's active group.
		if (autopick) {
			g1.createOutline().introduceToDE(theNode.getProject().getDE().getActiveGroup(true), (String) null);
			g2.createOutline().introduceToDE(theNode.getProject().getDE().getActiveGroup(true), (String) null);
		}
		
		
		return true;
	}
	


	
	
	
	
	
	
	
	/**
	 * Create true color colorizer for MapFile points
	 */
	public Function<CloudPoint, Integer> createColorizer(boolean rangeNorm, 
		boolean drawVerticalLines, boolean drawHorizontalLines) {
		
	    
	    
		// The two side frames are read once, when the colorizer is created, and every later point
		// is measured against them.
		final AxisFrame localFrame1 = sides[0].getSettings();
		final AxisFrame localFrame2 = sides[1].getSettings();
		
		
	    Function<CloudPoint, Integer> colorizer = face2 -> {
			
			
			// The base color is a gray whose level comes from the point's color index.
			int index = ImageBytesReader.toIndex(face2.getColor());
			
			int color1 = ColorUtil.rgb(index, index, index);
			
			Point3d p = face2.getPosition();
			
			/*
			 * Determine by which marking line the point is closer
			 */
			double dist1 = localFrame1.normalDistance(p);
			double dist2 = localFrame2.normalDistance(p);
			
			
			final double eps = 0.075;

			
			// val1 maps dist1 from -eps..eps to 1..0, so -0.075 gives 1 and 0 gives 0.5. val2 uses
			// -dist2, so it is mirrored: 0.075 gives 1 and 0 gives 0.5.
			double dist1a = eps + dist1;
			double dist2a = eps + (-dist2);
			
			double val1 = 1.0 - dist1a / (2 * eps);
			double val2 = 1.0 - dist2a / (2 * eps);

			// Points at least 0.075 from both side planes keep their gray color.
			if (Math.abs(dist1) >= eps && Math.abs(dist2) >= eps) {
				return color1;
			}
			
			
			/*
			 * Choose the side whose plane is close to the point
			 */
			PageLayout2 sideLayer;
			int vari1;
			AxisFrame frame3;
			
			
			
			// When a point lies within eps of both planes, the first side wins.
			if (Math.abs(dist1) < eps) {
				
				sideLayer = sides[0];
				// Brightness is 250 times the ramp value, clamped to 0..255, so it never exceeds
				// 250.
				vari1 = Math.max(0, Math.min((int)(250 * val1), 255));
				frame3 = localFrame1;
			} else {
				
				sideLayer = sides[1];
				vari1 = Math.max(0, Math.min((int)(250 * val2), 255));
				frame3 = localFrame2;
			}
			

			boolean hitPattern = false;
			
			
			if (rangeNorm) {
				
				double u1 = frame3.projectX(p);
				double v1 = frame3.projectY(p);
				
				// The point is projected onto the chosen side's UV plane and converted to a grid
				// cell, which is then compared with the pattern line indexes.
				Point2i origin = sideLayer.getGrid().toCell(u1, v1);
				final int gap1 = 4;
				
				BooleanValue hit = new BooleanValue(false);
				
				if (drawVerticalLines) {
					
				sideLayer.forEachAxisIndex(Slot.U, x -> {
					// A point counts as a hit when its cell lies within 4 cells of any U line
					// index; the V check runs only if there is no hit yet.
					if (!hit.getValue() && Math.abs(origin.x - x.intValue()) <= gap1) {
						hit.setValue(true);
					}
				});
				}
				
				
				
				if (drawHorizontalLines && !hit.getValue()) {
					
					sideLayer.forEachAxisIndex(Slot.V, y -> {
						if (!hit.getValue() && Math.abs(origin.y - y.intValue()) <= gap1) {
							hit.setValue(true);
						}
					});				
				}
				
				hitPattern = hit.getValue();
			}
			

			// A hit keeps only the middle channel at the ramp brightness; any other point near a
			// plane becomes a gray of that brightness.
			int color2 = ColorUtil.rgb(hitPattern ? 0 : vari1, vari1, hitPattern ? 0 : vari1);
			return color2;
		};
	    
		return colorizer;
	}
	
	
	
	
	@Override
	public AxisFrame getSettings() {
		return centerPose;
	}

	
	
	

	
	
	

	
	/**
	 * Schedule task for processing
	 * 
	 * @param listener
	 */
	public void runAsync(Runnable listener) {
		
		// If no task is created, busy stays unchanged and the listener is never called.
		Task scanTask = null;
		
		
		switch (mode) {
		
			case DETECT_CIRCLES:
				scanTask = createCirclesTask();
				break;
				
			case DETECT_SEGMENTS:
				scanTask = createSegmentsTask();
				break;
		}
		
		
		
		if (scanTask != null) {
			
			Runnable cleaner = () -> {
				
				busy = false;
				
				if (listener != null) {
					listener.run();
				}				
			};
			
			
			// busy is set before execution and is cleared by the callback just before the listener
			// runs, so isBusy covers the whole task.
			busy = true;
			scanTask.setCallback(cleaner);			
			scanTask.execute();
		}
	}
	

	
	
	
	
	
	/**
	 * Iterate over surfaces on both sides
	 * 
	 * @param action
	 */
	public void forEachSide(Consumer<ContourSurface> action) {
		
		// A null action is ignored. Otherwise each side passes its surfaces to the action in side
		// order.
		if (action == null) {
			return;
		}
		
		for (PageLayout2 surf : sides) {
			surf.forEachSurface(action);
		}
	}	
	


	
	
	
	
	/**
	 * Create task detecting segments
	 * 
	 * @return
	 */
	private Task createSegmentsTask() {
		
		// The task gets the progress panel only when an application state exists; otherwise it
		// gets null.
		Task task = new ToolbarHost(this, ApplicationState.getCurrent() != null ? 
				ApplicationState.getCurrent().getProgressPanel() : null);
		
		return task;
		
	}
	

	
	
	
	/**
	 * Create task detecting circles
	 * 
	 * @return
	 */
	private Task createCirclesTask() {
		
		Task task = new StatusHost(this, ApplicationState.getCurrent() != null ? 
				ApplicationState.getCurrent().getProgressPanel() : null);
		
		return task;
	}
	
	




	/**
	 * Find barre segments for the specific Z offset plane
	 * 
	 * @param originFrame = orientation frame
	 * @param zDepth = depth from the orientation plane
	 * @param uDir = direction label
	 * @param bounds = bounds of the search area
	 * @param prevGlyphs = previously detected groups
	 * @param overlayPath = directory for overlay images
	 * @param remap = item mapping for the query
	 * @return
	 */
	ItemTable[] detectSegment(
		@NotNull AxisFrame originFrame, 
		double zDepth, String uDir,
		SceneBox bounds, List<Point2d> presets, 
		ItemTable[] prevGlyphs, Path overlayPath, Cache cache,
		Map<TileNode, TileNode> remap) {

		
		if ("".equals(uDir)) {
			if (Math.abs(zDepth + 1.877148) < 0.001) {
				PlatformInfo.debugTrace();
			}
		}
		
		

		
		
		MapFile mapFile = project.getMapFile();
		
		
		TileNode root = mapFile.getRoot();
		
		
		
		// The frame normal is the direction along which the origin is moved by zDepth to reach the
		// slab being searched.
		Vector3d centroid = originFrame.getNormal().toVector3d();
		
		
		/*
		 * Step to deeper Z depth
		 */
		AxisFrame localRoot2 = new AxisFrame(originFrame);
		localRoot2.setOrigin(GeometryUtil.axisAt(
				originFrame.getAxisU(), centroid, zDepth));
	
		
		
		
		
		/*
		 * Estimate the search range
		 * 
		 * Add wide tolerance range to see barres outside of boundary
		 */
		List<Constraint> vols = new ArrayList<Constraint>();
		
		
		// The search box is widened by 0.075 on both x ends so circles just outside the bounds are
		// still found; in depth it spans zDepth to zDepth + 0.05 in originFrame coordinates.
		final double eps = 0.075;
		
		
		
		double x1 = bounds.getMin().x;
		double y1 = bounds.getMin().y;
		double x2 = bounds.getMax().x;
		double y2 = bounds.getMax().y;
		
		
		
		double zLayer1 = zDepth;
		
		
		

		final double dz = 0.05;
		
		// The box is built in originFrame from the widened x range, the unchanged y range and the
		// depth slab.
		BoxShape rect1 = BoxShape.createFromExtents(
				originFrame, 
				mapFile.getProject(), 
				x1 - eps, y1, zLayer1, 
				x2 + eps, y2, zLayer1 + dz);
		
		

		FilterRule vol = new FilterRule(new ShapeRegion(rect1.asShape()), mapFile.getProject());
		vols.add(vol);
		
		

		AbstractStore store = mapFile.getStore();
		
		QueryBuilder query = new QueryBuilder()
		.setSource(mapFile.getProject())
		.setItems(vols)
		.setExtraItems(null)
		.setFilter(SelectionFilter.conditionalPredicate(false, 0))
		.setDepth(1)
		.setTarget(null, 0)
		.setMapper(PointItem::new)
		.setMapping(remap);
		
		// Returns null when the query finds no points, so callers must handle a missing result for
		// that depth.
		List<CloudPoint> bafList = store.queryByRadius(query, BARRE_OFFSET_TOLERANCE, 1);
		
		
		
		if (CollectionUtil.isEmpty(bafList)) {
			return null;
		}
		
		
		
		/*
		 * Prepare maps of glyphs for raster
		 */
		List<Offset2> coords = new ArrayList<Offset2>();
		List<Integer> indexes = new ArrayList<Integer>();
		
		// Each point is projected onto the moved frame's UV plane; indexes keeps its list position
		// so clusters can refer back to coords.
		for (int j = 0; j < bafList.size(); j++) {
			
			CloudPoint c2 = bafList.get(j);
			
			double posX = c2.getX();
			double posY = c2.getY();
			double posZ = c2.getZ();
			
			/*
			 * Back project item to localFrame UV plane
			 */
			Offset2 c3 = new Offset2(
					localRoot2.localX(posX, posY, posZ),
					localRoot2.localY(posX, posY, posZ));
			
			
			coords.add(c3);
			indexes.add(j);
		}
		
		
		// Label used to name this depth's overlay image; it includes the direction label and the
		// depth in thousandths, truncated.
		String iterIndex = STRINGS[43] + uDir + STRINGS[19] + 
				(int)(zDepth * 1000) + STRINGS[45];
		
		double sizeX = x2 - x1 + 2 * eps;
		double sizeY = y2 - y1;				
			
		Point2d baseRaster = new Point2d(x1 - eps, y1);
			
		/*
		 * Add cells to avoid scanner to be off the rim
		 */
		int yCount = ((int)Math.ceil(sizeX / 0.002)) + 3;
		// Each raster dimension is about the extent divided by the 0.002 cell size, plus 3 margin
		// cells; an extent of 0.5 gives roughly 253 cells.
		int xCount = ((int)Math.ceil(sizeY / 0.002)) + 3;
			
			
		Raster glyphTable2 = new Raster(baseRaster, yCount, xCount, 0.002, false);
		glyphTable2.addPoints(coords, 1, null, false, true);
		glyphTable2.finish();
		
			
		
		
		final boolean groupByDiameter = false;
		final double spacing = maxPointY * 1.5;
			
		if (groupByDiameter) {
			
			
			/*
			 * Group cells by diameter
			 */
			List<Integer> cellsDel = new ArrayList<Integer>();
				
			
			Consumer<List<RasterCell>> cellDelEach = t -> {
					
				BoundingCircle circle1 = new BoundingCircle();
					
				
				/*
				 * Mark all cells of this group for deletion
				 */
				int cellIndex3 = -1;
					
				for (RasterCell cellSel : t) {
					
						
					cellIndex3 = cellSel.getIndex();
					Point2d center = glyphTable2.cellCenter(cellSel);
						
					circle1.include(center.x - 0.001, center.y - 0.001);
					circle1.include(center.x + 0.001, center.y + 0.001);	
				}
					
					
				if (!BoundingCircle.isValid(circle1)) {
					cellsDel.add(cellIndex3);
					return;
				}
					
				if (circle1.getRadius() > 2.0 * spacing) {
					cellsDel.add(cellIndex3);
				}
					
			};
			
			glyphTable2.eachGroup(cellDelEach);		
			glyphTable2.markAll(cellsDel);
			
		}
			

			
		// Returns null when rasterizing produced no cell groups.
		if (CollectionUtil.isEmptyMap(glyphTable2.getGroups())) {
			return null;
		}
			
			
			
			
			
		/*
		 * Group adjacent cells
		 */
		Map<ScanPoint, List<ScanPoint>> frags2 = new HashMap<ScanPoint, List<ScanPoint>>();
			
		// Distance passed to attachToGroup when merging detected circles into clusters.
		final double gap = 0.1;
			
			
		for (Map.Entry<Integer, List<RasterCell>> group1 : glyphTable2.getGroups().entrySet()) {

				
			List<RasterCell> indexes1 = group1.getValue();
			List<Integer> cells = glyphTable2.mapCells(indexes1);
				
				
			if (CollectionUtil.isEmpty(cells)) {
				continue;
			}
				
				
			
			/*
			 * Search for the best circle in the group
			 */
			ScanPoint circ1 = PointCluster.selectBestPoint(
					indexes1, localRoot2, Collections.<CloudPoint>unmodifiableList(coords), indexes, MIN_STEP, GRID_STEP, spacing, MIN_GROUP_SIZE);
			
			
			// When no best circle is found, a bounding circle of the group's projected points is
			// used instead, at half its radius.
			if (circ1 == null) {

				BoundingCircle circle = new BoundingCircle();
					
				/*
				 * Deduce a circle by the group pattern bounds
				 */
				for (Integer cellIndex : cells) {
						
					Offset2 c2 = coords.get(cellIndex);
					
					double posX = c2.getX();
					double posY = c2.getY();
						
					circle.include(posX, posY);
				}
					
					
				if (!BoundingCircle.isValid(circle)) {
					continue;
				}
					
					
				Point2d cp3 = circle.getCenter();
				
				double rad = circle.getRadius() * 0.5;
				
				
				
				ScanPoint currentFound = null;
				
				
				
					
				/*
				 * First check known sites to see whether the point overlaps it
				 */
				if (prevGlyphs != null) {
					
					final double margin = 0.01;
					
					// Every table is checked in turn and a later match overwrites currentFound, so
					// the last matching table wins, using its first matching circle.
					for (int sel5 = 0; sel5 < prevGlyphs.length; sel5++) {
						
						ItemTable groups = prevGlyphs[sel5];
						
						if (groups == null) {
							continue;
						}
						
						
						/*
						 * Find all circles whose zone includes the group bounds
						 */
						List<Integer> subGlyphs = groups.indexesWhere(s -> {
							
							BoundingCircle box = new BoundingCircle();
							box.include(s.posX - s.radius - margin, s.posY - s.radius + margin);
							box.include(s.posX + s.radius - margin, s.posY + s.radius + margin);
							
							
							
							/*
							 * Check the group lies inside the zone
							 */
							if (box.containment(circle) == Containment.INCLUDED) {
								return true;
							} else {
								return false;
							}							
						});
						
						
						// A previous circle whose zone contains this group's bounding circle is
						// reused with its own center and radius, which keeps positions stable
						// between depths.
						if (!CollectionUtil.isEmpty(subGlyphs) && subGlyphs.size() >= 1) {
							currentFound = groups.getItem(subGlyphs.get(0));
						}
					}
				}
					
					
					
				if (currentFound != null) {
					Log.info(STRINGS[1]);
					circ1 = new ScanPoint(localRoot2, 
							currentFound.posX, currentFound.posY, currentFound.radius, null, null);
						
				} else if (rad < spacing) {
					
					// With no previous match, a new circle is accepted only when its halved radius
					// is below spacing (0.06); otherwise the group is dropped.
					Log.info(STRINGS[17]);
					circ1 = new ScanPoint(localRoot2, 
							cp3.x, cp3.y, rad, null, null);
				}
			}
				
			


			
			/*
			 * Attach detected group to the radial cluster
			 */
			if (circ1 != null) {
				PointCluster.attachToGroup(circ1, frags2, gap);
			}
		}
			
			

		// Only the cluster keys are kept as representatives; the member lists are ignored.
		List<ScanPoint> groups2 = new ArrayList<ScanPoint>();
			
		for (Map.Entry<ScanPoint, List<ScanPoint>> group1 : frags2.entrySet()) {
					
			ScanPoint glyph2 = group1.getKey();
					
			groups2.add(glyph2);
		}
			
			
					
		// The overlay image is written whenever a path is given, even when no clusters were found.
		if (overlayPath != null) {
			PointCluster.saveOverlayImage(
				glyphTable2, groups2, -1, MIN_STEP, overlayPath, iterIndex);
		}
			
		
			
			
		
		if (CollectionUtil.isEmpty(groups2)) {
			return null;
		}
			
			
			
		/*
		 * Distribute nodes among boundary
		 */
		List<ScanPoint> bafsUp2 = new ArrayList<ScanPoint>();
		List<ScanPoint> bafsBot2 = new ArrayList<ScanPoint>();
		
		for (ScanPoint node : groups2) {
			
			// Circles within 0.15 of the lower x bound go to the first table and circles within
			// 0.15 of the upper bound go to the second; circles in between are dropped. If the
			// bounds are narrower than 0.3, the lower check takes priority.
			if (node.posX < x1 + 2 * eps) {
				bafsUp2.add(node);
				continue;
			}
			
			
			if (node.posX > x2 - 2 * eps) {
				bafsBot2.add(node);
				continue;
			}
		}
			
			
		/*
		 * Return detected splits
		 */
		return new ItemTable[] {
				
				new ItemTable(bafsUp2),
				new ItemTable(bafsBot2)
		};
	}
	
	
	



	
	
	/**
	 * Parse attribute from string
	 * 
	 * @param line = input text line
	 */
	public void parseLine(@NotNull String line) {
		
		
		// The line is split on a table separator; the first token is the key, the second is the
		// value, and any further tokens are ignored.
		String[] tokens = line.split(STRINGS[21]);
		
		if (CollectionUtil.isEmptyArray(tokens) || tokens.length == 0) {
			return;
		}
		
		
		String code = tokens[0].trim();
		// A missing value becomes an empty string, so numeric keys then fail in Double.parseDouble
		// with NumberFormatException.
		String value = (tokens.length > 1 ? tokens[1].trim() : "");

		
		
		if (code.equals(STRINGS[41]) || code.equals(STRINGS[34])) {
				
			// The value must hold at least three space-separated numbers, otherwise indexing the
			// array throws; the parsed point is passed through Filters.normalize.
			String[] coords = value.split(" ");
			
			Point3d localPnt = new Point3d(Double.parseDouble(coords[0].trim()), 
					Double.parseDouble(coords[1].trim()), Double.parseDouble(coords[2].trim()));						
			
			localPnt = Filters.normalize(localPnt);
			
			
			if (STRINGS[2].equals(code)) {
				startPoint = localPnt;
			} else {						
				endPoint = localPnt;
			}
			
		} else if (code.equals(STRINGS[16])) {
				
			String[] c = value.split("");
			
			if (c.length >= 4) {
				
				int level = Integer.parseInt(c[0].trim());
				
				String[] sc = c[1].trim().split(" ");
				
				Point3d sp1 = new Point3d(Double.parseDouble(sc[0].trim()), 
						Double.parseDouble(sc[1].trim()), Double.parseDouble(sc[2].trim()));
				
				sp1 = Filters.normalize(sp1);
				
				String[] ec = c[2].trim().split(" ");
				
				Point3d ep1 = new Point3d(Double.parseDouble(ec[0].trim()), 
						Double.parseDouble(ec[1].trim()), Double.parseDouble(ec[2].trim()));
				
				ep1 = Filters.normalize(ep1);
				
				double thick = Double.parseDouble(c[3].trim());
				String layerName = (c.length > 4 ? c[4].trim() : "");
				
				
				LineSegment segment = new LineSegment(null, (Project2)(getModel()));
				segment.setLabel(layerName, false);
				
				segment.setCorners(sp1, ep1, thick);
				segment.updateGeometry();
				
				
				
				// The rebuilt segment is added to its level's bucket, creating the bucket on first
				// use, the same way collectOverlays does.
				List<LineSegment> group = pointsByLevel.get(level);
				
				if (group == null) {
					group = new ArrayList<LineSegment>();
					pointsByLevel.put(level, group);
				}
				
				group.add(segment);
			}
			
		} else if (code.equals(STRINGS[27])) {
			
			// Frames are created on demand, so pose lines can be read before estimateBounds has
			// run.
			if (startPose == null) {
				startPose = new AxisFrame();
			}
			
			/*
			 * Read frame from string
			 */
			startPose.parse(value);
			
		} else if (code.equals(STRINGS[44])) {
			
			if (centerPose == null) {
				centerPose = new AxisFrame();
			}
			
			centerPose.parse(value);
			
		} else if (code.equals(STRINGS[33])) {
			sizeX = Double.parseDouble(value);
		} else if (code.equals(STRINGS[29])) {
			sizeY = Double.parseDouble(value);
		} else if (code.equals(STRINGS[35])) {
			sizeZ = Double.parseDouble(value);
		} else if (code.equals(STRINGS[22])) {
			minDistance = Double.parseDouble(value);
		} else if (code.equals(STRINGS[25])) {
			maxDistance = Double.parseDouble(value);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Save procedural data to text lines
	 * 
	 * @param writer = PrintWriter instance
	 */
	public void save(@NotNull PrintWriter writer) {
		
	
		// Both frames must be non-null here; before estimateBounds or parseLine, centerPose is
		// null and this throws NullPointerException.
		String posValue = startPose.getSummary();
		writer.println(STRINGS[42] + posValue);
		
		
		posValue = centerPose.getSummary();
		writer.println(STRINGS[24] + posValue);
		
		
		posValue = CollectionUtil.formatValue(sizeX);
		writer.println(STRINGS[14] + posValue);
		
		posValue = CollectionUtil.formatValue(sizeY);
		writer.println(STRINGS[13] + posValue);
		
		posValue = CollectionUtil.formatValue(sizeZ);
		writer.println(STRINGS[8] + posValue);
		
		posValue = CollectionUtil.formatValue(minDistance);
		writer.println(STRINGS[38] + posValue);

		posValue = CollectionUtil.formatValue(maxDistance);
		writer.println(STRINGS[15] + posValue);
		
		
		// End points are written only as a pair, matching the rule computeAndApplyRange uses to
		// choose between end points and a scan.
		if (startPoint != null && endPoint != null) {
			
			posValue = CollectionUtil.formatText(Filters.toText(startPoint.toPoint3d()));
			writer.println(STRINGS[39] + posValue);

			posValue = CollectionUtil.formatText(Filters.toText(endPoint.toPoint3d()));			
			writer.println(STRINGS[32] + posValue);			
		}
		
		
		/*
		 * Save segments by level
		 */
		for (Map.Entry<Integer, List<LineSegment>> ent : pointsByLevel.entrySet()) {
			
			// Each segment is written as one line with its level, both end points, its length and
			// its layer name, joined by table separators.
			int level = ent.getKey();
			List<LineSegment> levelSegs = ent.getValue();
			
			if (CollectionUtil.isEmpty(levelSegs)) {
				continue;
			}
			
			
			for (LineSegment sl : levelSegs) {
				
				String p1 = Filters.toText(sl.getEndPoint(0, false));
				String p2 = Filters.toText(sl.getEndPoint(1, false));
				
				p1 = CollectionUtil.formatText(p1);
				p2 = CollectionUtil.formatText(p2);
				
				String len = CollectionUtil.formatValue(sl.getLength(false));
				String type = sl.getLayerName();

				
				writer.println(STRINGS[9] + level + STRINGS[10] + p1 + 
						STRINGS[7] + p2 + STRINGS[7] + len + 
						STRINGS[7] + type);				
			}
		}
	}
	
	
	
	
	/**
	 * Reply to the user request
	 * 
	 * @param cursorCtx = cursor context
	 */
	@Override
	public Collection<MenuItem> query(@NotNull PointerContext cursorCtx) {
		
		// Always returns an empty collection; the warning is logged only when an application state
		// exists.
		ApplicationState config = ApplicationState.getCurrent();
		
		if (config == null) {
			return Collections.emptyList();
		}


		Log.warn(STRINGS[31]);
		
		return Collections.emptyList();				
	}
	
	
	
	@Override
	public String getTypeName() {
		return STRINGS[4];
	}
	
	
	@Override
	public ProjectItem getOwner() {		
		// Creates a new box item on every call, centered on centerPose with half of each extent.
		return BoxItem.createWithName(centerPose, project.getMapFile().getProject(), 
				sizeX / 2, sizeY / 2, sizeZ / 2, "", -1, false, false, false, false, false);		
	}

	
	@Override
	public Set<ProjectItem> getItems() {
		
		// Union of the items of both sides; a side with no items is skipped.
		Set<ProjectItem> items = new HashSet<ProjectItem>();
		
		for (PageLayout2 side : sides) {
			Set<ProjectItem> holes = side.getItems();
			
			if (CollectionUtil.isEmpty(holes)) {
				continue;
			}
			
			items.addAll(holes);
		}
		
		return items;
	}

	
	@Override
	public void start(boolean primary, boolean whole, CellPanel seg, 
		double dim2, Runnable callback) {
		
		// Only surfaces that accept the given primary and whole flags are passed to the single
		// task that is started.
		List<ContourSurface> plies = new ArrayList<ContourSurface>();
		
		forEachSide(sideUnit -> {
			if (sideUnit.accepts(primary, whole)) {
				plies.add(sideUnit);
			}
		});
		
		Task task = createTask(plies, 
				STRINGS[37], seg, dim2, callback);
		
		
		/*
		 * Start task
		 */
		task.execute();
	}

	

	@Override
	public boolean isRelevant(@NotNull ReinforcementCriterion flag) {
		
		// Only the two spacing criteria apply to this detector.
		switch (flag) {

			case NB_SPACING_NC_U:
			case NB_SPACING_NC_V:
				return true;
			
			default:
				return false;
		}
	}
	
	
	
	@Override
	public ComplianceResult evaluate(@NotNull ReinforcementCriterion flag) {
		
		if (!isRelevant(flag)) {
			return ComplianceResult.COMPLIANCE_NOT_ASKED;
		}
		
		// Criteria that do not apply return COMPLIANCE_NOT_ASKED; the rest are combined from both
		// side layouts.
		return combineCompliance(flag, Arrays.<BaseCompliance>asList(sides));		
	}
	
	
	
	
	@Override
	public double computeValue(@NotNull ReinforcementCriterion flag) {
		

		if (!isRelevant(flag)) {
			return 0;
		}
		
		switch (flag) {

			case NB_SPACING_NC_U:
			case NB_SPACING_NC_V:
				// The value for a spacing criterion is the sum of the two sides' values.
				return (sides[SIDE_FIRST].computeValue(flag) + 
						sides[SIDE_SECOND].computeValue(flag));
			
			default:
				return Double.POSITIVE_INFINITY;
		}		
	}
	
	
	

	@Override
	public boolean isSupported() {
		
		// Supported only when both sides report that they are supported.
		if (!(sides[SIDE_FIRST].isSupported() 
				&& sides[SIDE_SECOND].isSupported())) {
			return false;
		}
		
		return true;
	}
}
