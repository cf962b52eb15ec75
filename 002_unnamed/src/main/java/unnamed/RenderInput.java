package unnamed;

import java.util.List;

import octree.RvOctreeContext;
import octree.RvTanBasedNodeScorer;

/**
 * Holder of a filter, a list of entries and a status code.
 */
public class RenderInput {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_ABORTED = -2;

    private RvTanBasedNodeScorer texture;
    private List<RvOctreeContext> entries;
    private int code;

    RenderInput(RvTanBasedNodeScorer texture, List<RvOctreeContext> entries, int code) {
        this.texture = texture;
        this.entries = entries;
        this.code = code;
    }

    public RvTanBasedNodeScorer getTexture() {
        return texture;
    }

    public List<RvOctreeContext> getEntries() {
        return entries;
    }

    public int getCode() {
        return this.code;
    }

}
