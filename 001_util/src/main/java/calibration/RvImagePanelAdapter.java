/*
 * Abstract listener with a no-op pickedPoint for subclasses to override.
 */
package calibration;

public abstract class RvImagePanelAdapter implements RvImagePanelListener {

	public void pickedPoint(RvImagePanelEvent e) {}
	 
   
}
