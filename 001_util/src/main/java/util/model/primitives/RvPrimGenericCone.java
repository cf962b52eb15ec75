/*
 * Converts a generic cone primitive into a cone item. It copies both diameters, the height, the
 * x/y offsets and the four shear values, plus transformMatrix. It sets the first section flag on
 * and the other two off. doneCreating_DUM(true) is called only when bCompleteCreation is true.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericConeItem;

import util.orga.RvMessageManager;

public class RvPrimGenericCone extends RvPrimitive {

public double topDiameter = 0.0;

public double bottomDiameter = 0.0;

public double height = 0.0;

public double xOffset = 0.0;

public double yOffset = 0.0;

public double xTopShear = 0.0;

public double yTopShear = 0.0;

public double xBottomShear = 0.0;

public double yBottomShear = 0.0;

public RvPrimGenericCone(RvMessageManager mgr){
  super("GENERIC CONE", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvGenericConeItem item = new RvGenericConeItem(appState, project);
  // Unlike the dish and pyramid, which pass three false flags, the first section flag is enabled
  // here.
  item.setWithSections(true, false, false);
  item.setDiamBottom_DUM(bottomDiameter);
  item.setDiamTop_DUM(topDiameter);
  item.setHeigth_DUM(height);
  item.setXOffset_DUM(xOffset);
  item.setYOffset_DUM(yOffset);
  item.setXTopShear_DUM(xTopShear);
  item.setXBottomShear_DUM(xBottomShear);
  item.setYTopShear_DUM(yTopShear);
  item.setYBottomShear_DUM(yBottomShear);
  item.setTransformationMatrix_DUM(transformMatrix);
  if (bCompleteCreation){
    item.doneCreating_DUM(true);
  }
  return item;
}


}
