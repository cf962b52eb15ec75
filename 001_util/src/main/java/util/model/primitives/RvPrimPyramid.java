/*
 * Converts a pyramid primitive into a pyramid item. The x and y sizes of the bottom and top faces,
 * the x/y offset between them, the height and transformMatrix are copied one to one, with all
 * section flags off. doneCreating_DUM(true) runs only when bCompleteCreation is set, so otherwise
 * the caller finishes the item.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPyramidItem;

import util.orga.RvMessageManager;

public class RvPrimPyramid extends RvPrimitive {

public double xTop = 0.0;

public double yTop = 0.0;

public double xBottom = 0.0;

public double yBottom = 0.0;

public double xOffset = 0.0;

public double yOffset = 0.0;

public double height = 0.0;

public RvPrimPyramid (RvMessageManager mgr){
  super("PYRAMID", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvPyramidItem item = new RvPyramidItem(appState, project);
  item.setWithSections(false, false, false);
  item.setXBottom_DUM(xBottom);
  item.setYBottom_DUM(yBottom);
  item.setXTop_DUM(xTop);
  item.setYTop_DUM(yTop);
  item.setHeight_DUM(height);
  item.setXOffset_DUM(xOffset);
  item.setYOffset_DUM(yOffset);

  item.setTransformationMatrix_DUM(transformMatrix);
  if (bCompleteCreation){
    item.doneCreating_DUM(true);
  }
  return item;
}



}
