package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The inverted clipping region: what lies outside another region. */
class ComplementRegionTest {

    /** Everything outside the box [0,2]^3, as Region.invert builds it. */
    private static Region outsideBox() {
        return Region.invert(new ShapeRegion(new SceneBox(0, 0, 0, 2, 2, 2)));
    }

    @Test
    void pointsAndSignedValueAreInverted() {
        Region r = outsideBox();
        // centre of the box: 1 from every face, inside the box so outside the complement
        assertFalse(r.contains(1, 1, 1));
        assertEquals(1.0, r.value(1, 1, 1), 1e-12);
        assertEquals(1.0, r.distance(1, 1, 1), 1e-12);
        // 2 beyond the face x = 2: inside the complement, negative value, no distance
        assertTrue(r.contains(4, 1, 1));
        assertEquals(-2.0, r.value(4, 1, 1), 1e-12);
        assertEquals(0.0, r.distance(4, 1, 1), 1e-12);
    }

    @Test
    void boxesInsideTheRegionAreExcluded() {
        Region r = outsideBox();
        BoundingBox within = new BoundingBox(new SceneBox(0.5, 0.5, 0.5, 1.5, 1.5, 1.5));
        assertEquals(Containment.EXCLUDED, r.classify(within));
        assertFalse(r.intersects(within));
        BoundingBox straddling = new BoundingBox(new SceneBox(1, 1, 1, 3, 3, 3));
        assertEquals(Containment.PARTIALLY, r.classify(straddling));
        assertTrue(r.intersects(straddling));
    }

    @Test
    void boundsAreMovedByTheTransformBeforeTheOverlapTest() {
        Region r = outsideBox();
        SceneBox far = new SceneBox(10.5, 10.5, 10.5, 11.5, 11.5, 11.5);
        tuples.Matrices.Mat4d back = new tuples.Matrices.Mat4d();
        back.setIdentity();
        back.setTranslation(new org.jogamp.vecmath.Vector3d(-10, -10, -10));
        // moved back by 10 the bounds lie within the box, outside the complement
        assertFalse(r.overlaps(far, back));
    }
}
