/*
 * Registers a 4D element as a remote control object of a module's planning, at most once per
 * element. The element is tagged with a KEY_REMOTE_CONTROL_OBJECT metadata entry, and that entry
 * also serves as the already-registered check. The element is then wrapped in a new scenario
 * element under the planning's remote-control root. That scenario element is added to the
 * planning's list and root, and the planning is told of its creation so that listeners can react.
 */
package planning.my4DElement.remoteControlObject;

import algo.IRvElement4D;

import java.util.List;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

public class RvMy4DRemoteControlObjectHelper
{
	/**
	 * Add RemoteControlObject
	 */
	public static void addRemoteControlObject(RvMy4DModule module, IRvElement4D remoteControlObject)
	{
		if (module == null) { return; }
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if (my4dPlanning == null) { return; }

		module.getAppState();

		List<My4DynScenarioElement> remotedObjects = my4dPlanning.getRemotedObjects();
		My4DynScenario remotedControlObjectRoot = my4dPlanning.getRemotedControlObjectRoot();

		String remotedObjectIds = "";
		// check if already created
		remotedObjectIds = (String) remoteControlObject.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
		// Any existing tag, even an empty one, means the element is already registered, so it is
		// left untouched.
		if (remotedObjectIds != null) { return; }

		remotedObjectIds = "";
		remotedObjectIds += (remotedObjectIds.equals("") ? "" : "#");
		// This is string concatenation, not addition: with 3 objects already listed, the tag
		// becomes "31".
		remotedObjectIds += remotedObjects.size() + "1";
		remoteControlObject.addMetadata("KEY_REMOTE_CONTROL_OBJECT", remotedObjectIds, false);

		// step #1: add the object as remote control object
		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(new My4DynScenario(my4dPlanning.getPlanningSetting()));
		scenarioElt.setTransformableItem(remoteControlObject);
		scenarioElt.setName(remoteControlObject.name());
		scenarioElt.setParent(remotedControlObjectRoot);

		// step #2 add it to the browser and handle it
		if (remoteControlObject == null) { return; }

		if (remotedObjects.contains(scenarioElt) == false)
		{
			remotedObjects.add(scenarioElt);
			remotedControlObjectRoot.addScenarioElement(scenarioElt);
		}

		RvMy4DPlanning planning = my4dPlanning;
		planning.acknowledgeRemoteControlObjectCreated(scenarioElt);
	}
}
