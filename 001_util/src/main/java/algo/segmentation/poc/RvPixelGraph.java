package algo.segmentation.poc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rv3D.NotNull;

import tuples.Point2;
import tuples.Points;

import util.RvDebug;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * Some details will be useful if we want to use this class, to better promote reusability in our context:
 *  - The detected segment will be represented by the class RvAlgoLine2d
 */
public class RvPixelGraph
{
	private static final int MIN_SEGMENT_LENGTH = 3;
	
	/**
	 * A pixel (x, y) is keyed by the index y * m_width + x. getPoint, getRow and getColumn invert
	 * that same formula, so all four must change together.
	 */
	private int m_width;
	private int m_height;
	private final Map<Integer, List<Integer>> m_graph;

	public RvPixelGraph(int width, int height)
	{
		m_width = width;
		m_height = height;
		m_graph = new HashMap<>();
	}
	
	public int getWidth()
	{
		return m_width;
	}
	
	public int getHeight()
	{
		return m_height;
	}
	
	private Points.Point2i getPoint(int index)
	{
		// Inverse of getIndex: x = index % m_width and y = index / m_width. For example, with
		// width 10, index 23 gives (3, 2).
		int y = index / m_width;
		int x = index - y * m_width;
		return new Points.Point2i(x, y);
	}
	
	private int getIndex(int x, int y)
	{
		return y * m_width + x;
	}
	
	private int getRow(int index)
	{
		return index / m_width;
	}
	
	private int getColumn(int index)
	{
		return index - getRow(index) * m_width;
	}
	
	public boolean fallsInside(int x, int y)
	{
		if (x < 0 || x >= m_width || y < 0 || y >= m_height) {
			return false;
		}
		return true;
	}
	
	public void addPixel(int x, int y)
	{
		if (!fallsInside(x, y)) {
			return;
		}
		
		Points.Point2i p = new Points.Point2i(x, y);
		int index = getIndex(p.x, p.y);
		// Neighbours are linked only if they were added earlier. Each pair of pixels is linked
		// once, when the second of the two is added, so both adjacency lists stay symmetric.
		m_graph.putIfAbsent(index, new ArrayList<>());

		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) { // Ne pas se connecter à soi-même
					Points.Point2i neighbor = new Points.Point2i(x + dx, y + dy);
					if (fallsInside(neighbor.x, neighbor.y)) {
						int neighborIndex = getIndex(neighbor.x, neighbor.y);
						if (m_graph.containsKey(neighborIndex)) {
							m_graph.get(index).add(neighborIndex);
							// Adding the same pixel twice appends duplicate neighbour entries. Its
							// neighbour count then exceeds 1, so it can no longer start a path.
							m_graph.get(neighborIndex).add(index);
						}
					}
				}
			}
		}
	}

	//
	//-------------------------------------------------------------------------
	//   Segment detection
	//-------------------------------------------------------------------------
	//
	public List<algo.detection.RvAlgoLine2d> detectSegments(double angleThresholdDeg)
	{
		List<algo.detection.RvAlgoLine2d> detectedSegments = new ArrayList<>();
		
		List<List<Point2>> paths = extractPaths(); 
		for(List<Point2> path : paths)
		{
			List<List<Point2>> segments = splitIntoSegments(path, angleThresholdDeg);
			for(List<Point2> segment : segments) {
				algo.detection.RvAlgoLine2d algoSegment = new algo.detection.RvAlgoLine2d(segment);
				detectedSegments.add(algoSegment);
			}
		}
		
		return detectedSegments;
	}
	
	public List<List<Point2>> extractPaths()
	{
		// 1 - Collect the index paths starting from end points (nodes with a single neighbour)
		Set<Integer> visited = new HashSet<>();
		List<List<Integer>> indexPaths = new ArrayList<>();

		// Only end points, nodes with exactly one neighbour, start a path. Closed loops and
		// components with no end point produce no path. HashMap order decides which end a path
		// starts from.
		for (Integer node : m_graph.keySet()) {
			if (visited.contains(node)) continue;
			if (m_graph.get(node).size() != 1) continue;

			List<Integer> path = new ArrayList<>();
			// Depth-first order flattens branches into one list. Where a branch ends, the next
			// pixel may not be adjacent; splitIntoSegments splits there through areAdjacent.
			dfs(node, path, visited);
			indexPaths.add(path);
		}
		
		// 2 - Convert the index paths into point paths
		List<List<Point2>> paths = new ArrayList<>();
		for(List<Integer> indexPath : indexPaths)
		{
			if(RvUtil.isNullOrEmpty(indexPath)) {
				continue;
			}
			
			List<Point2> path = new ArrayList<>();
			for(int index : indexPath) {
				path.add(getPoint(index));
			}
			paths.add(path);
		}
		
		return paths;
	} 
	
	/**
	 * Recursive: a long chain of pixels gives a deep call stack.
	 */
	private void dfs(int node, @NotNull List<Integer> path, @NotNull Set<Integer> visited)
	{
		visited.add(node);
		path.add(node);

		for (Integer neighbor : m_graph.get(node)) {
			if (!visited.contains(neighbor)) {
				dfs(neighbor, path, visited);
			}
		}
	}

	
	/**
	 * Splits a trajectory into segments based on directional changes and adjacency
	 * @param path
	 * @return
	 */
	public static List<List<Point2>> splitIntoSegments(@NotNull List<Point2> path, double angleThreshold)
	{
		List<List<Point2>> segments = new ArrayList<>();
		// Paths of one or two points are returned as a single segment, even though they are below
		// MIN_SEGMENT_LENGTH.
		if (path.size() < 3) {
			if(!path.isEmpty()) {
				segments.add(new ArrayList<Point2>(path));
			}
			return segments;
		}

		List<Point2> currentSegment = new ArrayList<>();
		currentSegment.add(path.get(0));

		for(int i=1; i<path.size(); i++)
		{
			Point2 prev = path.get(i-1);
			Point2 current = path.get(i);

			// If the points are not adjacent (vertical, horizontal, or diagonal), we split
			if(!areAdjacent(prev, current))
			{
				finalizeSegment(segments, currentSegment);
				currentSegment.clear();
			}
			else
			{
				// Split only if the segment is sufficiently large
				if(currentSegment.size() > 1)
				{
					// This is the point before prev in the current run. Together with prev and
					// current it measures the turn at prev.
					Point2 beforePrev = currentSegment.get(currentSegment.size() - 2);
					double angle = angleBetween(beforePrev, prev, current);
					
					// If the angle is too sharp, we cut
					if(angle > angleThreshold)
					{
						// Avoid creating a segment that is too short
						if(currentSegment.size() >= MIN_SEGMENT_LENGTH) {
							finalizeSegment(segments, currentSegment);
						}
						else 
						{
							// If the segment is shorter than the minimum, we extend the previous one
							if (!segments.isEmpty()) {
								segments.get(segments.size() - 1).addAll(currentSegment);
							}
						}
						currentSegment.clear();
						// prev is kept as the first point of the new run, so it also ends the
						// previous one, and consecutive segments share it.
						currentSegment.add(prev);
					}
				}
			}

			currentSegment.add(current);
		}

		// Add the last segment
		finalizeSegment(segments, currentSegment);
		return segments;
	}

	private static void finalizeSegment(List<List<Point2>> segments, List<Point2> segment)
	{
		// Short runs are appended to the last accepted segment. A short run with no earlier
		// segment is dropped.
		if (segment.size() >= MIN_SEGMENT_LENGTH) {
			segments.add(new ArrayList<>(segment));
		} 
		else 
		{
			// If the segment is too short, we extend the last valid one
			if (!segments.isEmpty()) {
				segments.get(segments.size() - 1).addAll(segment);
			}
		}
	}
	
	/**
	 * Checks if two points are adjacent vertically, horizontally, or diagonally
	 * @param p1
	 * @param p2
	 * @return
	 */
	private static boolean areAdjacent(Point2 p1, Point2 p2)
	{
		// Coordinates are truncated to int, so fractional points within 1 of each other may also
		// count as adjacent.
		int dx = (int) Math.abs(p1.xd() - p2.xd());
		int dy = (int) Math.abs(p1.yd() - p2.yd());
		return dx <= 1 && dy <= 1; // Des points horizontaux, verticaux ou diagonaux sont adjacents
	}
	
	/**
	 * Calculates the angle between three points
	 * @param a
	 * @param b
	 * @param c
	 * @return
	 */
	private static double angleBetween(Point2 a, Point2 b, Point2 c)
	{
		double dx1 = b.xd() - a.xd();
		double dy1 = b.yd() - a.yd();
		double dx2 = c.xd() - b.xd();
		double dy2 = c.yd() - b.yd();

		double dotProduct = dx1 * dx2 + dy1 * dy2;
		double magnitude1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
		double magnitude2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

		// A repeated point gives a zero-length step; it is treated as straight, 0 degrees.
		if (magnitude1 == 0 || magnitude2 == 0) return 0;

		double cosineAngle = dotProduct / (magnitude1 * magnitude2);
		// Cosine is clamped to [-1, 1] because rounding can push it slightly outside, and acos
		// would then return NaN. The result lies between 0 and 180.
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosineAngle))));
	}

	/**
	 * Calculates the linear error of a path
	 * @param path
	 * @return
	 */
	private static double linearFitError(@NotNull List<Point2> path)
	{
		if (path.size() < 2) return 0;

		int n = path.size();
		double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;

		for (Point2 p : path) {
			sumX += p.xd();
			sumY += p.yd();
			sumXY += p.xd() * p.yd();
			sumXX += p.xd() * p.xd();
		}

		// When all x are equal (a vertical path), the denominator is 0 and slope becomes infinite
		// or NaN.
		double slope = (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
		double intercept = (sumY - slope * sumX) / n;

		double error = 0;
		for (Point2 p : path) {
			double predictedY = slope * p.xd() + intercept;
			error += Math.abs(predictedY - p.yd());
		}

		return error / n;  // Moyenne de l'erreur
	}


	//
	//-------------------------------------------------------------------------
	//   Image
	//-------------------------------------------------------------------------
	//
	private BufferedImage getImage(List<algo.detection.RvAlgoLine2d> detectedSegments, boolean bInvertY)
	{
		BufferedImage bimg = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		int iRow = 0;
		int iCol = 0;
		int white = 0xFFFFFF;
		for (iRow = 0; iRow < getHeight(); iRow++) {
			for (iCol = 0; iCol < getWidth(); iCol++) {
				bimg.setRGB(iCol, iRow, white);
			}
		}

		int black = 0x000000;
		for (Integer node : m_graph.keySet()) {
			iCol = getColumn(node);
			// When bInvertY is false, rows are flipped so row 0 is drawn at the bottom of the
			// image.
			iRow = bInvertY ? getRow(node) : m_height -1 - getRow(node);
			if(iRow<0 || iRow>=m_height) {
				RvDebug.doNothing();
				continue;
			}
			bimg.setRGB(getColumn(node), bInvertY ? getRow(node) : m_height -1 - getRow(node), black);
		}

		if (!RvUtil.isNullOrEmpty(detectedSegments))
		{
			BufferedImage newImage = new BufferedImage(getWidth(), getHeight(), bimg.getType());
			Graphics2D g = newImage.createGraphics();
			g.drawImage(bimg, 0, 0, null);
			g.setPaint(Color.RED);

			for(algo.detection.RvAlgoLine2d algoLine : detectedSegments)
			{
				Points.Point2d P1 = algoLine.getMinP1();
				Points.Point2d P2 = algoLine.getMinP2();

				// Endpoint coordinates are truncated to int before being mapped through the same
				// index layout as the graph.
				int i1 = getIndex((int)P1.x, (int)P1.y);
				int i2 = getIndex((int)P2.x, (int)P2.y);

				int x1 = getColumn(i1);
				int x2 = getColumn(i2);
				int y1 = bInvertY ? getRow(i1) : getHeight()-1 - getRow(i1);
				int y2 = bInvertY ? getRow(i2) : getHeight()-1 - getRow(i2);

				g.drawLine(x1, y1, x2, y2);
			}
			g.dispose();
			
			bimg = newImage;
		}
		return bimg;
	}
	
	public void saveResults(String filename, List<algo.detection.RvAlgoLine2d> detectedSegments, boolean bInvertY) {
		BufferedImage bimg = getImage(detectedSegments, bInvertY);
		
		String filenameToConsider = filename;
		ImageFileExt extension = ImageFileExt.PNG; 
		// Any name ending in "jpg" is written as JPG unchanged. A name ending in neither jpg nor
		// the PNG extension gets the PNG extension appended.
		if(filename.endsWith("jpg"))
		{
			extension = ImageFileExt.JPG; 
		}
		else if(!filename.endsWith(ImageFileExt.PNG.getDotExt()))
		{
			filenameToConsider += ImageFileExt.PNG.getDotExt();
		}
		
		File outputfile = new File(filenameToConsider);
	    RvUtilImage.saveImage(bimg, outputfile, extension);
	}
}
