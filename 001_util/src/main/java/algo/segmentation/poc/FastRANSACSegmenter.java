package algo.segmentation.poc;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Splits a binary image into 8-connected components, then peels straight segments off each
 * component with a line through the component's farthest pair of points.
 */
public class FastRANSACSegmenter {

    private static final Random rand = new Random();
    private static final int MIN_SEGMENT_LENGTH = 3;
    private static final double THRESHOLD = 1.5;
    private static final int MAX_RANSAC_ITERATIONS = 50;

    /**
     * Extracts line segments from a binary image using BFS and RANSAC.
     *
     * @param binaryImage Input 2D binary array (1 = pixel, 0 = background).
     * @return List of detected segments (list of points).
     */
    public static List<List<Point>> extractSegments(int[][] binaryImage) {
        // The image must have at least one row; an empty array fails on binaryImage[0]. Rows are
        // taken to share the first row's width.
        int rows = binaryImage.length;
        int cols = binaryImage[0].length;

        boolean[][] visited = new boolean[rows][cols];
        List<List<Point>> segments = new ArrayList<>();

        // 1. Scan for unvisited foreground pixels (1s) and perform BFS for connected components
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (binaryImage[y][x] == 1 && !visited[y][x]) {
                    List<Point> component = new ArrayList<>();
                    bfs(binaryImage, visited, x, y, component);
                    // Points left over in a component after the last accepted segment are dropped
                    // from the result.
                    segments.addAll(splitComponentIntoSegmentsRANSAC(component));
                }
            }
        }

        return segments;
    }

    /**
     * Performs BFS to extract a connected component starting from (startX, startY).
     */
    private static void bfs(int[][] image, boolean[][] visited, int startX, int startY, List<Point> component) {
        int rows = image.length;
        int cols = image[0].length;

        Queue<Point> queue = new LinkedList<>();
        queue.add(new Point(startX, startY));
        // Marking the pixel when it is queued, not when it is polled, keeps a pixel from being
        // queued twice by two neighbours.
        visited[startY][startX] = true;

        while (!queue.isEmpty()) {
            Point p = queue.poll();
            component.add(p);

            // 8-connectivity (N, S, E, W, NE, NW, SE, SW)
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    int nx = p.x + dx;
                    int ny = p.y + dy;

                    // Only the value 1 counts as foreground; any other non-zero value is treated
                    // as background.
                    if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && image[ny][nx] == 1 && !visited[ny][nx]) {
                        visited[ny][nx] = true;
                        queue.add(new Point(nx, ny));
                    }
                }
            }
        }
    }

    /**
     * Uses RANSAC to split a connected component into straight line segments.
     */
    private static List<List<Point>> splitComponentIntoSegmentsRANSAC(List<Point> component) {
        List<List<Point>> segments = new ArrayList<>();

        // The loop ends either when every point is consumed or when the best fit has fewer than
        // MIN_SEGMENT_LENGTH points. findBestSegmentRANSAC removes the inliers it returns, so the
        // list shrinks on each pass.
        while (!component.isEmpty()) {
            List<Point> segment = findBestSegmentRANSAC(component);
            if (segment.size() < MIN_SEGMENT_LENGTH) break; // Arrêt si segment trop court
            segments.add(segment);
        }

        return segments;
    }

    /**
     * RANSAC to find the best fitting segment from a set of points with an iteration limit.
     */
    private static List<Point> findBestSegmentRANSAC(List<Point> points) {
        // With fewer than MIN_SEGMENT_LENGTH points this returns an empty list and leaves the
        // points unchanged, which stops the caller's loop.
        if (points.size() < MIN_SEGMENT_LENGTH) return new ArrayList<>(); // Vérification de la taille initiale

        List<Point> bestInliers = new ArrayList<>();
        int iterationsWithoutImprovement = 0;

        for (int i = 0; i < MAX_RANSAC_ITERATIONS; i++) {
            // Prendre les deux points les plus éloignés
            Point[] bestPair = findFarthestPair(points);
            Point p1 = bestPair[0];
            Point p2 = bestPair[1];

            // Éviter une division par zéro si les deux points sont confondus
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            double length = Math.hypot(dx, dy);
            if (length == 0) continue;

            // Inlier detection
            List<Point> inliers = new ArrayList<>();
            for (Point p : points) {
                // Perpendicular distance to the line, so vertical and steep lines match as shallow ones.
                if (Math.abs(dy * (p.x - p1.x) - dx * (p.y - p1.y)) / length < THRESHOLD) {
                    inliers.add(p);
                }
            }

            if (inliers.size() > bestInliers.size()) {
                bestInliers = inliers;
                iterationsWithoutImprovement = 0; // Reset si on améliore
            } else {
                iterationsWithoutImprovement++;
            }

            // Arrêt si on ne s'améliore plus après quelques itérations
            if (iterationsWithoutImprovement >= 5) break;
        }

        // Remove inliers from the original set
        points.removeAll(bestInliers);
        return bestInliers;
    }


    /**
     * Finds the two farthest points from a given set.
     */
    private static Point[] findFarthestPair(List<Point> points) {
        // Callers pass at least MIN_SEGMENT_LENGTH points, so get(0) is valid. If all points
        // coincide, both ends are the same point and dx is 0.
        Point bestP1 = points.get(0);
        Point bestP2 = points.get(0);
        double maxDist = 0;

        // Compares every ordered pair, O(n squared); each unordered pair is checked twice.
        for (Point p1 : points) {
            for (Point p2 : points) {
                double dist = p1.distance(p2);
                if (dist > maxDist) {
                    maxDist = dist;
                    bestP1 = p1;
                    bestP2 = p2;
                }
            }
        }

        return new Point[]{bestP1, bestP2};
    }

    /**
     * Test the segmentation algorithm.
     */
    public static void main(String[] args) {
        int[][] binaryImage = {
                {0, 0, 0, 0, 1, 0, 0, 0},
                {0, 0, 0, 1, 0, 0, 0, 0},
                {0, 0, 1, 0, 0, 0, 0, 0},
                {0, 1, 0, 0, 0, 0, 0, 0},
                {1, 0, 0, 0, 0, 0, 1, 0}
        };

        List<List<Point>> segments = extractSegments(binaryImage);

        System.out.println("Segments détectés : " + segments.size());
        for (List<Point> segment : segments) {
            System.out.println(segment);
        }
    }
}
