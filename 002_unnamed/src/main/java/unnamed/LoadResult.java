package unnamed;

import java.util.List;

/**
 * Holder of a filter, a list of entries and a status code.
 */
public class LoadResult {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_ABORTED = -2;

    private AbstractThresholdFilter texture;
    private List<PointCache> entries;
    private int code;

    LoadResult(AbstractThresholdFilter texture, List<PointCache> entries, int code) {
        this.texture = texture;
        this.entries = entries;
        this.code = code;
    }

    public AbstractThresholdFilter getTexture() {
        return texture;
    }

    public List<PointCache> getEntries() {
        return entries;
    }

    public int getCode() {
        return this.code;
    }

}
