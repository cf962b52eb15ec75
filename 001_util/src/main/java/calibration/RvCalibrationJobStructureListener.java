/*
 * Callback interface notified when a node's selection changes or when a node itself is modified.
 */
package calibration;

import java.util.EventListener;

public interface RvCalibrationJobStructureListener extends EventListener {
	public void nodeSelectionModified(RvCalibrationJobStructureEvent event);
	public void nodeModified(RvCalibrationJobStructureEvent event);
}
