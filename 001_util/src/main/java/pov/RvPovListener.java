/*
 * Callbacks fired when a point of view loads low or high resolution images, or loads or attaches
 * its depth buffers.
 */
package pov;

import java.util.EventListener;

public interface RvPovListener extends EventListener {
	public void lowResoImageLoaded(RvPovEvent e);
	public void highResoImageLoaded(RvPovEvent e);
	public void depthBufferLoaded(RvPovEvent e);
	public void depthBufferZLoaded(RvPovEvent e);
	public void depthBufferAttached(RvPovEvent e);
	public void depthBufferZAttached(RvPovEvent e);
}
