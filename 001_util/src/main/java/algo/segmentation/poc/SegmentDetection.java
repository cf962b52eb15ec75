/*
 * Finds straight segments among the black pixels of an image, handling each pixel as one integer
 * index that RvGrid2D builds from column, row and image width. detectSegments collects those
 * indexes, then runs RANSAC over and over on the indexes still left: each pass keeps the line with
 * the most points within 2 pixels, records those points as a segment and removes them. The loop
 * stops when a pass finds fewer than 5 inliers or fewer than 5 points remain. mergeSegments then
 * joins segments of similar orientation that lie close together. The same width must be used for
 * every conversion between index and coordinates.
 */
package algo.segmentation.poc;

import algo.segmentation.RvGrid2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javafx.util.Pair;

import rv3D.NotNull;

import tuples.Point2;
import tuples.Points;

import util.RvDebug;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class SegmentDetection
{
    /**
     * Minimum inlier count for a RANSAC line to be kept. It is also the remaining point count
     * below which detection stops.
     */
    private static final int SHORT_SEGMENT_THRESHOLD = 5;              
    /**
     * Two segments can merge when any pair of their points is closer than this, as measured by
     * RvGrid2D.distance.
     */
    private static final double MERGE_DISTANCE_THRESHOLD = 3.0;        
    /**
     * Largest difference, in degrees, between the computeOrientation values of two segments that
     * may merge. atan2 returns values from -180 to 180, so the same line read with its endpoints
     * in opposite order differs by about 180 and is not merged.
     */
    private static final double MERGE_ANGLE_THRESHOLD = 10.0;          
    /**
     * Number of random point pairs tried in each applyRANSAC call.
     */
    private static final int RANSAC_ITERATIONS = 100;                  
    /**
     * Largest perpendicular distance, in pixels, from a point to the sampled line for the point to
     * count as an inlier.
     */
    private static final double RANSAC_THRESHOLD = 2.0;

    //
	//-------------------------------------------------------------------------
	//   Public functions
	//-------------------------------------------------------------------------
	//
    public static List<List<Integer>> detectSegments(BufferedImage image)
    {
        List<Integer> points = extractBlackPixels(image);
        return points!=null ? detectSegments(points, image.getWidth()) : null;
    }

    /**
	 * Detects line segments from black pixels in an image by accessing the indexes of 1d transcription of the image
	 * @param points
	 * @return
	 */
    public static List<List<Integer>> detectSegments(@NotNull List<Integer> points, int width)
    {
    	// Works on a copy, so the caller's list is left as it is. pointsToProcess shrinks after
    	// each accepted segment.
    	List<Integer> pointsToProcess = new ArrayList<>(points);

        List<List<Integer>> detectedSegments = new ArrayList<>();
        
        while (!pointsToProcess.isEmpty()) 
        {
            List<Integer> inliers = applyRANSAC(pointsToProcess, width);

            // When the best line has fewer than 5 inliers, the search ends and any points still
            // left belong to no segment.
            if (inliers.size() < SHORT_SEGMENT_THRESHOLD) {
            	break;
            }
            
            if (inliers.size() >= SHORT_SEGMENT_THRESHOLD) {
            	Rvlog.logger.debug("Adding inliers in detectedSegments : size "+inliers.size());
                detectedSegments.add(new ArrayList<Integer>(inliers));
            	Rvlog.logger.debug("    => detectedSegments : size "+detectedSegments.size());
            	
            	if(detectedSegments.size()==19) {
            		RvDebug.doNothing();
            	}
                
                // Remove inliers and continue with remaining points
                List<Integer> remainingPoints = new ArrayList<>();
                // A HashSet gives constant average time for each membership test, so rebuilding
                // the remaining list is linear in its size.
                Set<Integer> inliersSet = new HashSet<>(inliers);
                for (Integer p : pointsToProcess) {
                    if (!inliersSet.contains(p)) {
                        remainingPoints.add(p);
                    }
                }
            	Rvlog.logger.debug("Removing these inliers from the list of source points ");
                // A pixel shared by two crossing lines goes only to the first segment that takes
                // it.
                pointsToProcess = remainingPoints;
            }
            
            try 
            {
	            // With fewer than 5 points left, no further line could reach
	            // SHORT_SEGMENT_THRESHOLD inliers.
	            if(RvUtil.isNullOrEmpty(inliers) || pointsToProcess.size()<SHORT_SEGMENT_THRESHOLD) {
	            	break;
	            }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
        }

        // Merge collinear and close segments
    	Rvlog.logger.debug("Now will try to merge segments");
        return mergeSegments(detectedSegments, width);
    }
    
    /**
	 * Extracts the indexes of the points corresponding to black pixels from an image 
	 * @param image
	 * @return
	 */
    private static List<Integer> extractBlackPixels(BufferedImage image) 
    {
        List<Integer> points = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) 
        {
            for (int x = 0; x < image.getWidth(); x++) 
            {
                // Masking drops the alpha byte, so only pure black counts. For example 0xFF000000
                // & 0xFFFFFF gives 0, while a dark gray such as 0x010101 does not.
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
                    // Indexes are added in row-by-row scan order, and later filtering keeps that
                    // order.
                    points.add(RvGrid2D.getIndex(x, y, image.getWidth()));
                }
            }
        }
        return points;
    }
    
    /**
     * RANSAC algorithm to detect a single line segment
     */
    private static List<Integer> applyRANSAC(List<Integer> points, int width) 
    {
        // With the fixed seed 0, each call replays the same random sequence, so a given points
        // list always gives the same line.
        Random rand = new Random(0);
        List<Integer> bestInliers = new ArrayList<>();

        for (int i = 0; i < RANSAC_ITERATIONS; i++) 
        {
            int index1 = points.get(rand.nextInt(points.size()));
            int index2 = points.get(rand.nextInt(points.size()));
            // Equal indexes would give dx = dy = 0 and a zero norm. The iteration is skipped but
            // still counts toward the 100.
            if (index1 == index2) {
            	continue;
            }

            // Fit a line through these points
            double x1 = RvGrid2D.getColumn(index1, width);
            double y1 = RvGrid2D.getRow(index1, width);
            double dx = RvGrid2D.getColumn(index2, width) - x1;
            double dy = RvGrid2D.getRow(index2, width) - y1;
            // Example: a sample from (0,0) to (4,3) gives dx = 4, dy = 3, norm = 5. The point
            // (4,0) is at |3*4 - 4*0| / 5 = 2.4, not an inlier, while (1,1) is at |3 - 4| / 5 =
            // 0.2, an inlier.
            double norm = Math.hypot(dx, dy);

            // Find inliers
            List<Integer> inliers = new ArrayList<>();
            for (Integer index : points) 
            {
                // Residual is perpendicular distance to the line.
                double dist = Math.abs(dy * (RvGrid2D.getColumn(index, width) - x1) - dx * (RvGrid2D.getRow(index, width) - y1)) / norm;
                if (dist < RANSAC_THRESHOLD) 
                {
                    inliers.add(index);
                }
            }

            // Strict comparison means a tie keeps the earlier line. If every iteration is skipped,
            // as with a single point, the result is empty.
            if (inliers.size() > bestInliers.size()) 
            {
                bestInliers = inliers;
            }
        }

        return bestInliers;
    }
    
    /**
     * Calculate orientation angle of a segment
     */
    private static double computeOrientation(List<Integer> segment, int width)
    {
    	// Orientation uses only the first and last elements of the list, so it depends on their
    	// order and not on the fitted line.
    	Integer index1 = segment.get(0);
    	Integer index2 = segment.get(segment.size()-1);
        int dx = RvGrid2D.getColumn(index2, width) - RvGrid2D.getColumn(index1, width);
        int dy = RvGrid2D.getRow(index2, width) - RvGrid2D.getRow(index1, width);
        // Example: first at (0,0) and last at (10,10) give atan2(10, 10) = 45 degrees.
        return Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Merge collinear and close segments
     */
    private static List<List<Integer>> mergeSegments(List<List<Integer>> segments, int width) 
    {
        List<List<Integer>> merged = new ArrayList<>();
        // Marks segments already absorbed into an earlier merge, so each input segment appears in
        // exactly one output segment.
        boolean[] used = new boolean[segments.size()];

        for (int i = 0; i < segments.size(); i++) 
        {
            if (used[i]) continue;

            // Later candidates are tested for distance against this growing merged list, so a
            // chain of close segments can join. Their angle is still compared with segment i's own
            // orientation.
            List<Integer> mergedSegment = new ArrayList<>(segments.get(i));
            double angle1 = computeOrientation(segments.get(i), width);

            for (int j = i + 1; j < segments.size(); j++) 
            {
                if (used[j]) continue;

                double angle2 = computeOrientation(segments.get(j), width);
                if (Math.abs(angle1 - angle2) < MERGE_ANGLE_THRESHOLD) 
                {
                    if (segmentsAreClose(mergedSegment, segments.get(j), width)) 
                    {
                        mergedSegment.addAll(segments.get(j));
                        used[j] = true;
                    }
                }
            }
            merged.add(mergedSegment);
            used[i] = true;
        }

        return merged;
    }

    /**
     * Check if two segments are close enough to merge
     */
    private static boolean segmentsAreClose(List<Integer> seg1, List<Integer> seg2, int width) 
    {
    	// Returns on the first close pair. At worst it makes size(seg1) * size(seg2) distance
    	// calls.
    	for (int index1 : seg1) 
        {
    		for (int index2 : seg2) 
            {
    			if(RvGrid2D.distance(index1, index2, width) < MERGE_DISTANCE_THRESHOLD) 
            	{
            		return true;
                }
            }
        }
        return false;
    }
    
	//
	//-------------------------------------------------------------------------
	//   Test
	//-------------------------------------------------------------------------
	//
	public static void main(String[] args) 
	{
	    // Simulate an image with lines
	    int width = 1000, height = 1000;
	 
	    // Endpoints are in image pixel coordinates within the 1000 x 1000 canvas. Several of these
	    // lines cross, which tests how shared pixels are split between segments.
	    List<Pair<Points.Point2i, Points.Point2i>> segmentsToDetect = new ArrayList<>();

	    segmentsToDetect.add(new Pair<>(new Points.Point2i(100, 500), new Points.Point2i(900, 500)));  // Horizontal
		segmentsToDetect.add(new Pair<>(new Points.Point2i(100, 100), new Points.Point2i(900, 900)));  // Diagonal
	    segmentsToDetect.add(new Pair<>(new Points.Point2i(300, 100), new Points.Point2i(700, 900)));  // Diagonal
	    segmentsToDetect.add(new Pair<>(new Points.Point2i(400, 100), new Points.Point2i(600, 900)));  // Diagonal
	    segmentsToDetect.add(new Pair<>(new Points.Point2i(100, 300), new Points.Point2i(900, 700)));  // Diagonal
	    segmentsToDetect.add(new Pair<>(new Points.Point2i(100, 400), new Points.Point2i(900, 600)));  // Diagonal
	 
	    BufferedImage image = simulateImage(width, height, segmentsToDetect);

	    // Detect segments
	    List<List<Integer>> segments = detectSegments(image);

	    // Print detected segments
	    Rvlog.logger.debug("Detected Segments:");
	    for (int i = 0; i < segments.size(); i++) 
	    {
	    	List<Point2> segmentPoints = new ArrayList<>();
	    	List<Integer> seg = segments.get(i);
	    	for(int ind : seg) {
	    		// Turns each index back into column and row with the same width used for
	    		// detection.
	    		segmentPoints.add(new Points.Point2i(RvGrid2D.getColumn(ind, width), RvGrid2D.getRow(ind, width)));
	    	}
	    	algo.detection.RvAlgoLine2d detectedSegment = new algo.detection.RvAlgoLine2d(segmentPoints);
	    	
	    	Rvlog.logger.debug("Detected Segment " + (i + 1) + ": " + segments.get(i).size() + " points"+
	    					   " : P1 = "+RvUtil.getStringCoordinatesNoUnit(detectedSegment.getMinP1()," ")+", "+
	    					   			"P2 = "+RvUtil.getStringCoordinatesNoUnit(detectedSegment.getMinP2()," "));
	    }
	}
    private static BufferedImage simulateImage(int width, int height, @NotNull List<Pair<Points.Point2i, Points.Point2i>> segments)
    {
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int iRow = 0;
        int iCol = 0;
        int white = 0xFFFFFF;
        // Filling the image with white leaves the drawn lines as the only black pixels that
        // extractBlackPixels will pick up.
        for (iRow = 0; iRow < height; iRow++) {
            for (iCol = 0; iCol < width; iCol++) {
                bimg.setRGB(iCol, iRow, white);
            }
        }
        
        Graphics2D g = bimg.createGraphics();
        g.drawImage(bimg, 0, 0, null);
        // With the default rendering hints, drawLine is not antialiased, so line pixels are pure
        // black and match the test in extractBlackPixels.
        g.setPaint(Color.BLACK);
        
        for(Pair<Points.Point2i, Points.Point2i> segment : segments) {
        	Points.Point2i P1 = segment.getKey();
        	Points.Point2i P2 = segment.getValue();
        	
        	g.drawLine(P1.x, P1.y, P2.x, P2.y);
        }
        
        g.dispose();
        return bimg;
    }

}
