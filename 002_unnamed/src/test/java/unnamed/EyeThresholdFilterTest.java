package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** Scoring of octree nodes by their distance from the eye, as the renderers call it. */
class EyeThresholdFilterTest {

    /** A node with the box [0,2]^3: centre (1,1,1), bounding radius sqrt(3). */
    private static CloudOctreeNode node() {
        return new CloudOctreeNode(new SceneBox(0, 0, 0, 2, 2, 2)) {
        };
    }

    @Test
    void scoresNodeByFarDistanceOverViewScale() {
        // eye 10 below the centre: far end at 10 + sqrt(3) = 11.732
        Point3d eye = new Point3d(1, 1, -9);
        // 11.732 / 5 = 2.3464, mapped from [1,5] to [0.01,1]: 0.01 + 0.99 * 1.3464 / 4
        EyeThresholdFilter filter = new EyeThresholdFilter(eye, null, 5);
        double far = 10 + Math.sqrt(3);
        assertEquals(0.01 + 0.99 * (far / 5 - 1) / 4, filter.applyAsDouble(node()), 1e-9);
        assertTrue(filter.test(node()));
        // ratio above 5 clamps to 1
        assertEquals(1.0, new EyeThresholdFilter(eye, null, 2).applyAsDouble(node()), 1e-12);
    }

    @Test
    void nodeCloserThanViewScaleIsDroppedAndEyeInsideKeepsIt() {
        // 11.732 / 20 < 1: score 0, the node fails
        EyeThresholdFilter far = new EyeThresholdFilter(new Point3d(1, 1, -9), null, 20);
        assertEquals(0.0, far.applyAsDouble(node()));
        assertFalse(far.test(node()));
        // eye inside the bounding sphere: near distance 0.5 - sqrt(3) < 0, full score
        EyeThresholdFilter inside = new EyeThresholdFilter(new Point3d(1, 1, 1.5), null, 20);
        assertEquals(1.0, inside.applyAsDouble(node()));
        assertTrue(inside.test(node()));
    }

    @Test
    void nodeWithoutBoundsIsDropped() {
        // an empty box gives no view direction and no depth bounds: score 0, the node fails
        EyeThresholdFilter filter = new EyeThresholdFilter(new Point3d(1, 1, -9), null, 5);
        CloudOctreeNode empty = new CloudOctreeNode(new SceneBox()) {
        };
        assertEquals(0.0, filter.applyAsDouble(empty));
        assertFalse(filter.test(empty));
    }

    @Test
    void depthBoundsAlongViewDirection() {
        CloudOctreeNode n = node();
        DepthBounds b = EyeThresholdFilter.findResult(new Point3d(1, 1, -9), n);
        double r = Math.sqrt(3);
        assertEquals(10 - r, b.getNearDistance(), 1e-9);
        assertEquals(10 + r, b.getFarDistance(), 1e-9);
        assertEquals(10, b.getDistance(), 1e-9);
        // the node's weight is its size 2: spread 2 * max(0.5*2/near, 0.5*2/far) = 2/near
        assertEquals(2 / (10 - r), b.getSpread(), 1e-9);
    }
}
