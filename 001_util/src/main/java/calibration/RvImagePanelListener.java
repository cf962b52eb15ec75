/*
 * Callback the image panel fires on each mouse release and marker drag.
 */
package calibration;

import java.util.EventListener;

public interface RvImagePanelListener extends EventListener {
	
	void pickedPoint(RvImagePanelEvent e);
	 
   
}
