/*
 * No-op versions of all six RvPovListener callbacks, so subclasses override only the events they
 * need.
 */
package pov;

public abstract class RvPovAdapter implements RvPovListener {
	@Override public void lowResoImageLoaded(RvPovEvent e) { }
	@Override public void highResoImageLoaded(RvPovEvent e) { }
	@Override public void depthBufferAttached(RvPovEvent e) { }
	@Override public void depthBufferZAttached(RvPovEvent e) { }
	@Override public void depthBufferLoaded(RvPovEvent e) { }
	@Override public void depthBufferZLoaded(RvPovEvent e) { }
}
