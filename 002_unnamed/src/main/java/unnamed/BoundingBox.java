package unnamed;

/**
 * An axis-aligned box that regions classify themselves against.
 */
public class BoundingBox extends Bounds2 {
}
