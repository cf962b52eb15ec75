/*
 * Converts a portion-of-sphere primitive into an item. It turns sections off and copies the cap
 * diameter, height and transformMatrix, then calls doneCreating_DUM(true) only when
 * bCompleteCreation is true. Otherwise the caller must finish the item.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPortionSphereItem;

import util.orga.RvMessageManager;

public class RvPrimPortionSphere extends RvPrimitive {

public double height = 0.0;

public double diameter = 0.0;

public double knuckleRadius = 0.0;

public RvPrimPortionSphere(RvMessageManager mgr){
  super("PORTION SPHERE", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvPortionSphereItem item = new RvPortionSphereItem(appState, project);
  item.setWithSections_DUM(false);
  item.setDiameterCap_DUM(diameter);
  item.setHeigth_DUM(height);
  item.setTransformationMatrix_DUM(transformMatrix);
  if (bCompleteCreation){
    item.doneCreating_DUM(true);
  }
  return item;
}



}
