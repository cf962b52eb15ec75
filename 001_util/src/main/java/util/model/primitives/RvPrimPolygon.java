/*
 * Wraps a planar outline, an outer contour followed by hole rings held in local coordinates, and
 * converts it into a line item. The item is flagged either as a rectangle or as a general surface.
 * getContour gives the first ring either as stored or as transformed copies. createDEItem_ uses
 * the local contour for the rectangle test and hands the item a transformed copy of every ring.
 */
package util.model.primitives;

import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import settings.RvAlgoSettings;

import tuples.Points.Point3f;

import util.gen.RvArrayPoint3f;
import util.gen.RvUtil;
import util.orga.RvMessageManager;

public class RvPrimPolygon extends RvPrimitive {

  /**
   * Entry 0 is read as the outer contour; any further entries are passed along with it as the
   * remaining rings.
   */
  public List<RvArrayPoint3f> contourAndHoles = null;

  public RvPrimPolygon(RvMessageManager mgr) {
    super("POLYGON", mgr);
  }

  public void clear() {
    this.contourAndHoles = null;
  }

  public List<Point3f> getContour(boolean bInLocalSystem) {

    // A null or empty list yields null.
    List<Point3f> localContour = RvUtil.isNullOrEmpty(contourAndHoles) ? null : contourAndHoles.get(0)
        .get();
    if (localContour == null){
      return null;
    }

    if (bInLocalSystem){
      return localContour;
    }

    // Points are copied before transforming, so the stored local points stay unchanged.
    List<Point3f> contour = new ArrayList<>();
    for (Point3f Plocal : localContour){
      Point3f P = new Point3f(Plocal);
      transformMatrix.transform(P);
      contour.add(P);
    }
    return contour;
  }

  @Override
  public RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project,
      boolean bCompleteCreation, boolean bTryToOptimize) {

    RvLineItem item = new RvLineItem(appState, project);
    String params = "";

    // si c'est un rectangle, faut le creer rectangle!
    if (RvRectangleCalculator.isRectangle(getContour(true), RvAlgoSettings.geometryTolerance)
        && (contourAndHoles.size() == 1)){
      params = "isRectangle" + ":1";
    }
    else{
      params = "isSurface" + ":1";
    }

    item.setParameters_DUM(params);

    // transforme les points en coords absolues
    ArrayList<RvArrayPoint3f> contourAndHoles_abs = new ArrayList<>();
    for (RvArrayPoint3f lst : contourAndHoles){
      RvArrayPoint3f lst_abs = new RvArrayPoint3f();
      contourAndHoles_abs.add(lst_abs);
      for (int i = 0; i < lst.size(); i++){
        Point3f P = new Point3f(lst.get(i));
        transformMatrix.transform(P);
        lst_abs.add(P);
      }
    }

    item.setContourAndHoles_DUM(contourAndHoles_abs);

    if (bCompleteCreation){
      item.doneCreating_DUM();
    }
    return item;
  }

}
