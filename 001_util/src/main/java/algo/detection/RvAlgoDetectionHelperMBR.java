/*
 * Plain result holder for a minimum-bounding-rectangle detection. It holds candidate and retained
 * point indices, a compliance flag, the 2D convex hull, and the rectangle point list with its
 * width and height. The final rectangle is kept as a centre, two axes and two sizes. It has no
 * behaviour of its own: the detection code fills and reads these public fields.
 */
package algo.detection;

import java.util.List;

import tuples.Points;
import tuples.Vectors;

public class RvAlgoDetectionHelperMBR {
    public boolean                  structureIsCompliant    = false;    
    public List<Integer>            pointsCandidateIndices  = null;     // Identifies candidate points
    public List<Integer>            pointsRetainedIndices   = null;     // Identifies retained points

    public List<Points.Point2d>     convexHullPts           = null;
    public List<Points.Point2d>     MBR                     = null;
    public double                   widthMBR                = 0.;
    public double                   heightMBR               = 0.;

    public Points.Point2d   resultRectangleCenter = null;
    public Vectors.Vector2d resultRectangleAxisU = null;
    public Vectors.Vector2d resultRectangleAxisV = null;
    public double           resultRectangleWidth = 0.;
    public double           resultRectangleHeight = 0.;
}
