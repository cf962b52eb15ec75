/*
 * Turns a cylinder primitive (height, diameter and the inherited transformMatrix) into a cylinder
 * item in transformed space, and offers a deprecated static builder for a polygon mesh of a
 * cylinder. The item path transforms two axis end points and a diameter vector, then hands them to
 * the item. The mesh path lays a top and a bottom ring of vertices around the Y axis and joins
 * them with quad side faces and optional lid faces. It then compiles the mesh.
 */
package util.model.primitives;

import algo.detection.RvAlgoCircle;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvMessageManager;

public class RvPrimCylinder extends RvPrimitive {

public double height = 0.0;

public double diameter = 0.0;

public RvPrimCylinder(RvMessageManager mgr){
  super("CYLINDER", mgr);
}

@Override
protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,
                                 RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
  RvGenericCylinderItem item = null;
  try{
    item = new RvGenericCylinderItem(appState, project);
    // zero height is not allowed
    if (this.height == 0){
      // The field itself is overwritten, so later reads of height also see 1e-6.
      this.height = 1.e-6;
    }
    double cylinderLength = this.height; // in local coords
    // The diameter goes through the transform as a vector along local x, so the radius passed on
    // is measured after the transform.
    Vector3d V = new Vector3d(diameter, 0.0, 0.0);
    transformMatrix.transform(V);
    // The axis end points lie on local z, centred on the origin; for height 4 they are (0,0,-2)
    // and (0,0,2) before transforming.
    Point3d C1 = new Point3d(0.0, 0.0, -cylinderLength / 2.0);
    transformMatrix.transform(C1);
    Point3d C2 = new Point3d(0.0, 0.0, cylinderLength / 2.0);
    transformMatrix.transform(C2);

    // The radius is half the transformed diameter length, e.g. diameter 3 under an identity matrix
    // gives 1.5; doneCreating_DUM is left to the caller when bCompleteCreation is false.
    item.set_DUM(C1, C2, 0.5 * V.length());
    if (bCompleteCreation){
      item.doneCreating_DUM();
    }
  }
  catch (Exception e){
    Rvlog.logger.error("Unable to create item of type RvGenericCylinderItem ");
  }
  return item;
}

@Deprecated
public static RvPrimIndexedMesh getCylinderMesh(float radius, float height, int nbSubdivSectionDefault, boolean[] bWithLids) {

  // The array sizes and indices below expect this list to hold exactly nbSubdivSectionDefault
  // points.
  List<Point2f> unitCircle = RvAlgoCircle.getUnitCircle(nbSubdivSectionDefault);

  List<Point3f> CircleBottom = new ArrayList<>();
  List<Point3f> CircleTop = new ArrayList<>();

  for (Point2f pt : unitCircle){
    CircleBottom.add(new Point3f(radius * pt.x, -0.5f * height, radius * pt.y));
    CircleTop.add(new Point3f(radius * pt.x, 0.5f * height, radius * pt.y));
  }

  // creation des normales
  Point3f bottomCenter = new Point3f(0.0f, -0.5f * height, 0.0f);
  Vector3f[] lesNormales = new Vector3f[nbSubdivSectionDefault + 2];
  int ctr = 0;
  for (Point3f P : CircleBottom){
    // Bottom points share the centre's y, so each normal is a horizontal radial unit vector,
    // reused by both rings.
    lesNormales[ctr] = RvUtilGeom.vecteurUnitaire(bottomCenter, P);
    ctr++;
  }
  lesNormales[nbSubdivSectionDefault] = new Vector3f(0.0f, 1.0f, 0.0f); // top
  lesNormales[nbSubdivSectionDefault + 1] = new Vector3f(0.0f, -1.0f, 0.0f); //  bottom

  // creation des points
  Point3d[] lesPoints = new Point3d[2 * nbSubdivSectionDefault];
  // Vertex layout: indices 0..n-1 are the top ring, n..2n-1 the bottom ring, with the same angular
  // order.
  for (int i = 0; i < nbSubdivSectionDefault; i++){
    lesPoints[i] = new Point3d(CircleTop.get(i));
    lesPoints[nbSubdivSectionDefault + i] = new Point3d(CircleBottom.get(i));
  }

  // creation du maillage
  RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
  prim.tabVerticesLocal = lesPoints;
  prim.tabNormalsLocal = lesNormales;

  // Le group contient toutes les faces
  prim.indexedGroups = new ArrayList<>();
  RvIndexedGroup group = new RvIndexedGroup("");
  prim.indexedGroups.add(group);

  // a partir de l'index 0: faces de la surface cylindrique
  for (int i = 0; i < nbSubdivSectionDefault; i++){
    RvIndexedFace face = new RvIndexedFace();
    group.addFace(face);
    face.addVertexIndex(i);
    face.addNormalIndex(i);
    // Each side quad is top i, top i+1, bottom i+1, bottom i; the modulo closes the ring, e.g.
    // n=8, i=7 gives 7, 0, 8, 15.
    face.addVertexIndex((i + 1) % nbSubdivSectionDefault);
    face.addNormalIndex((i + 1) % nbSubdivSectionDefault);
    face.addVertexIndex(nbSubdivSectionDefault + (i + 1) % nbSubdivSectionDefault);
    face.addNormalIndex((i + 1) % nbSubdivSectionDefault);

    // vertex 3
    face.addVertexIndex(nbSubdivSectionDefault + i);
    face.addNormalIndex(i);
  }

  // eventuellement: faces du fond et du top
  boolean bWithBottom = bWithLids == null ? true : bWithLids[0];
  boolean bWithTop = bWithLids == null ? true : bWithLids[1];
  if (bWithBottom){
    RvIndexedFace face = new RvIndexedFace();
    group.addFace(face);
    
    for (int j = 0; j < nbSubdivSectionDefault; j++){
      face.addVertexIndex(nbSubdivSectionDefault + j);
      face.addNormalIndex(nbSubdivSectionDefault + 1);
    }
  }

  if (bWithTop){
    RvIndexedFace face = new RvIndexedFace();
    group.addFace(face);
    
    for (int j = 0; j < nbSubdivSectionDefault; j++){
      // The top ring is walked in reverse so that its winding is opposite to the bottom lid.
      face.addVertexIndex(nbSubdivSectionDefault - 1 - j);
      face.addNormalIndex(nbSubdivSectionDefault);
    }
  }

  prim.compile();
  return prim;
}


}
