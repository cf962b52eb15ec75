/*
 * Plain mutable holder for one fitted circle: its center, radius and score.
 */
package algo.detection;

import java.awt.geom.Point2D;

public class RvAlgoCircleFittingParameters {

    public Point2D center;
    public double radius;
    public double score;
}
