/*
 * Single-method test on a depth-buffer point quality value, usable as a lambda.
 */
package util.picking;

import resource.RvDepthBuffer;

public interface IRvPointQualityFilter {
    boolean filter(RvDepthBuffer.DepthBufferPointQuality point);
}
