/*
 * Callbacks a scenario structure sends to registered listeners, split into scenario-level changes
 * and whole-structure changes, with a light variant the browser handles by repainting only.
 */
package planning.my4DElement.scenario;

import java.util.EventListener;

public interface RvMy4DynScenarioStructureListener extends EventListener {

    public void scenarioCreated(RvMy4DynScenarioStructureEvent e);

    public void scenarioModified(RvMy4DynScenarioStructureEvent e);

    public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e);

    public void scenarioDeleted(RvMy4DynScenarioStructureEvent e);

    public void structureModified(RvMy4DynScenarioStructureEvent e);

    public void structureModifiedLight(RvMy4DynScenarioStructureEvent e);
}
