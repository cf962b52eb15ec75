/*
 * Event object passed to every RvMy4DPlanningListener callback; it adds no state beyond
 * RvGenericEvent.
 */
package planning;

import app.RvGenericEvent;

public class RvMy4DPlanningEvent extends RvGenericEvent {

	// =====================================================
	// Methods
	// =====================================================

	/**
	 * Default event
	 */
	public RvMy4DPlanningEvent() {
	}

}
