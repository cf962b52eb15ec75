/*
 * Fits a ray (origin, unit direction and fit error) to 3D sample points, and wraps that fit in
 * several ways of collecting the samples. fromSamples is the core: it repeatedly fits a direction
 * with PlaneFitter, optionally prunes the farthest points, and places the origin at the centroid
 * of the remaining points. fromScene, fromPoints and fromIO gather samples from a store, a point
 * grid or a traced grid region and then call fromSamples. fromScene and fromIO may negate the
 * direction relative to a reference item. fromPoint and traceBetween are thin wrappers around
 * fromScene. A static initializer fills the string table used by toString and the log messages.
 */
package unnamed;

import app.filter.FilterRule;
import app.filter.SelectionFilter;
import rv3D.NotNull;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * A fitted ray with origin, direction and fit error, together with methods that
 * compute it from point samples and spatial queries.
 */
public class Ray
{
    /**
     * Pruning in fromSamples stops as soon as the fit error drops below this value.
     */
    public static final double EPSILON = 1e-6;
    public static final double TOLERANCE = 1e-5;
    public static final double COARSE_TOLERANCE = 1e-4;
    public static final double SMALL_STEP = 0.01;
    public static final double UNIT = 1.0;
    public static final double TENTH = 0.1;

	public Point3d origin = null;
	/**
	 * Set to true only when fromSamples actually produced a fit; a Ray left with its defaults has
	 * no origin or direction.
	 */
	public boolean hit = false;
	public Vector3d direction = null;
	/**
	 * Holds the fit error from fromSamples rather than a geometric length; it stays infinite when
	 * no fit was made.
	 */
	public double distance = Double.POSITIVE_INFINITY;
	public boolean clipped = false;
	/**
	 * fromIO sets this only when its example item is found and used to orient the direction.
	 */
	public boolean refined = false;
	
	@Override
	public String toString()
	{
		// Both parts are needed for the formatted form; a ray that was never fitted falls back to
		// a fixed message from the string table.
		if(origin != null && direction != null)
		{
			return strings[6] + direction.x + " " + direction.y + " " + direction.z + strings[0] + origin.x + " " + origin.y + " " + origin.z + strings[2] + distance;
		}
		else
		{
			return strings[1];
		}
	}
	
	/**
	 * Fits a direction to the given points and, if requested, repeatedly prunes the points
	 * farthest from the fit until the error is small enough or too few points would remain.
	 * 
	 * @param objects The 3D points.
	 * @param limit Minimum number of points needed.
	 * @param notify True if outliers should be pruned while the fit error is not below EPSILON.
	 * @return Ray through the centroid of the used points with the fitted direction.
	 */
	public static Ray fromSamples(List<?> objects, int limit, boolean notify)
	{
		// The result is never null: too few or no points leave origin and direction null and hit
		// false, which is what callers test for.
		Ray res = new Ray();

		if(objects != null && !objects.isEmpty())
		{
			if(objects.size() >= limit)
			{
				Vector3d center = new Vector3d(0.0, 0.0, 0.0);
				double[] position = new double[3];
				double[] coeffs = new double[4];
				// Marks each point as used (1) or dropped (0); the fitter, the histogram and the
				// centroid all read these flags.
				short[] usage = new short[objects.size()];

				for(int i = 0; i < objects.size(); i++)
				{
					usage[i] = 1;
				}
				
				double[] distances = new double[objects.size()];
				double error = Double.POSITIVE_INFINITY;
				int active = usage.length;
				
				while(true)
				{
					// Each pass refits over the currently used points, refreshing the per-point
					// distances, the direction written into position, and the coefficients.
					error = PlaneFitter.computeError(objects, usage, distances, position, coeffs);
					if(!notify || error < EPSILON)
					{
						break;
					}

					//Prune outliers
					
					double ratio = 0.5;
					double upper = 0.0;
					boolean accumulated = false;
					
					Histogram histogram = new Histogram(distances, usage, 100);

					double low = histogram.getMinValue();
					int[] hist = histogram.getCounts();
					long total2 = histogram.getTotal();
					double step = histogram.getBinWidth();
					
					int accum = 0;
					// Walks the 100 bins until the running count exceeds half the total, leaving
					// upper at that bin's upper edge. The last bin is never reached, so upper is
					// at most low + 99 * step.
					for(int i = 0; i < hist.length-1; i++)
					{
						upper = low + (i+1)*step;
						accumulated = (accum += hist[i]) > ratio * total2;
						if(accumulated)
						{
							break;
						}
					}
				
					int count = 0;
					// At most half of the points active before this pass can survive it. For
					// example, with 40 active points max is 20; if 25 lie below upper, the first
					// 20 in index order are kept and the other 5 dropped.
					int max = (int)(active * ratio);
					for(int j = 0; j < distances.length; j++)
					{		
						if(usage[j] == 1)
						{
							if(distances[j] >= upper)
							{
								usage[j] = 0;
							}
							else
							{
								if(count < max)
								{
									++count;
								}
								else
								{
									usage[j] = 0;
								}
							}
						}
					}
					
					// Stops when the kept set falls below the caller's minimum rather than
					// refitting on too few points.
					if(count < limit)
					{
						//Insufficient features left, use last fit
						break;
					}
					
					active = count;
				}
			
				// The fitted vector, scaled to unit length, becomes the ray direction.
				center.set(position);
				center.normalize();
				
				double x = 0.0;
				double y = 0.0;
				double z = 0.0;
				
				double[] centroid = new double[3];
				// The origin is the centroid of the points whose flag is still 1.
				CentroidUtil.computeCentroid(objects, usage, centroid);
				x = centroid[0];
				y = centroid[1];
				z = centroid[2];
					
				res.origin = new Point3d(x, y, z);
				res.hit = true;
				res.direction = center;
				res.distance = error;
			}
		}

		return res;
	}
	
	/**
	 * Queries the items within the given distance of the location and fits a ray to them.
	 * The direction is turned away from the first item found by the project's checker.
	 */
	public static Ray fromScene(tuples.Point3 location, Project2 info, double distance, AbstractStore analysis, int limit, List<Constraint> more, Predicate<CloudPoint> filter, boolean notMore, boolean sync)
	{
		// The sphere's radius and position are set and its bounds updated before it is wrapped as
		// the query's filter rule.
		SphereItem query = new SphereItem(null, info);
		query.setRadius(distance, false);
		query.placeAt(new Point3d(location.xd(), location.yd(), location.zd()));
		
		query.updateBounds();
		
		List all = new ArrayList<>();
		all.add(new FilterRule(query));
		
		QueryBuilder q = new QueryBuilder().setSource(info).setItems(all).setExtraItems(more)
				.setFilter(filter).setDepth(1).setTarget(null, 0)
				.setMapper(ParsedRecord::new).setMapping(null);
		
		List<CloudPoint> items = analysis.queryList(q, limit);
		
		if(CollectionUtil.isEmpty(items))
		{
			return null;
		}
	
		// Takes the position of the first queried item whose id the project's checker resolves;
		// later matches are ignored.
		Point3d sourceCoords = null;
		if(info != null && sourceCoords == null)
		{
			ConflictChecker checker = info.getChecker();
			if(checker != null)
			{
				for(CloudPoint feature : items) {
					BaseItem source = checker.find(feature.getId());
					if(source != null)
					{
						sourceCoords = source.getPosition();
						break;
					}
				}
			}
		}

		int minPoints = FeatureFlags.minSamples;
		// The minimum kept count scales with the result size. For example, if minSamples were 5
		// and minFraction 0.3, then 40 items give max(5, 12) = 12.
		int failCount = Math.max(minPoints, (int)(FeatureFlags.minFraction * items.size()));

		// The sync flag decides whether fromSamples prunes outliers.
		Ray res = fromSamples(items, failCount, sync);
	
		if(res == null || res.direction == null)
		{
			return null;
		}
		else
		{
			if(notMore)
			{
				GeometryUtil.nudge(res.direction, FeatureFlags.nudgeStep);
			}

			if(sourceCoords != null)
			{
				Vector3d direction = GeometryUtil.directionFrom(sourceCoords, location);
				double inside = GeometryUtil.dot(res.direction, direction);
			
				// Negating makes the dot product with the reference vector non-positive, which
				// fixes the sign of the direction relative to the found item.
				if(inside > 0)
				{
					res.direction.negate();
				}
			}

			return res;
		}
	}
	

	/**
	 * Computes a ray from the points sampled around the given position.
	 */
	public static Ray fromPoints(@NotNull Point3d position, Project2 source,
			double distance, List<CloudPoint> centers)
	{
		int minPoints = FeatureFlags.minSamples;
		
		// The sampler is asked for at least minPoints samples. fromSamples then runs without
		// pruning, so every sample is used.
		List<CloudPoint> samples = PointGrid.sample(position, source, 100, distance, centers, minPoints);
		
		if(samples == null || samples.size() < minPoints)
		{
			Log.Logger2.error(strings[5]);
			return null;
		}
		else
		{
			return fromSamples(samples, minPoints, false);
		}
	}
	
	/**
	 * Computes a ray from the items sampled around the given position.
	 * The direction is turned away from the given example item if it is found.
	 */
	public static Ray fromIO(@NotNull AbstractStore io, @NotNull Point3d position, int exampleItem, 
			double layerConfidence, int miniSamples, double threshold)
	{
		// The allowed grid error is a fixed multiple of the threshold; for example, a threshold of
		// 0.01 gives 0.3.
		double expectedError = 30.0 * threshold;
		
		Project2 project = io.getRoot();		
		ConflictChecker checker = (project != null) ? project.getChecker() : null;
		
		List<CloudPoint> sampleItems;
		{
			HashMap groupCache = new HashMap<>();
			int layerCount = 1;
			
			sampleItems = io.queryNear(position, project, layerConfidence, null, null,
					 SelectionFilter.conditionalPredicate(false, 0), PointItem::new,
					 0, groupCache, layerCount);

			// Tiles gathered into the cache during the query are released right after it, before
			// the samples are processed further.
			TileNode.releaseAll(groupCache);
		}

		if(CollectionUtil.isEmpty(sampleItems) || sampleItems.size() < miniSamples)
		{
			Log.Logger2.debug(strings[3] + ((sampleItems != null) ? sampleItems.size() : 0) + "");
			return null;
		}

		// The grid is prepared before solve looks for the cell near the position; a null cell ends
		// the fit.
		PointGrid finder = new PointGrid(100, threshold, sampleItems, project);
		finder.prepare();
		GridCell solution = finder.solve(position, expectedError);
		
		if(solution == null)
		{
			Log.Logger2.debug(strings[4]);
			return null;
		}
		
		GridRegion tracer = new GridRegion(finder, solution);
		// The traced region supplies the refined sample set, and fromSamples then fits it without
		// pruning.
		List<CloudPoint> refined = tracer.trace(miniSamples, miniSamples);
		if(refined == null)
		{
			return null;
		}
		
		Ray result = fromSamples(refined, miniSamples, false);
		if(result == null || result.direction == null)
		{
			return null;
		}
		
		BaseItem source = (checker != null) ? checker.find(exampleItem) : null;
		if(source != null)
		{
			Vector3d direction = GeometryUtil.directionBetween(source.getLocation(), position);
			double inside = GeometryUtil.dot(result.direction, direction);
		
			if(inside > 0)
			{
				result.direction.negate();
			}

			result.refined = true;
		}

		return result;
	}
	
	public static Ray fromPoint(Point3d samplePos, double featureRadius,
			AbstractStore io, boolean boolVal) {
		if(samplePos == null)
		{
			return null;
		}
		else if(io == null)
		{
			return null;
		}
		
		// Uses a limit of 2 results and always enables pruning (sync true); boolVal only controls
		// the nudge.
		Project2 info = io.getRootLegacy();
		int localLimit = 2;

		return Ray.fromScene(samplePos, info, featureRadius, io, localLimit, null,
				SelectionFilter.conditionalPredicate(false, 0), boolVal, true);
	}
	
	/**
	 * Transforms the anchor and direction into the target project, fits a ray there and
	 * returns it as an axis frame oriented along the given direction, or null if the fit
	 * error exceeds maxDist.
	 */
	public static AxisFrame traceBetween(Point3d anchorPos, Vector3d direction,
			Project2 sourcePrj, Project2 targetPrj, double featureRadius,
			AbstractStore io, int maxFeatures, List<Constraint> more, Predicate<CloudPoint> filter, boolean nudge,
			boolean insideTest, double maxDist) {

		// The anchor and direction are moved into the target project's frame first, so the query
		// and the fit happen there.
		anchorPos = OpenProjects.transformPoint(anchorPos, sourcePrj, targetPrj);
		direction = OpenProjects.transformVector(direction, sourcePrj, targetPrj);

		AxisFrame res = null;
		
		{
			Point3d sourcePos = anchorPos;
			boolean localNudge = nudge;
			Ray intent = Ray.fromScene(anchorPos, targetPrj, featureRadius, io, maxFeatures, more, filter, localNudge, insideTest);
			
			// A fit whose error exceeds maxDist is rejected in the same way as a missing fit.
			if(intent == null || intent.direction == null || intent.distance > maxDist)
			{
				res = null;
			}
			else
			{
				// The fitted direction is copied, so flipping it does not alter the Ray's own
				// vector. It is negated when it points against the given direction, giving a
				// non-negative dot product.
				Vector3d perPrimary = new Vector3d(intent.direction);
				Vector3d perSecondary = direction;

				if(perSecondary!=null && GeometryUtil.dot(perPrimary, perSecondary) < 0.0)
				{
					perPrimary.negate();
				}
				
				AxisFrame sourceAxis = new AxisFrame();
				// The frame is anchored at the transformed input position, not at the fitted
				// centroid.
				sourceAxis.setOrigin(sourcePos);
				sourceAxis.setDirection(perPrimary, false);
				
				res = sourceAxis;
			}
		}
		
		return res;
	}
    
    /**
     * Static table shared through setKeyTable and getKeyTable; it is stored and returned by
     * reference.
     */
    private static int[] keyTable;
    private static final String[] strings;
    
    // Decodes the string table
    static {
      // Each segment's characters are XORed with a key that cycles through seven values, combined
      // with a mask that differs between the two passes. Each result is interned into the next
      // slot of strings. Segment lengths after the first are read from the data itself.
      String[] decoded = new String[7];
      int count = 0;
      int[] table = new int[3];
      String data = "";
      int dataLength = "".length();
      char segmentLength = '\u0011';
      int offset = -1;
      
      setKeyTable(table);

      int mask = 96;
      boolean secondPart = false;
      while (true) {
        offset++;
        char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
        int pos = 0;
        do {
          int key;
          switch (pos % 7)
          {
          case 0:
            key = 119;
            break;
          case 1:
            key = 94;
            break;
          case 2:
            key = 68;
            break;
          case 3:
            key = 64;
            break;
          case 4:
            key = 117;
            break;
          case 5:
            key = 68;
            break;
          default:
            key = 107;
            break;
          }
          chars[pos] = (char) (chars[pos] ^ (mask ^ key));
          pos++;
        } while (pos < chars.length);

        decoded[count++] = new String(chars).intern();

        if ((offset += segmentLength) < dataLength) {
          segmentLength = data.charAt(offset);
          continue;
        }
        if (secondPart) {
          break;
        }
        data = "";
        dataLength = "".length();
        segmentLength = '\u001f';
        offset = -1;
        mask = 1;
        secondPart = true;
      }
      strings = decoded;
    }

    public static void setKeyTable(int[] paramArrayOfInt) {
      keyTable = paramArrayOfInt;
    }

    public static int[] getKeyTable() {
      return keyTable;
    }
}
