package util.model.primitives;
import algo.gen.RvAlgo;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;
import tuples.Points;
import tuples.Vectors;
import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.pointcloud.RvPointCloudNormalCalculator;

/**
 * Assez generique : correspond à tout type de mesh supportant une topologie de faces indexees
  */
public class RvPrimIndexedMesh extends RvPrimitive
{

  public List<RvIndexedGroup> indexedGroups = new ArrayList<>(); // groupes de faces indexées
  public Points.Point3d[] tabVerticesLocal;


  /**
   * Keeps a 4-vertex face only when its in-plane bounding box has an elongation of at least
   * aspectRatio, i.e. max side >= aspectRatio * min side. For example, with aspectRatio 3, a 1 x 3
   * face passes and a 1 x 2 face does not. When kept, the face is appended to retainedQuads and
   * registered under each of its vertex indices in mapVertexConnexions.
   */
  private void registerIfRemarkableQuad(@NotNull RvIndexedFace face, double aspectRatio,
      @NotNull List<RvIndexedFace> retainedQuads, @NotNull Map<Integer,List<RvIndexedFace>> mapVertexConnexions)
  {
    List<Integer> vindices = face.vertexIndices;
    if(vindices.size()!=4) return;

    List<Points.Point3d> polygon = new ArrayList<>();
    for (int vind: vindices)
    {
      polygon.add(tabVerticesLocal[vind]);
    }

    IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(polygon,false);
    if(!polyParam.isValid())
    {
      return;
    }

    List<Points.Point3d> polygonInner = new ArrayList<>();
    // The vertices are read back from polyParam with the true flag rather than reused from the
    // input, so the box is measured on the polygon as the calculator represents it.
    for (int k=0; k<polyParam.nbVertices(); k++)
      polygonInner.add(polyParam.getVertex(k,true));

    RvCartesianSystem innerSys = RvAlgo.getInnerCentricSystem(polygonInner, RvUtilGeom.axisZ());
    if(innerSys==null) return;

    RvBoundingBox2D faceInnerBB = new RvBoundingBox2D();
    for(Points.Point3d Pinner: polygonInner)
    {
      faceInnerBB.add(innerSys.getLocalX(Pinner),innerSys.getLocalY(Pinner));
    }
    if(!RvBoundingBox2D.isValid(faceInnerBB)) return;

    double length1 = faceInnerBB.lengthX();
    double length2 = faceInnerBB.lengthY();

    double lengthMin = Math.min(length1,length2);
    double lengthMax = Math.max(length1,length2);

    // A zero width means the face is degenerate in the plane. Dividing the test by it is avoided
    // and the face is rejected.
    if (lengthMin == 0.)
    {
      Rvlog.errors("face => length min is 0 !!!");
      return;
    }

    // The test is done by multiplication, not as a ratio, so a zero lengthMin can never cause a
    // division.
    if(lengthMax<aspectRatio*lengthMin) return;

    // face is a remarkable quad !

    retainedQuads.add(face);

    for (int vind: vindices)
    {
      List<RvIndexedFace> connexions = mapVertexConnexions.get(vind);
      if(connexions==null)
      {
        connexions = new ArrayList<>();
        mapVertexConnexions.put(vind,connexions);
      }
      connexions.add(face);
    }


  }

  /**
   * @return : deux tableaux, le premier dont la clef est un quad, et la valeur la liste des indices de triangles concernés,
   * et le second, la liste des triangles
   */
  private Pair<Map<RvIndexedFace,List<Integer>>,Map<Integer,RvIndexedFace>> getAllQuads(
      @NotNull Map<Integer,RvIndexedFace> allTheFaces, boolean bAlsoIdentifyFromTriangles)
  {

    double colinearityAngularThreshold = RvUtilGeom.deg2rad( 0.1 );
    double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
    // The tolerance is expressed relative to float precision because vertex coordinates may carry
    // float-level noise.
    double offsetZThreshold = 10.0F * RvAlgoSettings.EPSILON_FLOAT;


    Map<RvIndexedFace,List<Integer>> mapQuads = new HashMap<>();
    Map<Integer,RvIndexedFace> allTheTriangles = new HashMap<>();

    for(Map.Entry<Integer,RvIndexedFace> entry: allTheFaces.entrySet())
    {

      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();

      List<Integer> vindices = face.vertexIndices;
      // Faces with null or empty index lists are ignored. Faces with 5 or more vertices are
      // neither quads nor triangles and are dropped.
      if(RvUtil.isNullOrEmpty(vindices)) continue;

      // discriminate between quads and triangles, to reconstruct the quads from the triangles

      if(vindices.size()==4)
      {
        List<Integer> concernedFaces = new ArrayList<>();
        concernedFaces.add(faceIndex);
        // An original quad maps to a one-element list holding its own face index. A reconstructed
        // quad maps to its two triangle indices.
        mapQuads.put(face,concernedFaces);
      }
      else if (vindices.size()==3)
      {
        allTheTriangles.put(faceIndex,face);
      }
    }

    if(!bAlsoIdentifyFromTriangles)
    {
      return new Pair<>(mapQuads,allTheTriangles);
    }

    // reconstruction des quads à partir de paires de triangles coplanaires

    RvBoundingBox bbLocal = new RvBoundingBox();
    bbLocal.add(tabVerticesLocal);
    // An empty or invalid vertex set skips reconstruction. Only the quads and triangles found
    // directly are returned.
    if(!RvBoundingBox.isValid(bbLocal)) return new Pair<>(mapQuads,allTheTriangles);


    Points.Point3d localCenter = bbLocal.center();


    // calcul d'une étiquette de plan pour tous les triangles
    Map<Integer, IRvPolygonCalculator> allThePolygonParams = new HashMap<>();

    for(Map.Entry<Integer,RvIndexedFace> entry: allTheTriangles.entrySet())
    {
      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();
      List<Integer> vindices = face.vertexIndices;
      if(RvUtil.isNullOrEmpty(vindices)) continue;

      if(vindices.size()!=3) continue; // on ne veut traiter que les triangles


      List<Points.Point3d> polygon = new ArrayList<>();
      for (int vind: vindices)
      {
        polygon.add(tabVerticesLocal[vind]);
      }

      IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(polygon,false);
      if(!polyParam.isValid()) continue;

      allThePolygonParams.put(faceIndex,polyParam);
    }


    // regroupement des triangles par plan (normale similaire et même offset par rapport au centre)

    Map<RvCartesianSystem,List<Integer>> mapAffinePlanes = new HashMap<>();

    for(Map.Entry<Integer,IRvPolygonCalculator> entry: allThePolygonParams.entrySet())
    {
      int faceIndex = entry.getKey();
      IRvPolygonCalculator polyParam = entry.getValue();

      if(polyParam!=null && polyParam.isValid())
      {
        RvCartesianSystem cartesian = polyParam.getCartesian();
        Vectors.Vector3d axisZ = cartesian.axisZ_double();
        double localCenterOffsetZ = cartesian.getLocalZ(localCenter);

        boolean bFoundPlane=false;
        // Planes are matched in a linear scan over the representatives found so far, so grouping
        // is quadratic in the number of planes. The first matching plane wins, and its key stays
        // the cartesian system of the first triangle put there.
        for(Map.Entry<RvCartesianSystem,List<Integer>> entry2:mapAffinePlanes.entrySet())
        {
          RvCartesianSystem affinePlanRepresentator = entry2.getKey();
          List<Integer> facesIndicesBelongingToThisPlane = entry2.getValue();

          Vectors.Vector3d axisZ2 = affinePlanRepresentator.axisZ_double();
          // The angular tolerance is 0.1 degree. The last argument of areSimilar is passed as
          // false; judging from the name, this may mean opposite normals are not treated as the
          // same plane.
          if(!RvUtilGeom.areSimilar(axisZ,axisZ2,colinearityAngularThresholdCos,false)) continue;

          double localCenterOffsetZ2 = affinePlanRepresentator.getLocalZ(localCenter);

          // Two planes count as the same only if their signed distances to the bounding-box centre
          // also agree within 10 * EPSILON_FLOAT. Parallel but offset planes stay in separate
          // groups.
          if(Math.abs(localCenterOffsetZ - localCenterOffsetZ2)<offsetZThreshold)
          {
            facesIndicesBelongingToThisPlane.add(faceIndex);
            bFoundPlane=true;
            break;
          }
        }

        if(!bFoundPlane)
        {
          List<Integer> faceIndices = new ArrayList<>();
          faceIndices.add(faceIndex);
          mapAffinePlanes.put(cartesian,faceIndices);
        }
      }
    }

    // detection de paires de triangles appartenant à un même plan, et présentant une arête commune
    // => pour ces deux triangles, produire le quadrangle correspondant
    for(Map.Entry<RvCartesianSystem,List<Integer>> entry2:mapAffinePlanes.entrySet())
    {
      RvCartesianSystem affinePlanRepresentator = entry2.getKey();
      List<Integer> facesIndicesBelongingToThisPlane = entry2.getValue();

      if(facesIndicesBelongingToThisPlane.size()<=1) continue;

      // A quad is only built when a plane holds exactly two triangles. Planes holding three or
      // more coplanar triangles produce no reconstructed quad.
      if(facesIndicesBelongingToThisPlane.size()==2)
      {
        int faceIndex1 = facesIndicesBelongingToThisPlane.get(0);
        int faceIndex2 = facesIndicesBelongingToThisPlane.get(1);
        RvIndexedFace face1 = allTheFaces.get(faceIndex1);
        RvIndexedFace face2 = allTheFaces.get(faceIndex2);

        // Both indices come from triangles, so this test only passes again what was already
        // filtered.
        if(face1.vertexIndices.size()!=3 || face2.vertexIndices.size()!=3) continue;

        List<Points.Point2i> aretes1 = new ArrayList<>();
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(0),face1.vertexIndices.get(1)));
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(1),face1.vertexIndices.get(2)));
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(2),face1.vertexIndices.get(0)));

        List<Points.Point2i> aretes1_normals = null;

        // The normal indices are read at positions 0..2 whenever the list is non-null. A face with
        // a shorter normal list would throw here.
        if(face1.normalIndices!=null)
        {
          aretes1_normals = new ArrayList<>();
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(0),face1.normalIndices.get(1)));
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(1),face1.normalIndices.get(2)));
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(2),face1.normalIndices.get(0)));
        }


        List<Points.Point2i> aretes2 = new ArrayList<>();
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(0),face2.vertexIndices.get(1)));
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(1),face2.vertexIndices.get(2)));
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(2),face2.vertexIndices.get(0)));

        List<Points.Point2i> aretes2_normals = null;

        if(face2.normalIndices!=null)
        {
          aretes2_normals = new ArrayList<>();
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(0),face2.normalIndices.get(1)));
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(1),face2.normalIndices.get(2)));
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(2),face2.normalIndices.get(0)));
        }

        // is there a common edge ?
        int indexAreteCommuneDans1 = -1;
        int indexAreteCommuneDans2 = -1;
        for(int i1 = 0; i1<aretes1.size(); i1++)
        {
          Points.Point2i arete1 = aretes1.get(i1);

          boolean bFound=false;

          for(int i2 = 0; i2<aretes2.size(); i2++)
          {
            Points.Point2i arete2 = aretes2.get(i2);

            // The shared edge must appear reversed, as (x,y) in one face and (y,x) in the other.
            // Two triangles wound the same way around a common edge traverse it in opposite
            // directions, so a pair with inconsistent winding is not merged.
            if(arete1.x==arete2.y && arete1.y==arete2.x) // arête commune parcourue en sens inverse
            {
              indexAreteCommuneDans1=i1;
              indexAreteCommuneDans2=i2;
              bFound=true;
              break;
            }
          }
          if(bFound) break;
        }

        if(indexAreteCommuneDans1==-1 || indexAreteCommuneDans2==-1) continue;


        List<Integer> vIndicesRect = new ArrayList<>();

        // Worked example: with the shared edge at index 1 in face 1 (edges 0:(a,b), 1:(b,c),
        // 2:(c,a)), minus2 gives edge 2 and minus1 gives edge 0, so their starts add c then a.
        // With the shared edge (c,b) at index 0 in face 2, plus1 and plus2 add b then the opposite
        // vertex. The quad is c,a,b,d, in the winding of face 1.
        int indA1minus2 = (indexAreteCommuneDans1-2+3)%3;
        int indA1minus1 = (indexAreteCommuneDans1-1+3)%3;

        int indA2plus1 = (indexAreteCommuneDans2+1)%3;
        int indA2plus2 = (indexAreteCommuneDans2+2)%3;


        // Construction de l'indexed face complète
        vIndicesRect.add(aretes1.get(indA1minus2).x);
        vIndicesRect.add(aretes1.get(indA1minus1).x);
        vIndicesRect.add(aretes2.get(indA2plus1).x);
        vIndicesRect.add(aretes2.get(indA2plus2).x);

        List<Integer> nIndicesRect = new ArrayList<>();
        // The quad's normal list stays empty, not null, when either triangle has no normal
        // indices.
        if(aretes1_normals!=null && aretes2_normals!=null)
        {
          nIndicesRect = new ArrayList<>();
          nIndicesRect.add(aretes1_normals.get(indA1minus2).x);
          nIndicesRect.add(aretes1_normals.get(indA1minus1).x);
          nIndicesRect.add(aretes2_normals.get(indA2plus1).x);
          nIndicesRect.add(aretes2_normals.get(indA2plus2).x);
        }


        RvIndexedFace quad = new RvIndexedFace();
        quad.vertexIndices = vIndicesRect;
        quad.normalIndices = nIndicesRect;

        List<Integer> concernedTriangles = new ArrayList<>();
        concernedTriangles.add(faceIndex1);
        concernedTriangles.add(faceIndex2);

        mapQuads.put(quad, concernedTriangles);

      }
    }

    return new Pair<>(mapQuads,allTheTriangles);
  }

  /**
   * version beta : regroupe les sommets du mesh en sections, et produit pour chaque section assez grande
   * un quad englobant
   */
  public Map<String,List<RvPrimitive>> clusterize_NEW()
  {
    // recuperation de la liste de toutes les faces
    Map<Integer,RvIndexedFace> allTheFaces = new HashMap<>();
    RvMutable.Int faceCtr = new RvMutable.Int();
    faceCtr.set(0);

    // Faces are numbered 0,1,2... in the order forAllFaces visits them. These keys are then used
    // as face indices in the maps below.
    Consumer<RvIndexedFace> actionGetFaceIndices = (RvIndexedFace face)->
    {
      allTheFaces.put(faceCtr.get(),face);
      faceCtr.increment();
    };
    forAllFaces(actionGetFaceIndices);

    // Returns null, not an empty map, when the mesh has no faces or no face with at least three
    // vertices.
    if(allTheFaces.size()==0) return null;


    // utilisation de l'algo connexions : à chaque sommet i on affecte la liste des faces qui contiennent ce sommet
    Map<Integer,List<RvIndexedFace>> mapVertexConnexions = new HashMap<>();

    // pour chaque face, scanner les sommets, puis pour chaque sommet, rajouter la face en cours à la liste des connexions au sommet
    for(Map.Entry<Integer,RvIndexedFace> entry: allTheFaces.entrySet())
    {
      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();

      List<Integer> vindices = face.vertexIndices;
      if(vindices==null || vindices.size()<3) continue; // on ne traite que les faces d'au moins trois sommets

      for(int vind:vindices)
      {
        List<RvIndexedFace> connexions = mapVertexConnexions.get(vind);
        if(connexions==null)
        {
          connexions = new ArrayList<>();
          mapVertexConnexions.put(vind,connexions);
        }
        connexions.add(face);
      }
    }

    if(mapVertexConnexions.size()==0) return null;


    // separation des sommets
    List<Set<Integer>> lesSectionsTrouvees = new ArrayList<>(); // ensemble de sections : une section est un ensemble de sommets
    Map<Integer,Integer> sectionsDappartenance = new HashMap<>(); // sommet (indice global) => indice de sa section

    // itération sur les sommets, en calculant la section
    for(Map.Entry<Integer,List<RvIndexedFace>> connexions: mapVertexConnexions.entrySet())
    {
      int vertexIndex = connexions.getKey();
      List<RvIndexedFace> connectedFaces = connexions.getValue();

      if(RvUtil.isNullOrEmpty(connectedFaces)) continue;
      // A vertex touching a single face contributes nothing. An isolated face is therefore never
      // seeded from its own vertices.
      if(connectedFaces.size()<2) continue; // seuls les sommets partagés par au moins deux faces sont traités


      for(RvIndexedFace face:connectedFaces)
      {

        // The same face is separated again for every shared vertex it touches. The repeated groups
        // only re-add vertices that are already registered.
        List<Set<Integer>> sommetSeparation = separeSommets(face);

        if(sommetSeparation==null) continue; // les sommets n'ont pas pu être séparés


        for(Set<Integer> group:sommetSeparation) // ensemble de sommets liés entre eux
        {
          // A group joins the section of the first of its vertices that is already registered. If
          // its other vertices belong to a different section, the two sections are not merged.
          // Those vertices are moved to the new index, while the old set still lists them.
          int sectionIndex=-1; // chercher si une section n'a pas déjà été trouvée autour d'un des indices des sommets du groupe courant

          for(int vind:group)
          {
            if(sectionsDappartenance.containsKey(vind))
            {
              sectionIndex = sectionsDappartenance.get(vind);
              break;
            }

          }

          Set<Integer> registeredSection = null;

          if(sectionIndex!=-1) // une section a déjà été trouvée, donc on la modifie
          {
            registeredSection = lesSectionsTrouvees.get(sectionIndex);
          }
          else
          {
            registeredSection = new HashSet<>();
            lesSectionsTrouvees.add(registeredSection);
            sectionIndex = lesSectionsTrouvees.size()-1;
          }

          registeredSection.addAll(group);

          for(int vind:group)
          {
            sectionsDappartenance.put(vind,sectionIndex);
          }

        }
      }
    }


    Map<String,List<RvPrimitive>> mapClusterPrims = new HashMap<>();
    int test=0;

    // Sections with fewer than 16 distinct vertices produce no primitive.
    int nbPtsPerSectionMin = 16;
    int ctr=0;

    for (Set<Integer> section : lesSectionsTrouvees)
    {
      // ctr counts every section, skipped ones included, so the group names keep their section
      // numbers and may have gaps.
      ctr++;

      if(section.size()<nbPtsPerSectionMin) continue;

      RvBoundingBox bb = new RvBoundingBox();

      List<Points.Point3d> sectionVertices = new ArrayList<>();
      for(int vind: section)
      {
        sectionVertices.add(tabVerticesLocal[vind]);
        bb.add(tabVerticesLocal[vind]);
      }

      if(!RvBoundingBox.isValid(bb)) continue;
      RvPointCloudNormalCalculator normalCalc =
          RvPointCloudNormalCalculator.getLocalNormal(sectionVertices,3,false);

      if(normalCalc==null || normalCalc.normal==null) continue;
      RvCartesianSystem cartesianInner = new RvCartesianSystem();
      // The local Z axis follows the estimated section normal. Corners 0..3 of the local box are
      // expected to lie on one face of it, which gives the flat quad.
      cartesianInner.setVerticalAxis(normalCalc.normal,true);
      cartesianInner.setOrigin(bb.center());

      Points.Point3d    centreOfLocal = cartesianInner.getOrigin();


      RvBoundingBox bbloc = new RvBoundingBox();
      for(Points.Point3d P: sectionVertices)
      {
        bbloc.add(cartesianInner.globalToLocal(P));
      }

      Points.Point3d P1inner = bbloc.corner(0);
      Points.Point3d P2inner = bbloc.corner(1);
      Points.Point3d P3inner = bbloc.corner(2);
      Points.Point3d P4inner = bbloc.corner(3);


      // fabrication d'un mesh avec les quatre coins de la section englobante
      RvPrimIndexedMesh sectionMesh = new RvPrimIndexedMesh(null);
      // The section mesh shares this mesh's transform, because its vertices are kept in this
      // mesh's local frame.
      sectionMesh.setTransformationMatrix(getTransformMatrix());
      sectionMesh.tabVerticesLocal = new Points.Point3d[4];
      sectionMesh.tabVerticesLocal[0] = cartesianInner.localToGlobal(P1inner);
      sectionMesh.tabVerticesLocal[1] = cartesianInner.localToGlobal(P2inner);
      sectionMesh.tabVerticesLocal[2] = cartesianInner.localToGlobal(P3inner);
      sectionMesh.tabVerticesLocal[3] = cartesianInner.localToGlobal(P4inner);

      sectionMesh.indexedGroups = new ArrayList<>();

      // creation d'un groupe et d'une face quad sur les quatre sommets
      RvIndexedGroup newGroup = new RvIndexedGroup("section "+ctr);
      sectionMesh.indexedGroups.add(newGroup);



      RvIndexedFace newFace = new RvIndexedFace();
      newFace.vertexIndices = new ArrayList<>();
      newFace.vertexIndices.add(0);
      newFace.vertexIndices.add(1);
      newFace.vertexIndices.add(2);
      newFace.vertexIndices.add(3);

      newGroup.addFace(newFace);

      sectionMesh.compile();

      // All sections are put under the single key "SECTION".
      String key = "SECTION";

      List<RvPrimitive> primsOfThisType = mapClusterPrims.get(key);
      if (primsOfThisType==null)
      {
        primsOfThisType = new ArrayList<>();
        mapClusterPrims.put(key,primsOfThisType);
      }
      primsOfThisType.add(sectionMesh);
    }


    return mapClusterPrims;

  }


}
