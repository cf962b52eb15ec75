package util.model.primitives;
import algo.gen.RvAlgoCluster;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvQuadCalculator;

import deviation.RvDeviationMap;
import deviation.RvDeviationMapContainer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.RvGeometryInfoManager;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;

/**
 * An indexed mesh. The vertices are all declared in the primitive, with a set of
 * 3D coordinates, possibly texture coordinates and normals. Then the faces are
 * declared in groups, by lists of indices.
 */
public class RvPrimIndexedMesh extends RvPrimitive
{
  /**
   * The groups of faces of this mesh.
   */
  public List<RvIndexedGroup> indexedGroups = new ArrayList<RvIndexedGroup>();
  
  /**
   * The vertex coordinates, in the local reference frame of the mesh.
   */
  public Points.Point3d[] tabVerticesLocal;
  
  /**
   * The texture coordinates.
   */
  public TexCoord2f[] tabTextureCoordinates = null;
  
  /**
   * The normals.
   */
  public Vectors.Vector3f[] tabNormalsLocal = null;

  /**
   * The appearances used by the faces, by material name.
   */
  public Map<String, RvAppearanceDescriptor> appearanceInfo;
  
  /**
   * Triangulates all the faces of this mesh.
   */
  public void triangulateAllFaces()
  {
    for (RvIndexedGroup group: indexedGroups)
    {
      if (RvUtil.isNullOrEmpty(group.faces)) continue;
      
      List<RvIndexedFace> trianglesThisGroup = new ArrayList<>();
      
      for (RvIndexedFace face: group.faces)
      {
        List<RvIndexedFace> triangles = triangulateFace(face);
        if (triangles == null) continue;
        
        trianglesThisGroup.addAll(triangles);
      }
      
      // Faces that yield no triangles (fewer than three vertices, or failed triangulation) are
      // dropped from the group rather than kept as they were.
      group.faces = trianglesThisGroup;      
    }
  }
  
  /**
   * Triangulates a face.<br>
   * Note that the normals or textures are not considered for the computation of
   * the triangles.
   * 
   * @param face
   *          Reference to the mesh face to triangulate.
   * @return The corresponding list of triangles, or null if the face can't be
   *         triangulated.
   */
  public List<RvIndexedFace> triangulateFace(@NotNull RvIndexedFace face)
  {
    // Local vars
    List<Integer> vIndices;
    IRvPolygonCalculator calculator;
    List<Integer> triResults;
    List<RvIndexedFace> triangles;

    
    vIndices = face.vertexIndices;
    // A face with fewer than three vertices cannot be triangulated, and null tells the caller to
    // drop it.
    if (vIndices == null || vIndices.size() < 3) return null;
    
    triangles = new ArrayList<>();
    if (vIndices.size() == 3)
    {
      // A triangle is copied rather than returned as is, so the result never shares the face
      // instance with the source group.
      triangles.add(new RvIndexedFace(face));
      return triangles;
    }
    
    // Pick a calculator depending on the number of vertices
    calculator = null;
    if (vIndices.size() == 4)
    {
      // Quad
      calculator = new RvQuadCalculator(tabVerticesLocal[vIndices.get(0)],
          tabVerticesLocal[vIndices.get(1)], tabVerticesLocal[vIndices.get(2)], tabVerticesLocal[vIndices.get(3)]);
    }
    
    else
    {
      List<Points.Point3d> polygon = new ArrayList<>();
      for (int vInd: vIndices)
      {
        polygon.add(tabVerticesLocal[vInd]);
      }
      // Every vertex index must be a valid position in tabVerticesLocal, otherwise the lookup
      // above throws.
      calculator = new RvAlgoPolygonParameters(polygon, false);
    }
    if (calculator == null) return null;
    
    triResults = calculator.triangulate(true);
    if (triResults == null) return null;
    
    // The calculator returns a flat list of positions within the face, three per triangle; e.g. a
    // quad 0-1-2-3 may give [0,1,2, 0,2,3], i.e. 2 triangles. Any trailing entries short of a full
    // triple are ignored by the integer division.
    int nbTri = triResults.size() / 3, index1, index2, index3;
    RvIndexedFace triangle;
    
    for (int i = 0; i < nbTri; i++)
    {
      index1 = triResults.get(3 * i);
      index2 = triResults.get(3 * i + 1);
      index3 = triResults.get(3 * i + 2);
      
      triangle = new RvIndexedFace();
      triangle.material = face.getMaterial();
      triangle.setUserData(face.getUserData());
      // Triangle results are positions in the face's vertex list, not mesh vertex indices, so they
      // are mapped back through vIndices. The same positions index the normal and texture lists,
      // which must therefore be as long as the vertex list.
      triangle.addVertexIndex(vIndices.get(index1));
      triangle.addVertexIndex(vIndices.get(index2));
      triangle.addVertexIndex(vIndices.get(index3));

      if (face.normalIndices != null)
      {
        triangle.addNormalIndex(face.normalIndices.get(index1));
        triangle.addNormalIndex(face.normalIndices.get(index2));
        triangle.addNormalIndex(face.normalIndices.get(index3));
      }
      
      if (face.textureCoordinateIndices != null)
      {
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index1));
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index2));
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index3));
      }
      
      triangles.add(triangle);
    }
    
    return triangles;
  }
  
  private static void unitTestConvertMeshToCones()
  {
    // Local vars
    boolean bCylinder, bWithSection;
    double height, diameterTop, diameterBottom, dimMin, xOffset, yOffset;
    double heightMin = 5.0e-3, diameterMin = 5.0e-3, diameterBottomFound, diameterTopFound, heightFound, xOffsetFound, yOffsetFound;
    double diameterBottomFoundLocal, diameterTopFoundLocal;
    Points.Point3d C1, C2;
    String msgStr;
    String typeFound;
    RvConfigurationManager resultMgr;
    Matrices.Mat4d mtx, mtxInv;
    Vectors.Vector3d fromBottomToTop, fromBottomToTopLocal;
    RvPrimIndexedMesh prim;
    RvAlgoConeParameters params;
    
    // Set up a random number generator
    long seed = 0;
    // A fixed seed makes every run produce the same 5000 shapes, so a reported iteration number
    // can be reproduced.
    Random generator = new Random(seed);
    
    // Perform 5000 tests
    int iter, nbIter = 5000;
    Rvlog.logger.debug("Starting (nbIter = " + nbIter + ")");
    for (iter = 0; iter < nbIter; iter++)
    {
      // Randomly generate values for:
      // - length
      // - cone or cylinder
      // - bottom diameter
      // - top diameter
      // - xOffset = 0.1 times the smallest dimension * a number between -1 and +1
      // - yOffset = 0.1 times the smallest dimension * a number between -1 and +1
      // - with section at the end or not
      bCylinder = generator.nextDouble() > 0.5;
      bWithSection = generator.nextDouble() > 0.5;
      // Dimensions are clamped to at least 5e-3 so that no degenerate shape with zero height or
      // diameter is generated.
      height = Math.max(generator.nextDouble(), heightMin);
      diameterBottom = Math.max( generator.nextDouble(), diameterMin);
      diameterTop = bCylinder ? diameterBottom : Math.max(generator.nextDouble(), diameterMin);
      dimMin = Math.min(Math.min(diameterBottom, diameterTop), height);
      xOffset = bCylinder ? 0.0 : (-1.0 + 2.0 * generator.nextDouble()) * 0.1 * dimMin;
      yOffset = bCylinder ? 0.0 : (-1.0 + 2.0 * generator.nextDouble()) * 0.1 * dimMin;
      
      // No offset for now
      xOffset = 0.0;
      yOffset = 0.0;
      
      // Generate the mesh
      prim = null;
      if (bCylinder)
      {
        boolean[] bWithSections = new boolean[2];
        bWithSections[0] = bWithSection;
        bWithSections[1] = bWithSection;
        prim = RvPrimCylinder.getCylinderMesh(0.5f * (float) diameterBottom, (float) height, 24, bWithSections);
      }
      
      else
      {
        params = RvAlgoConeParameters.getConeParameters((float) diameterTop, (float) diameterBottom, (float) xOffset,
            (float) yOffset, (float) height, 0f, 0f, 0f, 0f, 24);
        if (params == null)
        {
          msgStr = "Iteration " + (iter+1) + ": Unable to generate cone parameters with these values : diameters = ("
              + diameterBottom + ", " + diameterTop + "), offsets = (" + xOffset + ", " + yOffset + "), height = " + height;
          Rvlog.logger.error(msgStr);
          continue;
        }
        boolean[] bWithLids = new boolean[2];
        bWithLids[0] = bWithSection;
        bWithLids[1] = bWithSection;
        prim = params.getMesh(bWithLids);
      }
      
      // Find out if it contains a cone or a cylinder
      resultMgr = checkIfMeshIsGenericCone(prim.indexedGroups, prim.tabVerticesLocal, prim.tabNormalsLocal);
      
      // If we didn't find either a cone or a cylinder, maybe something went wrong
      if (resultMgr != null)
      {
        // If we found a cylinder, maybe something went wrong?
        typeFound = resultMgr.getString("TYPE", "");
        if ("CYLINDER".equals(typeFound))
        {
          diameterBottomFound = 2.0 * resultMgr.getDouble("RADIUS", 0.0);
          C1 = (Points.Point3d) resultMgr.getConfigurationItem("C1");
          C2 = (Points.Point3d) resultMgr.getConfigurationItem("C2");
          heightFound= RvUtilGeom.distance(C1, C2);
          
          // Check the geometric values
          if (Math.abs(diameterBottomFound - diameterBottom) > RvAlgoSettings.geometryEpsilon
              || Math.abs(heightFound - height) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cylinder D = " + getStringDoubleNoUnit(diameterBottomFound) + ", h = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is D = " + getStringDoubleNoUnit(diameterBottom) + ", h = " + getStringDoubleNoUnit(height);
            Rvlog.logger.error(msgStr);
          }
          
          // Check if we found a cylinder instead of a cone
          if (!bCylinder && Math.abs(diameterTop - diameterBottom) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cylinder D = " + getStringDoubleNoUnit(diameterBottomFound) + ", h = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is NOT a cylinder";
            Rvlog.logger.error(msgStr);
          }
        }
        
        // If we found a cone, check its diameters and offsets
        else if ("CONE".equals(typeFound))
        {
          mtx = (Matrices.Mat4d) resultMgr.getConfigurationItem("MATRIX");
          diameterBottomFoundLocal = resultMgr.getDouble("DIAMETER BOTTOM", 0.0);
          diameterTopFoundLocal = resultMgr.getDouble("DIAMETER TOP", 0.0);
          heightFound = resultMgr.getDouble("HEIGHT", 0.0);
          xOffsetFound = resultMgr.getDouble("XOFFSET", 0.0);
          yOffsetFound = resultMgr.getDouble("YOFFSET", 0.0);

          // Transform the pure up vector in the cone descriptor local
          // frame to calculate which one is on top.
          fromBottomToTop = new Vectors.Vector3d(0.0, 0.0, 1.0);
          mtxInv = new Matrices.Mat4d(mtx);
          mtxInv.invert();
          fromBottomToTopLocal = new Vectors.Vector3d(fromBottomToTop);
          mtxInv.transform(fromBottomToTopLocal);
          
          // If the up vector points downwards in the local frame, the bottom
          // and top diameters of the cone descriptor are swapped
          diameterBottomFound = (fromBottomToTopLocal.z < 0.0) ? diameterTopFoundLocal : diameterBottomFoundLocal;
          diameterTopFound = (fromBottomToTopLocal.z < 0.0) ? diameterBottomFoundLocal : diameterTopFoundLocal;
          
          // Check the geometric values
          if (Math.abs(diameterBottomFound - diameterBottom) > RvAlgoSettings.geometryEpsilon
              || Math.abs(diameterTopFound - diameterTop) > RvAlgoSettings.geometryEpsilon
              || Math.abs(xOffsetFound - xOffset) > RvAlgoSettings.geometryEpsilon
              || Math.abs(yOffsetFound - yOffset) > RvAlgoSettings.geometryEpsilon
              || Math.abs(heightFound - height) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cone ";
            msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottomFound) + ", ";
            msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTopFound) + ", ";
            msgStr += "xOffset = " + getStringDoubleNoUnit(xOffsetFound) + ", ";
            msgStr += "yOffset = " + getStringDoubleNoUnit(yOffsetFound) + ", ";
            msgStr += "height = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is ";
            msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottom) + ", ";
            msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTop) + ", ";
            msgStr += "xOffset = " + getStringDoubleNoUnit(xOffset) + ", ";
            msgStr += "yOffset = " + getStringDoubleNoUnit(yOffset) + ", ";
            msgStr += "height = " + getStringDoubleNoUnit(height);
            Rvlog.logger.error(msgStr);
          }
        }
        
        else
        {
          Rvlog.logger.error("Iteration n°" + (iter + 1) + ": Found a result of unknown type " + typeFound);
        }
      }
      
      else
      {
        msgStr = "Iteration n°" + (iter + 1) + ": We didn't find a cone or cylinder, SRC was a " + (bCylinder ? "CYLINDER" : "CONE") + ", ";
        if (bCylinder)
        {
          msgStr += "D = " + getStringDoubleNoUnit(diameterBottom) + ", h = " + getStringDoubleNoUnit(height);
        }
        
        else
        {
          msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottom) + ", ";
          msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTop) + ", ";
          msgStr += "xOffset = " + getStringDoubleNoUnit(xOffset) + ", ";
          msgStr += "yOffset = " + getStringDoubleNoUnit(yOffset) + ", ";
          msgStr += "height = " + getStringDoubleNoUnit(height);
        }
        
        Rvlog.logger.error(msgStr);
      }
    }
    
    Rvlog.logger.debug("Done");
  }
  
  private static String getStringDoubleNoUnit(double val, int nbDecimals)
  {
    // The decimal count goes straight into the format pattern, so it must not be negative.
    return String.format("%." + nbDecimals + "f", val);
  }
  
  private static String getStringDoubleNoUnit(double val)
  {
    return String.format("%.3f", val);
  }
  
  /**
   * Runs the unit test of the cone and cylinder detection.
   */
  public static void main(String[] args)
  {
    unitTestConvertMeshToCones();
  }
  
  /**
   * Creates the instances that will be displayed in a scene graph thanks to a geometry info manager.
   * 
   * @param name
   *          The name of the geometry that will be created.
   * @param bKeepEmbeddedAppearances
   *          A flag passed to the geometry manager to know if the appearances
   *          declared in this mesh are kept.
   * @param bIsWireframe
   *          If the geometry will be displayed as a wireframe.
   * @return A list of instances whose size depends on the number of appearances
   *         used in this mesh, or null if there is no geometry.
   */
  public List<RvGeometryInstance> createGeometry(String name, boolean bKeepEmbeddedAppearances, boolean bIsWireframe)
  {
    List<RvGeometryInfoManager> geometryInfoManagers;
    
    // Create the geometry
    geometryInfoManagers = new ArrayList<RvGeometryInfoManager>();
    try
    {
      // Construction failures are logged at debug level only and then treated as having no
      // geometry, so the method returns null.
      RvGeometryInfoManager geomInfo = new RvGeometryInfoManager(indexedGroups, tabVerticesLocal, tabTextureCoordinates, tabNormalsLocal, appearanceInfo);
      if (geomInfo.hasVertices())
        geometryInfoManagers.add(geomInfo);
    } catch (Exception e)
    {
      Rvlog.logger.debug(Rvlog.toString(e));
    }
    // Null is returned when the manager could not be built or had no vertices.
    if (RvUtil.isNullOrEmpty(geometryInfoManagers))
      return null;
    
    return RvGeometryManager.createMeshGeometry(geometryInfoManagers, bKeepEmbeddedAppearances, name, bIsWireframe);
  }

  public void attachDeviationMaps(@NotNull Map<Integer, RvDeviationMap> deviationMaps, double deviationTolerance, double deviationLimit, Path resultDir)
  {
    // Local vars
    appearanceInfo = new HashMap<>();
    List<TexCoord2f> texCoords = new ArrayList<>();
    
    // For each face, set the texture coordinates
    RvDeviationMapContainer container = new RvDeviationMapContainer(deviationMaps.values(), resultDir);
    container.createTexturesInFolder(deviationTolerance, deviationLimit);
    
    RvMutable.Int indexF = new RvMutable.Int();
    
    // The face counter must advance for every face, with or without a map, because map keys are
    // face positions in forAllFaces order.
    forAllFaces((face) ->
    {
      // Get the corresponding deviation map
      RvDeviationMap deviationMap = deviationMaps.get(indexF.get());
      if (deviationMap != null)
      {
        // Get the corresponding appearance and texture dimensions
        Pair<RvAppearanceDescriptor, Points.Point2i> textureInfo = container.getTextureInfo(deviationMap);
        RvAppearanceDescriptor currentAppearance = textureInfo.getKey();
        Points.Point2i dim = textureInfo.getValue();
        
        // Register the name of the appearance for this face
        face.material = currentAppearance.getName();
        
        // Add the current appearance to the appearance map of this object
        appearanceInfo.put(face.material, currentAppearance);
        
        // Create the texture coordinates
        face.textureCoordinateIndices = new ArrayList<>();
        RvBoundingBox2D bb = new RvBoundingBox2D();
        
        // Add the texture coordinates
        for (int vertexPos = 0; vertexPos < face.vertexIndices.size(); ++vertexPos)
        {
          Points.Point3d P = tabVerticesLocal[face.vertexIndices.get(vertexPos)];
          Points.Point2f uv = deviationMap.getTextureProjectionCoordinates(P, dim.x, dim.y);
          texCoords.add(new TexCoord2f(uv));
          // Each vertex of each face gets its own new texture coordinate, even when vertices are
          // shared, so the coordinates appended here are indexed from zero in order of creation.
          face.textureCoordinateIndices.add(texCoords.size() - 1);
          bb.add(uv);
        }
        
        face.setUserData(deviationMap);
        
        // Debug hook for unusually large texture coordinate ranges
        if(bb.lengthMax() > 500)
        {
          RvDebug.doNothing();
        }
      }
      
      // Incremented outside the if so that faces without a deviation map still consume their
      // index.
      indexF.increment();
    }
    );
    
    // Register the texture coordinates if there are any
    if (!RvUtil.isNullOrEmpty(texCoords))
    {
      // The texture array is only replaced when at least one face got a deviation map; otherwise
      // the previous coordinates are kept.
      metadataset.addMetadata("APP IS CUSTOM", "1");
      tabTextureCoordinates = new TexCoord2f[texCoords.size()];
      for (int i = 0; i < texCoords.size(); ++i)
      {
        tabTextureCoordinates[i] = texCoords.get(i);
      }
    }    
  }

  
  /**
   * Splits out clusters of elongated quads (aspect ratio at least 20) that share vertices and have
   * at least 12 vertices. Each cluster becomes its own mesh under the "MESH" key. Returns null
   * when no faces, quads or clusters qualify.
   */
  public Map<String, List<RvPrimitive>> clusterize()
  {
    double aspectRatio = 20;
    
    Map<Integer, RvIndexedFace> allTheFaces = new HashMap<>();
    RvMutable.Int faceCtr = new RvMutable.Int();
    faceCtr.set(0);
    Consumer<RvIndexedFace> actionGetFaceIndices = (face) ->
      {
        // Faces are keyed by their position in forAllFaces order.
        allTheFaces.put(faceCtr.get(), face);
        faceCtr.increment();
      };

    forAllFaces(actionGetFaceIndices);
    
    if (allTheFaces.size() == 0)
      return null;
    
    // Get the quads first
    Pair<Map<RvIndexedFace, List<Integer>>, Map<Integer, RvIndexedFace>> quadsAndTriangles
      = getAllQuads(allTheFaces, true);
    Map<RvIndexedFace, List<Integer>> quads = quadsAndTriangles.getKey();
    Map<Integer, RvIndexedFace> triangles = quadsAndTriangles.getValue();
    
    // Nothing to do without quads
    if (quads.size() == 0)
      return null;
    
    /*
     * Retain the quads with a high aspect ratio and, for each of their
     * vertices, register the faces connected to it, taking the vertex index
     * as a key.
     */
    List<RvIndexedFace> retainedQuads = new ArrayList<>();
    // Only vertices of the retained quads appear here, so clustering is limited to those quads.
    Map<Integer, List<RvIndexedFace>> mapVertexConnexions = (new HashMap<>());
    for (Map.Entry<RvIndexedFace, List<Integer>> entry: quads.entrySet())
    {
      RvIndexedFace face = entry.getKey();
      registerIfRemarkableQuad(face, aspectRatio, retainedQuads, mapVertexConnexions);
    }
    
    if (retainedQuads.size() == 0)
      return null;
    
    // For each registered vertex, make a set of the other vertices it is connected to
    // (this will allow to check for clusters using an algorithm which makes the propagation from
    // vertex to vertex along the connexions)
    Map<Integer, Set<Integer>> mapVertexConnexionsLevel1 = new HashMap<>();
    Set<Integer> connectedVerticesExclusive;
    int vindex;
    for (Map.Entry<Integer, List<RvIndexedFace>> entry: mapVertexConnexions.entrySet())
    {
      vindex = entry.getKey();
      List<RvIndexedFace> faces = entry.getValue();
      connectedVerticesExclusive = new HashSet<>();
      mapVertexConnexionsLevel1.put(vindex, connectedVerticesExclusive);
      for (RvIndexedFace face: faces)
      {
        for (int vind: face.vertexIndices)
        {
          // A vertex is excluded from its own neighbour set, so the adjacency holds no self loops.
          if (vind != vindex)
          {
            connectedVerticesExclusive.add(vind);
          }
        }
      }
    }
    
    // Now find the isolated clusters
    List<Set<Integer>> vertexClusters = RvAlgoCluster.findClusters(mapVertexConnexionsLevel1);
    if (RvUtil.isNullOrEmpty(vertexClusters))
      return null;
    
    // Retain the clusters that have enough vertices
    List<Set<Integer>> possibleCylVertexClusters = new ArrayList<>();
    for (Set<Integer> cluster: vertexClusters)
    {
      // Clusters with fewer than 12 vertices are discarded, as too small to be considered here.
      if (cluster.size() >= 12)
      {
        possibleCylVertexClusters.add(cluster);
      }
    }

    // Stop if no cluster is large enough
    if (RvUtil.isNullOrEmpty(possibleCylVertexClusters))
      return null;
    
    // Find all the faces that belong to those clusters
    Map<Integer, Pair<Set<Integer>, Set<RvIndexedFace>>> mapClusters = new HashMap<>();
    for (int i = 0; i < possibleCylVertexClusters.size(); i++)
    {
      Set<Integer> vertexCluster = possibleCylVertexClusters.get(i);
      Set<RvIndexedFace> facesThisCluster = new HashSet<>();
      for (int vind: vertexCluster)
      {
        List<RvIndexedFace> facesConnectedToVertex = mapVertexConnexions.get(vind);
        if (RvUtil.isNullOrEmpty(facesConnectedToVertex))
          continue;
        
        // A set is used because a face touching several cluster vertices would otherwise be added
        // once per vertex.
        facesThisCluster.addAll(facesConnectedToVertex);
      }
      
      mapClusters.put(i, new Pair<Set<Integer>, Set<RvIndexedFace>>(vertexCluster, facesThisCluster));
    }
    
    // Now split the object into several primitives, according to how they turned out to be clusterized
    Map<String, List<RvPrimitive>> mapClusterPrims = new HashMap<>();
    // The "MESH" entry is created up front, so the lookup below always finds it and the map can
    // hold an empty list when every cluster is skipped.
    mapClusterPrims.put("MESH", new ArrayList<RvPrimitive>());
    int clusterIndex;
    Pair<Set<Integer>, Set<RvIndexedFace>> cluster;
    Set<Integer> clusterVertices;
    Set<RvIndexedFace> clusterFaces;
    for (Map.Entry<Integer, Pair<Set<Integer>, Set<RvIndexedFace>>> entry: mapClusters.entrySet())
    {
      clusterIndex = entry.getKey();
      cluster = entry.getValue();
      clusterVertices = cluster.getKey();
      clusterFaces = cluster.getValue();
      
      if (RvUtil.isNullOrEmpty(clusterVertices) || RvUtil.isNullOrEmpty(clusterFaces))
        continue;
      
      // The cluster mesh copies the vertex coordinates and shares the parent transformation, so
      // its local coordinates stay in the same frame.
      RvPrimIndexedMesh clusterMesh = new RvPrimIndexedMesh(null);
      clusterMesh.setTransformationMatrix(getTransformMatrix());
      
      // Create the vertices of the cluster mesh and remember the correspondence
      Map<Integer, Integer> mapVertexIndirection = new HashMap<Integer, Integer>();
      clusterMesh.tabVerticesLocal = new Points.Point3d[clusterVertices.size()];
      int ctr = 0;
      for (int vind: clusterVertices)
      {
        // Vertex order follows the set's iteration order; mapVertexIndirection records each old
        // index's new position for the faces below.
        clusterMesh.tabVerticesLocal[ctr] = new Points.Point3d(tabVerticesLocal[vind]);
        mapVertexIndirection.put(vind, ctr);
        ctr++;
      }
      
      // Create a new indexed group for the cluster
      clusterMesh.indexedGroups = new ArrayList<RvIndexedGroup>();
      RvIndexedGroup newGroup = new RvIndexedGroup("cluster " + clusterIndex);
      clusterMesh.indexedGroups.add(newGroup);
      
      // For each face, create a new list of vertex indices
      for (RvIndexedFace face: clusterFaces)
      {
        // Only vertex indices are carried over; materials, normals and texture indices are not.
        RvIndexedFace newFace = new RvIndexedFace();
        newFace.vertexIndices = new ArrayList<Integer>();
        for (int vind: face.vertexIndices)
        {
          // Every face vertex must belong to the cluster, otherwise get returns null and the
          // vertex list holds a null entry.
          newFace.vertexIndices.add(mapVertexIndirection.get(vind));
        }
        newGroup.addFace(newFace);
      }

      // Finally compile the mesh in order to create the geometry properly
      clusterMesh.compile();
      
      // Add it to the map result
      String key = "MESH";
      List<RvPrimitive> primsOfThisType = mapClusterPrims.get(key);
      if (primsOfThisType == null)
      {
        primsOfThisType = new ArrayList<RvPrimitive>();
        mapClusterPrims.put(key, primsOfThisType);
      }
      primsOfThisType.add(clusterMesh);      
    }
    
    return mapClusterPrims;
  }

}
