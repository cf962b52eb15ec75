/*
 * Fits circles to point clouds projected into 2D and keeps the accepted fits as ScanPoint lists
 * tied to an AxisFrame. buildWithFilter crops points to a box around the frame and hands them to
 * buildCluster. buildCluster rasterises them and fits one circle per raster cluster through
 * addBestPoint, selectBestPoint and fitSample. It then folds similar fits together with
 * attachToGroup, draws an overlay image and filters the survivors by radius and residual.
 * buildFromItems projects points without cropping, and groupPoints separately chains ScanPoints
 * from successive layers into clusters, optionally merging overlapping planar ones.
 */
package unnamed;


import rv3D.NotNull;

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
import java.util.function.Predicate;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Points.Point2i;

import javafx.util.Pair;

/**
 * Holds the accepted points of one build; the static builders create instances and assign their
 * points list directly.
 */
public class PointCluster
{
	/**
	 * Replaced wholesale by filter and by buildCluster, so a list obtained earlier from getPoints
	 * stops reflecting the cluster after either.
	 */
	private List<ScanPoint> points;
	private AxisFrame transform;
	
	public List<ScanPoint> getPoints()
	{
		return points;
	}
	
	public AxisFrame getTransform()
	{
		return transform;
	}
	
	public PointCluster(AxisFrame transform)
	{
		// Builds its own AxisFrame from the argument instead of keeping the caller's reference.
		this.transform = new AxisFrame(transform);
		this.points = new ArrayList<>();
	}
	
	/**
	 * Compares squared planar distances on posX and posY, so no square root is needed. On ties the
	 * earlier point wins because only a strictly smaller distance replaces the best. Returns null
	 * when there are no points.
	 */
	public ScanPoint findNearest(double x, double y)
	{
		if (CollectionUtil.isEmpty(this.points))
		{
			return null;
		}
		
		ScanPoint best = null;
		double bestDis = Double.POSITIVE_INFINITY;
		
		for (ScanPoint s : this.points)
		{
			double dx = s.posX - x;
			double dy = s.posY - y;
			
			double d = dx * dx + dy * dy;
			if (d < bestDis)
			{
				bestDis = d;
				best = s;
			}
		}
		
		return best;
	}
	
	public void addPoint(ScanPoint point)
	{
		this.points.add(point);
	}
	
	/**
	 * Keeps the points for which the predicate is true, in their original order, by building a new
	 * list.
	 */
	public void filter(@NotNull Predicate<ScanPoint> filter)
	{
		List<ScanPoint> list = new ArrayList<>();
		for (ScanPoint point : this.points)
		{
			if (filter.test(point))
			{
				list.add(point);
			}
		}
		
		this.points = list;
	}

	/**
	 * Each element of points is one layer. The first non-null layer seeds one single-point cluster
	 * per point, and each later layer's samples either extend existing clusters or start new ones.
	 * Keys come from the counter k and are never reused. Returns null for empty input and
	 * otherwise only clusters of two or more points.
	 */
	public static Map<Integer, List<ScanPoint>> groupPoints(List<List<ScanPoint>> points, double maxHorizontaZDis, double maxVerticalDis, boolean compareWithMean, boolean checkPlane)
	{
		// Planarity tolerance for the growth step; the merge step uses a tenth of it, 0.005.
		double planeDistanceTolerance = 0.05;
		double toleranceRelax = 0.8;
		
		if (CollectionUtil.isEmpty(points))
		{
			return null;
		}
		
		// Group them again
		Map<Integer, List<ScanPoint>> map = new HashMap<>();
		int k = 0;
		for (int i = 0; i < points.size(); ++i)
		{
			List<ScanPoint> ss = points.get(i);
			if (ss == null)
			{
				continue;
			}
			
			// An empty map means nothing has been seeded yet, and null layers are skipped, so the
			// first non-null layer does the seeding.
			if (map.size() == 0)
			{
				for (ScanPoint s : ss)
				{
					k++;
					List<ScanPoint> list = new ArrayList<>();
					list.add(s);
					map.put(k, list);
				}
				
				continue;
			}
			
			// Check each item
			Map<Integer, List<ScanPoint>> map2 = new HashMap<>();
			// Changes for this layer are staged in map2 and deletes and applied only after every
			// sample has been tested. Samples of one layer are therefore matched against the
			// clusters as they stood before the layer, plus any clusters newly started for
			// unmatched samples.
			List<Integer> deletes = new ArrayList<>();
			for (ScanPoint sample : ss)
			{
				double x = sample.getX();
				double y = sample.getY();
				double z = sample.getZ();
				double radius = sample.radius;
				
				boolean fit = false;
				
				for (Entry<Integer, List<ScanPoint>> entry : map.entrySet())
				{
					int key = entry.getKey();
					List<ScanPoint> points2 = entry.getValue();
					if (points2 == null)
					{
						continue;
					}
					
					if (compareWithMean)
					{
						// Compare with mean
						double m = 0;
						for (ScanPoint point2 : points2)
						{
							m += point2.radius;
						}
						
						m = m / points2.size();
						
						// Skips clusters whose mean radius is not within the ratio tolerance of
						// the sample's radius.
						if (!RatioTolerance.isWithin(radius, m, toleranceRelax))
						{
							continue;
						}
					}
					
					ScanPoint lastPoint = points2.get(points2.size() - 1);
					
					AxisFrame axisFrame = lastPoint.getSurface();
					// Distance of the sample's surface origin from the last cluster point's
					// surface, along that surface's normal; a maxVerticalDis of 0 turns this check
					// off.
					double depthDistance = Math.abs(axisFrame.normalDistance(sample.getSurface().getOrigin()));
					if (maxVerticalDis != 0 && depthDistance > maxVerticalDis)
					{
						continue;
					}
					
					List<ScanPoint> points3 = new ArrayList<>();
					points3.addAll(points2);
					points3.add(sample);
					
					double lastX = lastPoint.getX();
					double lastY = lastPoint.getY();
					double lastZ = lastPoint.getZ();
					
					Vector3d normal = axisFrame.getNormal().toVector3d();
					
					tuples.Vector3 vector = (tuples.Vector3) GeometryUtil.vectorBetween(lastX, lastY, lastZ, x, y, z);
					
					// Offset from the cluster's last point to the sample, projected on the last
					// point's normal. The sample joins only when this exceeds maxHorizontaZDis.
					double dis = Math.abs(GeometryUtil.dot(vector, (tuples.Vector3) normal));
					if (dis > maxHorizontaZDis)
					{
						// A single-point cluster is not extended in place. The extended copy gets
						// a fresh key and the old key is queued for removal, so one sample can
						// extend several singletons, each into its own new cluster.
						if (points2.size() == 1)
						{
							k++;
							map2.put(k, points3);
							
							if (!deletes.contains(key))
							{
								deletes.add(key);
							}
							
							fit = true;
							continue;
						}
						
						// A multi-point cluster takes at most one sample per layer; later matching
						// samples in the same layer skip it.
						if (map2.containsKey(key))
						{
							continue;
						}
						
						boolean ok = true;
						if (checkPlane)
						{
							double[] fs = new double[3 * points3.size()];
							int n = 0;
							for (ScanPoint point2 : points3)
							{
								fs[3 * n] = point2.getX();
								fs[3 * n + 1] = point2.getY();
								fs[3 * n + 2] = point2.getZ();
								n++;
							}

							// With checkPlane, the extended cluster must stay planar within 0.05
							// before it is accepted.
							ok = PlaneFit.isPlanar(fs, planeDistanceTolerance);
						}
						
						if (!ok)
						{
							continue;
						}
						
						map2.put(key, points3);
						fit = true;
					}
				}

				if (!fit)
				{
					// Create a new cluster
					k++;
					List<ScanPoint> list = new ArrayList<>();
					list.add(sample);
					// The new cluster goes into map at once, so later samples of the same layer
					// are compared with it.
					map.put(k, list);
					map2.put(k, list);
				}
			}
			
			// Apply the changes and remove the replaced clusters
			for (Entry<Integer, List<ScanPoint>> entry : map2.entrySet())
			{
				int key = entry.getKey();
				List<ScanPoint> value = entry.getValue();
				map.put(key, value);
			}
			
			// Deletions run after map2 is applied. The deleted keys are old singleton keys, which
			// map2 never holds.
			for (int j : deletes)
			{
				map.remove(j);
			}
		}
		
		// Each merge pass pairs clusters of two or more points and sorts their union by depth
		// along the first cluster's first surface. It merges the pair when their depth ranges
		// interleave and the union is planar within 0.005. Passes repeat until one records no
		// merge.
		if (checkPlane)
		{
			// Attempt to merge clusters
			boolean merged = false;
			
			List<Pair<Integer, List<ScanPoint>>> merges2 = new ArrayList<>();
			merges2.add(null);
			merges2.add(null);
			do
			{
				// merged stays true only when a pass changes nothing; recording a merge sets it to
				// false, which repeats the do-while.
				merged = true;
				
				// A key in checkedKeys is not paired again in this pass. A key absorbed by a merge
				// is added so it cannot be paired twice.
				Set<Integer> checkedKeys = new HashSet<>();
				Map<Integer, Pair<Integer, List<ScanPoint>>> changed = new HashMap<>();
				List<Integer> removes = new ArrayList<>();
				for (Entry<Integer, List<ScanPoint>> entry11 : map.entrySet())
				{
					int key11 = entry11.getKey();
					List<ScanPoint> list11 = entry11.getValue();
					if (list11.size() < 2)
					{
						checkedKeys.add(key11);
						continue;
					}
					
					if (checkedKeys.contains(key11))
					{
						continue;
					}
					
					for (Entry<Integer, List<ScanPoint>> entry12 : map.entrySet())
					{
						int key12 = entry12.getKey();
						
						if (key12 == key11)
						{
							continue;
						}
						
						List<ScanPoint> list12 = entry12.getValue();
						if (list12.size() < 2)
						{
							checkedKeys.add(key12);
							continue;
						}
						
						if (checkedKeys.contains(key12))
						{
							continue;
						}
						
						
						// Merge it into an array
						AxisFrame axisFrame = list11.get(0).getSurface();
						
						List<ScanPoint> mergedCluster = new ArrayList<>();
						List<Double> mDepths = new ArrayList<>();
						List<Integer> mKeys = new ArrayList<>();
						
						merges2.set(0, new Pair<>(key11, list11));
						merges2.set(1, new Pair<>(key12, list12));
						
						// Start merging
						for (Pair<Integer, List<ScanPoint>> cluster : merges2)
						{
							if (cluster == null)
							{
								continue;
							}
							
							for (ScanPoint point : cluster.getValue())
							{
								// Insertion sort by depth: each point goes before the first stored
								// depth strictly greater than its own. Equal depths keep arrival
								// order, so on ties the first cluster's points come before the
								// second's.
								double depth = axisFrame.projectZ(point.getX(), point.getY(), point.getZ());
								
								int index = -1;
								for (int i = 0; i < mDepths.size(); ++i)
								{
									double d = mDepths.get(i);
									if (depth < d)
									{
										index = i;
										break;
									}
								}
								
								if (index != -1)
								{
									mergedCluster.add(index, point);
									mDepths.add(index, depth);
									mKeys.add(index, cluster.getKey());
								}
								else
								{
									mergedCluster.add(point);
									mDepths.add(depth);
									mKeys.add(cluster.getKey());
								}
							}
						}
						
						// Find the index ranges of both clusters
						int center1 = Integer.MAX_VALUE;
						int center2 = Integer.MAX_VALUE;
						
						int e1 = Integer.MIN_VALUE;
						int e2 = Integer.MIN_VALUE;
						
						for (int i = 0; i < mKeys.size(); ++i)
						{
							int k1 = mKeys.get(i);
							if (k1 == key11)
							{
								if (i < center1)
								{
									center1 = i;
								}
								
								if (i > e1)
								{
									e1 = i;
								}
							}
							else
							{
								if (i < center2)
								{
									center2 = i;
								}
								
								if (i > e2)
								{
									e2 = i;
								}
							}
						}
						
						if (center1 == Integer.MAX_VALUE || center2 == Integer.MAX_VALUE || e1 == Integer.MIN_VALUE || e2 == Integer.MIN_VALUE)
						{
							continue;
						}
						
						// Measures how far the two clusters' position ranges in the sorted order
						// interleave. Example: first cluster at positions 0 to 3 and second at 2
						// to 5 gives min(3,5)-max(0,2)=1, a merge candidate. Positions 0 to 2 and
						// 3 to 5 give 2-3=-1, which is skipped.
						int overlap = Math.min(e1, e2) - Math.max(center1, center2);
						if (overlap <= 0)
						{
							continue;
						}
						
						// Fit for plane
						boolean noNan = true;
						if (checkPlane)
						{
							double[] mfs = new double[3 * mergedCluster.size()];
							int n = 0;
							
							for (ScanPoint point : mergedCluster)
							{
								mfs[3 * n] = point.getX();
								mfs[3 * n + 1] = point.getY();
								mfs[3 * n + 2] = point.getZ();
								n++;
							}
							
							noNan = PlaneFit.isPlanar(mfs, planeDistanceTolerance * 0.1);
						}
						
						if (!noNan)
						{
							continue;
						}
						// Keyed by key11, so when key11 pairs with several partners in one pass,
						// only the last recorded pair is applied. The merged list replaces key11's
						// entry and key12's entry is removed.
						changed.put(key11, new Pair<>(key12, mergedCluster));
						checkedKeys.add(key12);
						merged = false;
					}
					
					checkedKeys.add(key11);
				}
				
				// Updates are applied after iterating map, so the map is not modified while being
				// iterated.
				if (changed != null && changed.size() != 0)
				{
					for (Entry<Integer, Pair<Integer, List<ScanPoint>>> entry11 : changed.entrySet())
					{
						int key11 = entry11.getKey();
						removes.add(entry11.getValue().getKey());
						List<ScanPoint> value = entry11.getValue().getValue();
						map.put(key11, value);
					}
					
					for (int key12 : removes)
					{
						map.remove(key12);
					}
				}
			} while (!merged);
		}
		
		// Drops clusters of fewer than two points, including seed singletons that never grew.
		Map<Integer, List<ScanPoint>> map2 = new HashMap<>();
		for (Entry<Integer, List<ScanPoint>> entry : map.entrySet())
		{
			int key = entry.getKey();
			List<ScanPoint> list = entry.getValue();
			
			if (list == null || (list.size() < 2))
			{
				continue;
			}
			
			map2.put(key, list);
		}
		
		return map2;
	}
	
	public static void saveOverlayImage(Raster raster, List<ScanPoint> points, double desiredRadius, double desiredDepth, Path output, String name)
	{
		if (raster == null || output == null || name == null)
		{
			return;
		}
		
		int width = raster.getWidth();
		int height = raster.getHeight();
		
		BufferedImage image = raster.renderImage(raster.getClusters(), width, height, 50);
		BufferedImage result = new BufferedImage(width, height, image.getType());
		Graphics2D g = result.createGraphics();
		
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, 0, 0, width, height, null);
		
		// Draw all the points
		if (!CollectionUtil.isEmpty(points))
		{
			for (ScanPoint point : points)
			{
				double x = point.posX;
				double y = point.posY;
				double r = point.radius;
				
				// Bounding box of the circle in raster cells. The ellipse's top edge uses height -
				// pos2.y, flipping the cell row into image rows.
				Point2i pos1 = raster.toCell(x - r, y - r);
				Point2i pos2 = raster.toCell(x + r, y + r);
				
				float w = pos2.x - pos1.x;
				float h = pos2.y - pos1.y;
				
				Ellipse2D.Double rect = new Ellipse2D.Double(pos1.x, height - pos2.y, w, h);
				
				boolean radiusOk = true;
				if (desiredRadius > 0)
				{
					radiusOk = RatioTolerance.isClose(point.radius, desiredRadius);
				}
				
				// Blue marks a point without a track. Otherwise a point is red when its residual
				// exceeds desiredDepth or, with a positive desiredRadius, its radius is not close
				// to it, and green when neither holds. buildCluster passes the same bounds it
				// filters with, so red points are exactly those its final filter drops.
				Color color = Color.BLUE;
				if (point.track != null)
				{
					color = point.track.getResidual() > desiredDepth || !radiusOk ? Color.RED : Color.GREEN;
				}
				
				TextFormatter.drawShape(g, rect, color, new BasicStroke(2f), color, true, false, null);
			}
		}
		
		g.dispose();
		
		FileUtil.ensureDirectory(output);
		
		// Writes a JPG named name plus the format's extension into output, after ensuring the
		// directory exists.
		ImageBytesReader.write(result, output.resolve(name + ImageFormat.JPG.getExtension()), ImageFormat.JPG);
	}
	
	/**
	 * Projects each point to the frame's local x and y without cropping, using its position in
	 * points as its index. It then runs buildCluster with no seed and desiredDepth as both
	 * extents. maxDisToBest is -1.0, which turns off the radius test in buildCluster's final
	 * filter and in the overlay colouring.
	 */
	public static PointCluster buildFromItems(List<CloudPoint> points, AxisFrame transform, double desiredDepth, 
			double desiredRadius, double maxDisToNorm, double maxDisToBest, double meanGridSize, int minPointsCluster, double pointsInterval, 
			Path outputPath, String name, boolean saving)
	{
		List<CloudPoint> offsets = new ArrayList<>();
		List<Integer> inds = new ArrayList<>();
		
		for (int i = 0; i < points.size(); ++i)
		{
			CloudPoint item = points.get(i);
			Point3d worldPoint = item.getPosition();
				
			double x = transform.localX((tuples.Point3) worldPoint);
			double y = transform.localY(worldPoint);
			
			offsets.add(new Offset2(x, y));
			inds.add(i);
		}
		
		// Arguments are passed by position. desiredDepth fills both extent slots, and the
		// remaining values line up with buildCluster's parameters in declared order.
		return buildCluster(transform, desiredDepth, desiredDepth, offsets, inds, maxDisToNorm, -1.0, 
				outputPath, name, saving, null, meanGridSize, desiredRadius, pointsInterval, minPointsCluster);
	}
	
	/**
	 * Rasterises the 2D offsets and treats each raster cluster, or only those near seedPos, as one
	 * fitting sample. It keeps one representative per group of similar fits. Returns null on empty
	 * offsets, no raster clusters or no accepted fit. offsets and inds are parallel: raster cell
	 * indices address offsets, and inds carries each entry's index into the caller's source list.
	 */
	public static PointCluster buildCluster(AxisFrame frame, double maxHorizontalDis, double maxVerticalDis, List<CloudPoint> offsets, List<Integer> inds, 
			double maxDisToNorm, double maxDisToBest, Path outputPath, String name, boolean saving, Point3d seedPos, double meanGridSize, double pointsInterval, double minHeight, int minPointsCluster)
	{
		// Prepare the output location if necessary
		if (outputPath != null && name != null)
		{
			CollectionUtil.prepareOutput(outputPath, name, true);
		}
		
		if (CollectionUtil.isEmpty(offsets))
		{
			return null;			
		}
		
		// Init the raster for accelerating
		Raster raster = new Raster(new Point2d(-(float) (0.5 * maxHorizontalDis), -(float) (0.5 * maxVerticalDis)), 
				(int)Math.ceil(maxHorizontalDis / meanGridSize), 
				(int)Math.ceil(maxVerticalDis / meanGridSize), 
				meanGridSize, false);
		// The raster above spans each extent centred on the origin; for example, maxHorizontalDis
		// 2.0 with meanGridSize 0.25 gives 8 columns starting at x = -1.0.
		raster.addPoints(offsets, 1, null, false, true);
		raster.computeClusters();
		
		Map<Integer, List<RasterCell>> allClusters = raster.getClusters();
		if (CollectionUtil.isEmptyMap(allClusters))
		{
			return null;
		}
		
		Map<Integer, List<RasterCell>> _clusters = null;
		
		List<ScanPoint> resultPoints = new ArrayList<>();
		
		// Select center from hints
		Map<ScanPoint, List<ScanPoint>> candPoints = new HashMap<>();
		
		if (seedPos != null)
		{
			// The seed is moved into frame-local coordinates, and only clusters whose keys
			// neighborKeys returns around its cell are fitted. If keys is null, _clusters stays
			// null, nothing is fitted and the method returns null.
			Point3d local = frame.toLocal(seedPos);
			Point2i index = raster.toCell(local.x, local.y);
			List<Integer> keys = raster.neighborKeys(index.x, index.y, 2, 2);
			if (keys != null)
			{
				_clusters = new HashMap<>();
				for (int k : keys)
				{
					// allClusters.get may return null for a neighbour key with no cluster; such keys are skipped.
					List<RasterCell> cluster = allClusters.get(k);
					if (cluster != null)
					{
						_clusters.put(k, cluster);
					}
				}
			}
		}
		else
		{
			_clusters = allClusters;
		}
		
		if (_clusters != null)
		{
			// A fit within this tolerance of an existing candidate, by isSimilarTo, joins that
			// candidate's group instead of becoming a separate result.
			double centerCandTolerance = 0.1;
			for (Entry<Integer, List<RasterCell>> pair : _clusters.entrySet())
			{
				// Through addBestPoint and selectBestPoint, this call's maxDisToNorm,
				// pointsInterval and minHeight reach fitSample, by position, as its maxResidual,
				// minRadius and maxRadius.
				addBestPoint(pair.getValue(), frame, offsets, inds, maxDisToNorm, pointsInterval, minHeight, minPointsCluster, candPoints, centerCandTolerance);
			}
		}
		
		// Only group representatives become results; the other members of each group are
		// discarded.
		for (Entry<ScanPoint, List<ScanPoint>> pair : candPoints.entrySet())
		{
			resultPoints.add(pair.getKey());
		}
		
		// The overlay is saved whenever an output is set and either fits were found or saving is
		// false.
		if (outputPath != null && name != null && (!CollectionUtil.isEmpty(resultPoints) || !saving))
		{
			saveOverlayImage(raster, resultPoints, maxDisToBest, maxDisToNorm, outputPath, name);
		}
		
		if (CollectionUtil.isEmpty(resultPoints))
		{
			return null;
		}
		
		List<ScanPoint> finalPoints = new ArrayList<>();
		for (ScanPoint point : resultPoints)
		{
			// track is non-null here because selectBestPoint drops fits without one. A
			// non-positive maxDisToBest turns off the radius test.
			if ((maxDisToBest > 0 && !RatioTolerance.isClose(point.radius, maxDisToBest)) || 
				point.track.getResidual() > maxDisToNorm)
			{
				continue;
			}
			
			finalPoints.add(point);
		}
		
		// The filtered list may be empty; such a cluster is still returned rather than null.
		PointCluster result = new PointCluster(frame);
		result.points = finalPoints;
		
		return result;
	}
	
	/**
	 * Fits one raster cluster and, on success, files the fit into candPoints. It returns the fit
	 * even when the fit only joined an existing group.
	 */
	public static ScanPoint addBestPoint(@NotNull List<RasterCell> samples, AxisFrame frame, List<CloudPoint> offsets, List<Integer> inds, double maxVerticalDis, double maxDisToNorm, double minHeight, int minPointsCluster, 
			@NotNull Map<ScanPoint, List<ScanPoint>> candPoints, double centerCandTolerance)
	{
		ScanPoint point = selectBestPoint(samples, frame, offsets, inds, maxVerticalDis, maxDisToNorm, minHeight, minPointsCluster);
		if (point == null)
		{
			return null;
		}
		
		attachToGroup(point, candPoints, centerCandTolerance);
		
		return point;
	}

	/**
	 * Gathers every offset referenced by the cluster's cells, together with the matching entries
	 * of inds, and fits a circle to them. Returns null when offsets is empty, fewer than
	 * minPointsCluster points are gathered, the fit fails or the fit has no track.
	 */
	public static ScanPoint selectBestPoint(@NotNull List<RasterCell> samples, AxisFrame frame, List<CloudPoint> offsets, List<Integer> inds, double maxVerticalDis, double maxDisToNorm, double minHeight, int minPointsCluster)
	{
		if (CollectionUtil.isEmpty(offsets))
		{
			return null;
		}
		
		List<CloudPoint> cur = new ArrayList<>();
		List<Integer> curInds = new ArrayList<>();
		
		for (RasterCell sample : samples)
		{
			for (int i : sample.getIndices())
			{
				cur.add(offsets.get(i));
				curInds.add(inds.get(i));
			}
		}
		
		if (cur.size() < minPointsCluster)
		{
			return null;
		}
		
		ScanPoint point = fitSample(cur, curInds, frame, maxVerticalDis, maxDisToNorm, minHeight);
		if (point != null && point.track == null)
		{
			point = null;
		}
		if (point == null)
		{
			return null;
		}
		
		return point;
	}
	
	/**
	 * Adds the point to the first group whose key it is similar to, then picks the group's best
	 * member with ScanPoint.pickBest and re-keys the group under it. A point similar to no key
	 * starts its own group keyed by itself, so keys are always the groups' representatives.
	 */
	public static void attachToGroup(@NotNull ScanPoint point, @NotNull Map<ScanPoint, List<ScanPoint>> candPoints, double centerCandTolerance)
	{
		boolean merged = false;
		
		ScanPoint key = null;
		List<ScanPoint> points = null;
		for (Entry<ScanPoint, List<ScanPoint>> pair1 : candPoints.entrySet())
		{
			key = pair1.getKey();
			points = pair1.getValue();
			if (!point.isSimilarTo(key, centerCandTolerance))
			{
				continue;
			}
			
			merged = true;
			points.add(point);
			
			break;
		}
		
		if (merged)
		{
			ScanPoint newKey = ScanPoint.pickBest(points);
			if (newKey == null || newKey == key)
			{
				return;
			}
			
			// The representative changed, so the entry is removed and re-inserted under the new
			// key; this runs after the loop, outside iteration.
			candPoints.remove(key);
			candPoints.put(newKey, points);
		}
		else
		{
			List<ScanPoint> list = new ArrayList<>();
			list.add(point);
			candPoints.put(point, list);
		}
	}
	
	/**
	 * Fits a circle to the items with CircleModel and accepts it only when residual, centre and
	 * radius are numbers, the residual is at most maxResidual and minRadius ≤ r ≤ maxRadius.
	 * Example: with maxResidual 0.01, minRadius 0.1 and maxRadius 0.5, a fit with r = 0.3 and
	 * residual 0.004 is accepted, while r = 0.6 is rejected.
	 */
	public static ScanPoint fitSample(List<CloudPoint> items, List<Integer> inds, AxisFrame frame, double maxResidual, double minRadius, double maxRadius)
	{
		Model fit = CircleModel.fitCircle(items, maxRadius);
		if (fit == null || fit.getParameters() == null)
		{
			return null;
		}
		
		double[] params = fit.getParameters();
		// Parameters are read as centre x, centre y and radius.
		double x = params[0];
		double y = params[1];
		double r = params[2];
		
		// Reject invalid fits
		if (Double.isNaN(fit.getResidual()) || Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(r))
		{
			return null;
		}
		
		if (fit.getResidual() > maxResidual || r < minRadius || r > maxRadius)
		{
			return null;
		}
		
		return new ScanPoint(frame, x, y, r, inds, fit);
	}
	
	public static PointCluster buildWithFilter(AxisFrame frame, double maxHorizontalDis, double maxVerticalDis, Project2 project, List<CloudPoint> offsets, double maxDisToNorm, double maxDisBest, Path outputPath, String nameHint, boolean saving, Point3d seedPos, double meanGridSize, double desiredDepth, double desiredRadius, double pointsInterval, int minPointsCluster)
	{
		// Prepare the output location if necessary
		if (outputPath != null && nameHint != null)
		{
			CollectionUtil.prepareOutput(outputPath, nameHint, true);
		}
		
		if (CollectionUtil.isEmpty(offsets))
		{
			return null;
		}
		
		double xlim = maxHorizontalDis * 0.5;
		double ylim = maxVerticalDis * 0.5;
		// Points are kept only inside a box centred on the frame: half of each extent in x and y,
		// and half of desiredDepth along z. For example, maxHorizontalDis 1.0 keeps points with
		// |dx| ≤ 0.5.
		double zlim = desiredDepth * 0.5;
		
		List<CloudPoint> selectedOffsets = new ArrayList<>();
		List<Integer> selectedInds = new ArrayList<>();
		int i = -1;
		for (CloudPoint wp : offsets)
		{
			i++;
			double x = wp.getX();
			double y = wp.getY();
			double z = wp.getZ();
			
			double dx = frame.projectX(x, y, z);
			if (Math.abs(dx) > xlim)
			{
				continue;
			}
			
			double dy = frame.projectY(x, y, z);
			if (Math.abs(dy) > ylim)
			{
				continue;
			}
			
			double dz = frame.projectZ(x, y, z);
			if (Math.abs(dz) > zlim)
			{
				continue;
			}
			
			// Stores the frame-projected x and y, with the point's position in offsets as its
			// index.
			selectedOffsets.add(new Offset2(dx, dy));
			selectedInds.add(i);
		}
		
		// By position, desiredRadius fills buildCluster's pointsInterval slot and pointsInterval
		// fills its minHeight slot.
		PointCluster result = buildCluster(frame, maxHorizontalDis, maxVerticalDis, selectedOffsets, selectedInds, maxDisToNorm, maxDisBest, outputPath, nameHint, saving, seedPos, meanGridSize, desiredRadius, pointsInterval, minPointsCluster);
		if (result == null)
		{
			return null;
		}
		
		if (!CollectionUtil.isEmpty(result.points))
		{
			for (ScanPoint point : result.points)
			{
				// The stored indices are positions in the full offsets list, so that list is
				// passed here rather than the cropped one.
				point.resolveItems(offsets);
			}
		}
		
		return result;
	}
}
