/*
 * Converts a rectangular torus primitive into an item, copying the radii, height, sweep angle and
 * transformMatrix. The first section flag is on, the others off. doneCreating_DUM(true) is called
 * only when bCompleteCreation is true.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvRectangularTorusItem;

import util.orga.RvMessageManager;

public class RvPrimRectangularTorus extends RvPrimitive {

public double insideRadius = 0.0;

public double outsideRadius = 0.0;

public double height = 0.0;

public double angle = 0.0;

public RvPrimRectangularTorus(RvMessageManager mgr){
  super("RECTANGULAR TORUS", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvRectangularTorusItem item = new RvRectangularTorusItem(appState, project);
  item.setWithSections(true, false, false);
  // The inner radius is raised to at least 0.001, so 0 or a negative value becomes 0.001 while 0.5
  // stays 0.5.
  item.setInsideRadius_DUM(Math.max(this.insideRadius, 0.001));
  item.setOutsideRadius_DUM(this.outsideRadius);
  item.setHeight_DUM(this.height);
  item.setAngle_DUM(angle);
  item.setTransformationMatrix_DUM(transformMatrix);
  if (bCompleteCreation){
    item.doneCreating_DUM(true);
  }
  return item;
}

}
