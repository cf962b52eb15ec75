/*
 * Callback interface for receiving box segmentor events, which carry progress or a fitted box.
 */
package tag.object;

import java.util.EventListener;

import rv3D.NotNull;

/**
 Box segmentor event listener
 */
public interface IRvBoxSegmentorListener extends EventListener {
    
    void onEventSegmentor(@NotNull RvBoxSegmentorEvent e);
}
