package util.model.primitives;
import algo.gen.RvAlgo;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvSphereItem;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;

/*******************************************************************************
 * Class of an indexed mesh primitive.
 * An indexed mesh is composed of indexed groups of indexed faces.
 * Each indexed face defines a polygon by index values corresponding to the
 * vertices of the polygon.
 *******************************************************************************/
public class RvPrimIndexedMesh extends RvPrimitive
{
  /** List of the indexed groups composing the mesh. */
  public List<RvIndexedGroup> indexedGroups = new ArrayList();
  /** List of the vertices composing the mesh. */
  public List<Point3d> verticesLocal = new ArrayList<>();

  /**
   *****************************************************************************
   * Creates and returns an appropriate DeItem from the configuration describing
   * a recognized primitive (sphere, extruded volume, cone or cylinder).
   * Returns null when the configuration is null or of an unknown type.
   *****************************************************************************/
  public static RvDEItem createItem(RvConfigurationManager resultMgr, RvProject project,
                                    Mat4d transformMatrix, boolean bCompleteCreation)
  {
    if (resultMgr == null) return null;
    String type = (String) resultMgr.getConfigurationItem("TYPE");
    // The type is cast and switched on directly, so a configuration without a TYPE throws instead
    // of returning null.
    switch (type)
    {
      case "EXTRUDED":
        RvDEItem item = null;
        // The cast to double requires HEIGHT to be stored as a Double.
        double height = (double) resultMgr.getConfigurationItem("HEIGHT");
        List<Point3d> polygonCentric = resultMgr.getAsList("POLYGON_CENTRIC", Point3d.class);
        if (!RvUtil.isNullOrEmpty(polygonCentric))
        {
          List<Point3f> polygonTrans = new ArrayList<>();
          for (Point3d P : polygonCentric)
          {
            Point3d Ptrans = new Point3d(P);
            // The matrix transforms a copy, so the configuration's polygon is left unchanged.
            if (transformMatrix != null) transformMatrix.transform(Ptrans);
            polygonTrans.add(new Point3f(Ptrans));
          }
          // Height is carried as a vector along X so that the transform's scale applies to it; its
          // length is the scaled height.
          Vector3f v = new Vector3f((float) height, 0, 0);
          if (transformMatrix != null) transformMatrix.transform(v);
          double heightTrans = v.length();
          // The volume gets half the scaled height, so HEIGHT 2.0 under unit scale gives 1.0.
          item = RvDEItemHelper.createVolume(polygonTrans, 0.5 * heightTrans, project);
        }
        // Without a usable polygon the item stays null and null is returned.
        if (bCompleteCreation && item != null) item.doneCreating_DUM();
        return item;
      case "SPHERE":
        item = new RvSphereItem(null, project);
        double radius = (double) resultMgr.getConfigurationItem("RADIUS");
        Point3d C = (Point3d) resultMgr.getConfigurationItem("C");
        // The centre is transformed in place, so the stored point changes too.
        if (transformMatrix != null) transformMatrix.transform(C);
        // Radius is scaled by the matrix's scale, so a scale of 2 doubles a radius of 0.5 to 1.0.
        double scale = transformMatrix != null ? transformMatrix.getScale() : 1.0;
        radius *= scale;
        ((RvSphereItem) item).setCenter(C, project, false);
        ((RvSphereItem) item).setRadius_DUM(radius, true);
        if (bCompleteCreation) ((RvSphereItem) item).doneCreating_DUM(true);
        return item;
      case "CONE":
        item = new RvGenericConeItem(null, project);
        Mat4d mtx = (Mat4d) resultMgr.getConfigurationItem("MATRIX");
        // Sizes fall back to geometryEpsilon so a missing entry never gives a zero-sized cone.
        double diameterBottom = resultMgr.getDouble("DIAMETER BOTTOM", RvAlgoSettings.geometryEpsilon);
        double diameterTop = resultMgr.getDouble("DIAMETER TOP", RvAlgoSettings.geometryEpsilon);
        height = resultMgr.getDouble("HEIGHT", RvAlgoSettings.geometryEpsilon);
        double xTopShear = resultMgr.getDouble("XTOPSHEAR", 0.0);
        double yTopShear = resultMgr.getDouble("YTOPSHEAR", 0.0);
        double xBottomShear = resultMgr.getDouble("XBOTTOMSHEAR", 0.0);
        double yBottomShear = resultMgr.getDouble("YBOTTOMSHEAR", 0.0);
        double xOffset = resultMgr.getDouble("XOFFSET", 0.0);
        double yOffset = resultMgr.getDouble("YOFFSET", 0.0);
        // The outer transform is copied before multiplying, so the caller's matrix is left
        // unchanged.
        Mat4d globalMtx = transformMatrix != null ? new Mat4d(transformMatrix)
          : RvMatrixTransformation.createIdentityMatrix();
        // The cone's own frame is applied first, then the outer transform.
        globalMtx.mul(mtx);
        ((RvGenericConeItem) item).setDiamBottom_DUM(diameterBottom);
        ((RvGenericConeItem) item).setDiamTop_DUM(diameterTop);
        ((RvGenericConeItem) item).setHeigth_DUM(height);
        ((RvGenericConeItem) item).setXTopShear_DUM(xTopShear);
        ((RvGenericConeItem) item).setYTopShear_DUM(yTopShear);
        ((RvGenericConeItem) item).setXBottomShear_DUM(xBottomShear);
        ((RvGenericConeItem) item).setYBottomShear_DUM(yBottomShear);
        ((RvGenericConeItem) item).setXOffset_DUM(xOffset);
        ((RvGenericConeItem) item).setXOffset_DUM(yOffset);
        ((RvGenericConeItem) item).setTransformationMatrix_DUM(globalMtx);
        // Creation is completed only when asked, so callers can still adjust the item first.
        if (bCompleteCreation) ((RvGenericConeItem) item).doneCreating_DUM(true);
        return item;
      case "CYLINDER":
        item = new RvGenericCylinderItem(null, project);
        radius = (double) resultMgr.getConfigurationItem("RADIUS");
        Point3d C1 = (Point3d) resultMgr.getConfigurationItem("C1");
        Point3d C2 = (Point3d) resultMgr.getConfigurationItem("C2");
        if (transformMatrix != null)
        {
          // Both ends are transformed in place, so the stored points change as well.
          transformMatrix.transform(C1);
          transformMatrix.transform(C2);
        }
        scale = transformMatrix != null ? transformMatrix.getScale() : 1.0;
        radius *= scale;
        ((RvGenericCylinderItem) item).set_DUM(C1, C2, radius);
        if (bCompleteCreation) ((RvGenericCylinderItem) item).doneCreating_DUM();
        return item;
    }
    return null;
  }

      
  /**
   * Sphere recognition is not implemented: always returns null.
   */
  private static RvConfigurationManager checkIfMeshIsSphere(List<RvIndexedGroup> indexedGroups, Point3[] vertices, Vector3f[] normals)
  {
    if(vertices == null || vertices.length == 0)
    {
      return null;
    }
    if(vertices.length %2 ==0)
    {
      return null;
    }
    return null;
  }
  
  /**
   * Checks whether the mesh is a cylinder or a cone whose axis is one of the
   * axes of its inner centric system.
   * The used vertices must lie on two parallel circular contours (bottom and top)
   * of the same number of points; body faces are quads or triangles joining them.
   * Returns a configuration of type "CYLINDER" (RADIUS, C1, C2) or "CONE"
   * (MATRIX, DIAMETER BOTTOM, DIAMETER TOP, HEIGHT), or null.
   */
  private static RvConfigurationManager checkIfMeshIsGenericCone(
    List<RvIndexedGroup> indexedGroups, Point3[] vertices,
    Vector3f[] normals)
  {
    int i, j, k;
    // Simple null tests.
    if(RvUtil.isNullOrEmpty(vertices)) return null;
    if(RvUtil.isNullOrEmpty(normals)) return null;
    // Fewer than 16 vertices is too few to hold two circular contours, so no check is tried.
    if(vertices.length < 16) return null;
    if(normals.length < 2) return null;

    double mil = 1000; // Multiplier to convert meters to .. millimeters :)
    RvCartesianSystem cartesianInner;
    RvCartesianSystem cartesianUVN;
    cartesianInner = RvAlgo.getInnerCentricSystem(Arrays.asList(vertices));
    if(cartesianInner == null) return null;
    cartesianInner.getOrigin();

    // Compute a set of used vertices.
    // It is important because considering the vertices themselves my be
    // misleading, some vertives being only isolated and not referenced.
    Set<Integer> mapUsedVertices = new HashSet();
    for(RvIndexedGroup group : indexedGroups)
    {
      for(RvIndexedFace face : group.faces)
      {
        for(int pointIndex : face.vertexIndices)
        {
          mapUsedVertices.add(pointIndex);
        }
      }
    }

    // Compute the vertices sorted per axis and per milli value.
    Point3d[] verticesLocal = new Point3d[vertices.length];
    List<Map<Integer, List<Integer>>> pointIndicesPerAxisValue = new ArrayList();
    pointIndicesPerAxisValue.add(new HashMap<>());
    pointIndicesPerAxisValue.add(new HashMap<>());
    pointIndicesPerAxisValue.add(new HashMap<>());
    int[] uvnmilli = new int[3];
    int[] uvnmilliMin = new int[3];
    int[] uvnmilliMax = new int[3];
    double[] uvn = new double[3];
    double[] uvnMin = new double[3];
    double[] uvnMax = new double[3];
    int test = 0;
    for(i = 0; i < 3; i++)
    {
      uvnmilliMin[i] = Integer.MAX_VALUE;
      uvnmilliMax[i] = Integer.MIN_VALUE;
      uvnMin[i] = Double.POSITIVE_INFINITY;
      uvnMax[i] = Double.NEGATIVE_INFINITY;
    }
    for(i = 0; i < vertices.length; i++)
    {
      if(!mapUsedVertices.contains(i)) continue;
      verticesLocal[i] = cartesianInner.globalToLocal_3d(vertices[i]);
      uvn[0] = verticesLocal[i].x;
      uvn[1] = verticesLocal[i].y;
      uvn[2] = verticesLocal[i].z;
      // Coordinates are truncated to whole millimetres so nearly equal values share a key;
      // truncation toward zero puts values just either side of zero in the same key.
      uvnmilli[0] = (int) (mil*verticesLocal[i].x);
      uvnmilli[1] = (int) (mil*verticesLocal[i].y);
      uvnmilli[2] = (int) (mil*verticesLocal[i].z);
      for(j = 0; j < 3; j++)
      {
        if(uvnmilli[j] < uvnmilliMin[j]) uvnmilliMin[j] = uvnmilli[j];
        if(uvnmilli[j] > uvnmilliMax[j]) uvnmilliMax[j] = uvnmilli[j];
        if(uvn[j] < uvnMin[j]) uvnMin[j] = uvn[j];
        if(uvn[j] > uvnMax[j]) uvnMax[j] = uvn[j];
        // One map per local axis groups vertex indices by millimetre value along that axis.
        Map<Integer, List<Integer>> pointIndicesPerValue = pointIndicesPerAxisValue.get(j);
        List<Integer> pointIndices = pointIndicesPerValue.get(uvnmilli[j]);
        if(pointIndices == null)
        {
          pointIndices = new ArrayList();
          pointIndicesPerValue.put(uvnmilli[j], pointIndices);
        }
        pointIndices.add(i);
      }
    }

    int axisIndex = -1;
    List<Integer> piTop = null;
    List<Integer> piBottom = null;
    List<Integer> pi;

    // Loop on axis X Y or Z to find the height axis.
    for(j = 0; j < 3; j++)
    {
      Map<Integer, List<Integer>> pointIndicesPerValue = pointIndicesPerAxisValue.get(j);
      // The height axis is the one on which used vertices fall on exactly two millimetre levels;
      // other axes are skipped.
      if(pointIndicesPerValue.size() != 2) continue;
      piTop = null;
      piBottom = null;
      int milliBottom = Integer.MIN_VALUE;
      int milliTop = Integer.MIN_VALUE;
      // HashMap order is not sorted, so the smaller of the two keys is swapped into bottom as
      // entries are read.
      for(Map.Entry<Integer, List<Integer>> entry : pointIndicesPerValue.entrySet())
      {
        int milli = entry.getKey();
        if(piBottom == null)
        {
          milliBottom = milli;
          piBottom = entry.getValue();
          continue;
        }
        if(milli < milliBottom)
        {
          piTop = piBottom;
          milliTop = milliBottom;
          milliBottom = milli;
          piBottom = entry.getValue();
          continue;
        }
        milliTop = milli;
        piTop = entry.getValue();
      }
      if(piBottom == null
        || piTop == null
        || piBottom.size() != piTop.size()) continue;
      axisIndex = j;
      break;
    }
    if(axisIndex == -1
      || piBottom == null
      || piTop == null
      || piBottom.size() != piTop.size()) return null;

    // The used vertices lie on 2 levels of the height axis with the same
    // number of points; build a system whose vertical axis is the height axis.
    int indU = ((axisIndex + 1) %3);
    int indV = ((axisIndex + 2) %3);
    int indN = axisIndex;
    int indexBottom = 0;
    int indexTop = 1;
    int indexBody = 2;
    cartesianUVN = new RvCartesianSystem();
    cartesianUVN.setOrigin(cartesianInner.getOrigin());
    // The new system keeps the inner origin and takes the height axis as vertical, so the centres
    // and the cone matrix refer to it.
    cartesianUVN.setVerticalAxis(cartesianInner.getAxis_double(indN), true);
    {
      List<List<Integer>> pointIndicesSections = new ArrayList<>();
      pointIndicesSections.add(piBottom);
      pointIndicesSections.add(piTop);
      Map<Integer, Integer> sideMap = new HashMap();
      for(Integer ind : piBottom) sideMap.put(ind, indexBottom);
      for(Integer ind : piTop) sideMap.put(ind, indexTop);
      double scalMin = uvnMin[axisIndex];
      double scalMax = uvnMax[axisIndex];
      // Height comes from exact extremes, not millimetre keys, so it keeps sub-millimetre
      // precision.
      double height = scalMax-scalMin;
      double scalSide;
      double[] rayons = new double[2];
      Point3d Pcenters;
      Point3d[] centersAbs = new Point3d[2];
      int[] centreIndices = new int[2];

      // Loop on bottom and top edges that are supposed circular.
      int circleSize = 0;
      int[] nbPointsCercle = new int[2];
      for(int iSide = 0; iSide < 2; iSide++)
      {
        centreIndices[iSide] = -1;
        scalSide = (iSide==0 ? scalMin : scalMax);
        pi = pointIndicesSections.get(iSide);
        RvBoundingBox2D bb2d = new RvBoundingBox2D();
        for(Integer ind : pi)
        {
          Point3d Plocal = verticesLocal[ind];
          double u = RvUtilGeom.getCoord(Plocal, indU);
          double v = RvUtilGeom.getCoord(Plocal, indV);
          double n = RvUtilGeom.getCoord(Plocal, indN);
          // Every point of a section must round to the same millimetre level on the height axis as
          // the extreme used for that side, or the mesh is rejected.
          if ((int) (mil*n) != (int) (mil*scalSide)) return null;
          bb2d.add(u, v);
        }
        if(!RvBoundingBox2D.isValid(bb2d)) return null;
        int lengthUmilli = (int) (mil*bb2d.lengthX());
        int lengthVmilli = (int) (mil*bb2d.lengthY());
        // TOLERANCE : Mesh discretization or elliptic circle...
        if(Math.abs(lengthUmilli-lengthVmilli)>1) return null; // Not a circular edge.. not a circle in projection over U V
        double cu = bb2d.center().x;
        double cv = bb2d.center().y;
        double cn = scalSide;
        Pcenters = cartesianUVN.localToGlobal(cu, cv, cn);
        centersAbs[iSide] = Pcenters;
        int cumilli = (int) (mil*cu);
        int cvmilli = (int) (mil*cv);
        // Centres are compared in millimetres truncated toward zero, so any centre within one
        // millimetre of the axis passes.
        if(cumilli != 0 || cvmilli != 0) return null; // The side edge should be centered on the height axis.
        rayons[iSide] = 0.5*bb2d.lengthX();
        double rmilli;
        double rmilliExpected = mil*rayons[iSide];
        double umilli, vmilli;
        // TOLERANCE : 0.1*r could be still much. For a big cylinder it means big diff; for a narrow one it is a big tolerance.
        nbPointsCercle[iSide] = 0;
        for(Integer ind : pi)
        {
          Point3d Plocal = verticesLocal[ind];
          umilli = mil*RvUtilGeom.getCoord(Plocal, indU);
          vmilli = mil*RvUtilGeom.getCoord(Plocal, indV);
          rmilli = Math.sqrt((umilli-cumilli) * (umilli-cumilli)
            +(vmilli-cvmilli) * (vmilli-cvmilli));
          // A point farther than 10 percent from the expected radius rejects the mesh, so a 50 mm
          // radius accepts 45 to 55 mm.
          if(rmilli > RvAlgoSettings.EPSILON
            && Math.abs(rmilli-rmilliExpected)>0.1*rmilliExpected) return null; // Not a circle.. not a disc.
          // A point at the axis is taken as a disc centre; a second one on the same side rejects
          // the mesh.
          if(rmilli < RvAlgoSettings.EPSILON)
          {
            if(centreIndices[iSide] != -1) return null;
            centreIndices[iSide] = ind;
          }
          // The count includes a disc centre point, so both sides must have the same centre layout
          // for the counts to match.
          nbPointsCercle[iSide]++;
        }
      }
      if(nbPointsCercle[0] != nbPointsCercle[1]) return null;
      circleSize = nbPointsCercle[0];

      // Split the faces into bottom, top and body parts.
      Map<Integer, List<RvIndexedFace>> facesPerPart = new HashMap();
      Map<Integer, Integer> nbPointsPerFacePerPart = new HashMap();
      for(RvIndexedGroup group : indexedGroups)
      {
        for(RvIndexedFace face : group.faces)
        {
          // Faces are classed by their first vertex; a face reaching both contours becomes a body
          // face.
          int iSideFirstVertex = sideMap.get(face.vertexIndices.get(0));
          k = iSideFirstVertex;
          for(i = 1; i < face.vertexIndices.size(); i++)
          {
            if(sideMap.get(face.vertexIndices.get(i)) != iSideFirstVertex)
            {
              // The face has points on the other contour. It is a body face.
              k = indexBody;
              break;
            }
          }
          List<RvIndexedFace> facesThisPart = facesPerPart.get(k);
          if(facesThisPart == null)
          {
            facesThisPart = new ArrayList();
            facesPerPart.put(k, facesThisPart);
            nbPointsPerFacePerPart.put(k, face.vertexIndices.size());
          }
          // The first face of a part fixes the vertex count required of every later face in that
          // part.
          if(face.vertexIndices.size() != nbPointsPerFacePerPart.get(k))
          {
            return null; // All faces of the part should have the same number of vertices.
          }
          facesThisPart.add(face);
        }
      }
      List<RvIndexedFace> facesBottom = facesPerPart.get(indexBottom);
      List<RvIndexedFace> facesTop = facesPerPart.get(indexTop);
      List<RvIndexedFace> facesBody = facesPerPart.get(indexBody);
      // A shape with no faces joining the two contours is not a cone or cylinder.
      if(facesBody == null) return null;
      // Discs must be present on both ends or on neither.
      if(facesBottom != null
        && facesTop == null) return null; // Either both discs or none.
      if(facesBottom == null
        && facesTop != null) return null; // Same as previous one.
      if(facesBottom != null
        && facesTop != null
        && facesBottom.size() != facesTop.size()) return null; // Top and bottom discs should have the same number of faces.
      int nbPtsPerFaceBody = nbPointsPerFacePerPart.get(indexBody);
      if(nbPtsPerFaceBody != 3
        && nbPtsPerFaceBody != 4) return null; // A cone body is made of quads or triangles.
      int nbFacesBody = facesBody.size();
      // A quad body needs one face per contour point; a triangle body needs two, so 16 points need
      // 16 quads or 32 triangles.
      int nbFacesLateralesAttendues = (nbPtsPerFaceBody==4 ? circleSize : 2*circleSize);
      if(nbFacesBody != nbFacesLateralesAttendues) return null;

      RvConfigurationManager resultMgr = null;
      // Equal radii, compared as truncated millimetres, yield a cylinder given by its two centres;
      // otherwise a cone given by its local frame.
      if((int) (mil*rayons[0]) == (int) (mil*rayons[1]))
      {
        // It is a cylinder.
        resultMgr = new RvConfigurationManager();
        resultMgr.setConfigurationItem("TYPE", "CYLINDER");
        resultMgr.setConfigurationItem("RADIUS", 0.5 * (rayons[0]+rayons[1]));
        resultMgr.setConfigurationItem("C1", new Point3d(centersAbs[0]));
        resultMgr.setConfigurationItem("C2", new Point3d(centersAbs[1]));
        return resultMgr;
      }
      resultMgr = new RvConfigurationManager();
      Mat4d mtx = cartesianUVN.getTransformInnerToParent();
      resultMgr.setConfigurationItem("TYPE", "CONE");
      resultMgr.setConfigurationItem("MATRIX", mtx);
      resultMgr.setConfigurationItem("DIAMETER BOTTOM", 2.0*rayons[0]);
      resultMgr.setConfigurationItem("DIAMETER TOP", 2.0*rayons[1]);
      resultMgr.setConfigurationItem("HEIGHT", height);
      return resultMgr;
    }
  }

}// End class RvPrimIndexedMesh
