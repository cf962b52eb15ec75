/*
 * Converts a dish primitive into a dish item. It disables all three section flags, copies the cap
 * diameter, height and transformMatrix, and calls doneCreating_DUM(true) only when
 * bCompleteCreation is set. Otherwise the returned item is left for the caller to finish.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvDishItem;

import util.orga.RvMessageManager;

public class RvPrimDish extends RvPrimitive {

public double diameter = 0.0;

public double height = 0.0;

public double knuckleRadius = 0.0;

public RvPrimDish(RvMessageManager mgr){
  super("DISH", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvDishItem item = new RvDishItem(appState, project);
  item.setWithSections(false, false, false);
  item.setDiameterCap_DUM(diameter);
  item.setHeigth_DUM(height);
  item.setTransformationMatrix_DUM(transformMatrix);
  if (bCompleteCreation){
    item.doneCreating_DUM(true);
  }
  return item;
}


}
