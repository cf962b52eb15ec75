/*
 * Carries string-keyed change data from a scenario structure to its listeners.
 */
package planning.my4DElement.scenario;

import app.RvGenericEvent;

public class RvMy4DynScenarioStructureEvent extends RvGenericEvent {

}
