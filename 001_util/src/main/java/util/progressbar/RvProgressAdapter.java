/*
 * No-op listener base, so subclasses override only what they need.
 */
package util.progressbar;

public abstract class RvProgressAdapter implements RvProgressListener {
    @Override
    public void valueModified(final RvProgressEvent e) {
    }
}
