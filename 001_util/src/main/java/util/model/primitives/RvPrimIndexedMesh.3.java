package util.model.primitives;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvRectangleCalculator;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;

public class RvPrimIndexedMesh extends RvPrimitive {
    public List<RvIndexedGroup> indexedGroups = new ArrayList<>();

    public RvPrimIndexedMeshRvmIoManager ioManager;

    public Map<String, RvAppearanceDescriptor> appearanceInfo;

    public List<Points.Point3d> verticesLocal = new ArrayList<>();
    public List<Vectors.Vector3f> normalsLocal = new ArrayList<>();

    /**
     * Checks if the given vertices define a polygon which can be considered as an extrusion.
     *
     * @return A ConfigurationManager corresponding to the profile or null if not appropriate.
     */
    public static RvConfigurationManager checkIfMeshIsExtrudedPolygon_NEW(List<RvIndexedGroup> indexedGroups, Points.Point3d[] vertices, String vertexOrganisationMode) {
        // An extrusion holds two copies of its cross-section, so an odd or empty vertex count
        // cannot be one. N below is the number of vertices per section, e.g. 16 vertices give N =
        // 8.
        if (vertices == null || vertices.length == 0 || (vertices.length % 2 != 0)) {
            return null;
        }
        // On bloque au-dessus de 2000 points.
        int nbMaxVerticesAllowed = 2000;
        // The vertex count is capped at 2000 to bound the per-face normal and rectangle tests
        // below. Larger meshes are logged and left as meshes.
        if (vertices.length > nbMaxVerticesAllowed) {
            Rvlog.logger.warn("for mode : " + vertexOrganisationMode);
            Rvlog.logger.warn(String.format("tried to check extrusion on a mesh with %d vertices. Skipping (max is %d)", vertices.length, nbMaxVerticesAllowed));
            return null;
        }

        final int N = vertices.length / 2;

        // A section needs at least three vertices, so six vertices is the smallest accepted input.
        if (N <= 2) {
            return null;
        }

        List<RvIndexedFace> faces = new ArrayList<>();
        for (RvIndexedGroup g : indexedGroups) {
            if (g.getFaces() != null)
                faces.addAll(g.getFaces());
        }

        double epsilonN = 1.e-5;
        double toleranceTestRectangle = 1.e-3;
        List<RvIndexedFace> lstFaces = new ArrayList<>();
        for (RvIndexedGroup indexedG : indexedGroups) {
            if (indexedG.getFaces() != null)
                lstFaces.addAll(indexedG.getFaces());
        }
        RvConfigurationManager polygons = new RvConfigurationManager();
        List<Vectors.Vector3d> normals = new ArrayList<>();
        List<Points.Point3d> centers = new ArrayList<>();
        int indF = 0;
        // indF advances even when a face throws, so the keys in polygons and the indices in
        // normals/centers stay aligned with lstFaces only while no face fails. A degenerate face
        // with a null or zero normal rejects the whole mesh.
        for (RvIndexedFace f : lstFaces) {
                try {
                        List<Point3> poly = new ArrayList<>();
                        for (int index : f.vertexIndices) {
                            poly.add(vertices[index]);
                        }
                        Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(poly);
                        if (n == null || n.length() == 0d) {
                            return null;
                        }
                        normals.add(RvAlgoPolygon.normaleAuPolygone(poly));
                        centers.add(RvAlgoPolygon.barycentreDuPolygone(poly));
                        polygons.setConfigurationItem(indF, poly);
                } catch (Exception e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            indF++;
        }

        RvConfigurationManager facesDuSocle = new RvConfigurationManager();
        RvConfigurationManager facesLaterales = new RvConfigurationManager();

        int[] indexStruct = new int[4];
        int ctr = 0;
        // Rectangular faces are treated as lateral sides. Any other face is a base face. At most
        // two base faces are allowed, and the second must have the same vertex count as the first.
        for (RvIndexedFace indexedF : lstFaces) {
            if (RvRectangleCalculator.isRectangle((List<Point3>) polygons.getConfigurationItem(ctr), toleranceTestRectangle)) {
                facesLaterales.setConfigurationItem(ctr, indexedF);
            } else {
                if (facesDuSocle.nbConfigurationItems() >= 2)
                    return null;
                if (facesDuSocle.nbConfigurationItems() == 1) {
                    int ind1 = (int) facesDuSocle.configurationItemKey(0);
                    if (indexedF.vertexIndices.size() != lstFaces.get(ind1).vertexIndices.size())
                        return null;
                }
                facesDuSocle.setConfigurationItem(ctr, indexedF);
            }
            ctr++;
        }

        Vectors.Vector3d normalPivot = null;
        RvIndexedFace faceDuSoclePivot = null;
        int pivotInd = -1;
        // With no base face (every face rectangular, as in a box), the first lateral face serves
        // as the pivot section.
        if (facesDuSocle.nbConfigurationItems() == 0) {
            pivotInd = (int) facesLaterales.configurationItemKey(0);
            faceDuSoclePivot = (RvIndexedFace) facesLaterales.getConfigurationItem(pivotInd);
        } else {
            // A prism over an N-gon has exactly N sides, so more lateral faces than N means this
            // is not a single extrusion.
            if (facesLaterales.nbConfigurationItems() > N)
                return null;
            pivotInd = (int) facesDuSocle.configurationItemKey(0);
            faceDuSoclePivot = (RvIndexedFace) facesDuSocle.getConfigurationItem(pivotInd);
        }

        if (faceDuSoclePivot == null || pivotInd == -1)
            return null;

        RvCartesianSystem cartCentric = new RvCartesianSystem();
        cartCentric.setOrigin(vertices[faceDuSoclePivot.vertexIndices.get(0)]);
        // The local Z axis is the pivot face normal, and the origin is the pivot's first vertex,
        // so local z is the signed distance to the pivot plane.
        cartCentric.setVerticalAxis(normals.get(pivotInd), true);

        double zmax = Double.NEGATIVE_INFINITY;
        for (Points.Point3d P : vertices) {
            double z = cartCentric.getLocalZ(P);
            // Vertices lying in the pivot plane are skipped. zmax is the farthest positive offset,
            // i.e. the extrusion height. If no vertex lies on the positive side, zmax stays at
            // negative infinity and the mesh is rejected.
            if (!(Math.abs(z) < RvAlgoSettings.EPSILON_FLOAT)) {
                if (z > zmax)
                    zmax = z;
            }
        }
        if (zmax == Double.NEGATIVE_INFINITY)
            return null;
        // zmax == hauteur, on recentre à mi-hauteur.
        cartCentric.setOrigin(cartCentric.localToGlobal(0d, 0d, zmax / 2));
        double halfHeight = Math.abs(zmax / 2);


        // Each base vertex is projected onto the mid-height plane by zeroing its local z, so the
        // profile is centred between the two caps.
        List<Points.Point3d> polygonCentric = new ArrayList<>();
        for (int ind : faceDuSoclePivot.vertexIndices) {
            Points.Point3d P = vertices[ind];
            Points.Point3d Pcart = cartCentric.globalToLocal(P);
            polygonCentric.add(cartCentric.localToGlobal(Pcart.x, Pcart.y, 0d));
        }
        // on check que l'angle entre les normales est nul ou bien droit
        double cosParallel = RvAlgoSettings.colinearityAngularThresholdCos;
        // cosOrtho is the sine of the colinearity angle. For example, cosParallel = 0.99 gives
        // cosOrtho ≈ 0.141. A normal counts as a section if its Z component exceeds cosParallel
        // and as a side if it stays below cosOrtho. Anything in between is neither and rejects the
        // mesh.
        double cosOrtho = Math.sqrt(1 - cosParallel * cosParallel);
        int nbSections = 0;
        int nbSides = 0;
        for (int i = 0; i < normals.size(); i++) {
            Vectors.Vector3d normal = normals.get(i);
            double compZ = cartCentric.getLocalZ_Vector(normal);
            if (Math.abs(compZ) > cosParallel) {
                nbSections++;
            } else if (Math.abs(compZ) < cosOrtho) {
                nbSides++;
            } else
                return null;
        }

        // Exactly two faces must be parallel to the axis direction: the two caps.
        if (nbSections != 2)
            return null;

        RvConfigurationManager resultMgr = new RvConfigurationManager();
        resultMgr.setConfigurationItem("HEIGHT", 2 * halfHeight);
        boolean bAssimilatedToCylinder = false;

        // On regarde si c'est cylindrique.
        if (polygonCentric.size() >= 8) {
            Points.Point3d polygoneBaseCenter = RvAlgoPolygon.centreDuPolygone(polygonCentric);
            if (polygoneBaseCenter == null)
                Rvlog.logger.error("polygoneBaseCenter is null and should not be!!!!!");
            boolean bIsCylinder = true;
            // The tolerance is relative to the squared radius. For example, R2 = 4 gives threshold
            // 0.004, so every vertex's squared distance must lie within [3.996, 4.004].
            double epsilonR2 = 1e-3;
            double R2 = RvUtilGeom.distanceCarree(polygonCentric.get(0), polygoneBaseCenter);
            double threshold = epsilonR2 * R2;
            for (int i = 1; i < polygonCentric.size(); i++) {
                if (Math.abs(RvUtilGeom.distanceCarree(polygonCentric.get(i), polygoneBaseCenter) - R2) > threshold) {
                    bIsCylinder = false;
                    break;
                }
            }

            if (bIsCylinder) {
                resultMgr.setConfigurationItem("TYPE", "CYLINDER");
                resultMgr.setConfigurationItem("RADIUS", Math.sqrt(R2));
                // C1 and C2 are the axis end points, halfHeight below and above the profile centre
                // on the mid-height plane.
                resultMgr.setConfigurationItem("C1", RvUtilGeom.additionne(polygoneBaseCenter, cartCentric.axisZ_double(), -halfHeight));
                resultMgr.setConfigurationItem("C2", RvUtilGeom.additionne(polygoneBaseCenter, cartCentric.axisZ_double(), halfHeight));
                bAssimilatedToCylinder = true;
            }
        }
        if (!bAssimilatedToCylinder) {
            resultMgr.setConfigurationItem("TYPE", "EXTRUDED");
            resultMgr.setConfigurationItem("POLYGON_CENTRIC", polygonCentric);
        }

        return resultMgr;
    }

    public static List<RvPrimitive> fusionMeshes(List<RvPrimitive> primitives) {
        // Null, empty or single-element lists are returned as is.
        if (primitives == null || primitives.size() <= 1)
            return primitives;

        List<RvPrimitive> lesMeshAFusionnerMgr = new ArrayList<>();
        List<RvPrimitive> lesPrimitivesQuiDoiventEtreConservees = new ArrayList<>();
        String fusionName = null;

        boolean bFusionAPartirDesIO = false;
        boolean bFirst = true;
        Matrices.Mat4d mtxFusion = null;
        for (RvPrimitive prim : primitives) {
            // on fusionne "au mieux".
            boolean bCandidate = false;
            // Only indexed meshes with at least one group are merged. All candidates must agree on
            // having an ioManager and on the transform matrix; otherwise the input list is
            // returned unchanged.
            if (prim instanceof RvPrimIndexedMesh) {
                RvPrimIndexedMesh mesh = (RvPrimIndexedMesh) prim;
                if (mesh.indexedGroups != null && mesh.indexedGroups.size() >= 1) {
                    bCandidate = true;
                    if (bFirst) {
                        bFusionAPartirDesIO = (mesh.ioManager != null);
                        mtxFusion = mesh.transformMatrix;
                        bFirst = false;
                    } else {
                        if (bFusionAPartirDesIO != (mesh.ioManager != null))
                            return primitives;
                        if (!mtxFusion.equals(mesh.transformMatrix))
                            return primitives;
                    }
                }
            }

            if (bCandidate) {
                if (fusionName == null)
                    fusionName = prim.name + "-fusion";
                lesMeshAFusionnerMgr.add(prim);
            } else {
                lesPrimitivesQuiDoiventEtreConservees.add(prim);
            }
        }

        // With fewer than two candidates there is nothing to merge, so the original list is
        // returned.
        if (lesMeshAFusionnerMgr.size() < 2)
            return primitives;

        // on coud les maillages ensemble
        RvPrimIndexedMesh laFusion = new RvPrimIndexedMesh(null);
        laFusion.metadataset = lesMeshAFusionnerMgr.get(0).metadataset;
        laFusion.uid = lesMeshAFusionnerMgr.get(0).uid;
        laFusion.metadataset.addMetadata("PRIMITIVE TYPE", 11);
        laFusion.name = fusionName;
        laFusion.setTransformationMatrix(mtxFusion);

        // All faces of all candidates go into one unnamed group, so per-group separation is lost.
        RvIndexedGroup fusionGroup = new RvIndexedGroup("");
        laFusion.indexedGroups.add(fusionGroup);
        if (bFusionAPartirDesIO) {
            laFusion.ioManager = new RvPrimIndexedMeshRvmIoManager();
        } else {
            laFusion.verticesLocal = new ArrayList<>();
            laFusion.normalsLocal = new ArrayList<>();
        }

        for (RvPrimitive mesh : lesMeshAFusionnerMgr) {
            RvPrimIndexedMesh primIndexedMesh = (RvPrimIndexedMesh) mesh;
            if (bFusionAPartirDesIO) {
                appendIoFusion(primIndexedMesh.ioManager, primIndexedMesh.indexedGroups, laFusion.ioManager, fusionGroup);
            } else {
                // on ajoute proprement les sommets et les normales
                if (!primIndexedMesh.hasVertices())
                    continue;

                // Indices are shifted by the sizes before appending. For example, with 10 vertices
                // already merged, a face index 3 becomes 13. Normal indices are shifted the same
                // way by the normal count.
                int nbPtsBefore = laFusion.verticesLocal.size();
                int nbNormsBefore = laFusion.normalsLocal.size();
                primIndexedMesh.addMyVerticesInList(laFusion.verticesLocal);
                if (primIndexedMesh.hasNormals())
                    primIndexedMesh.addMyNormalsInList(laFusion.normalsLocal);

                // et enfin les groupes d'indices
                for (RvIndexedGroup indexedGroup : primIndexedMesh.indexedGroups) {
                    if (indexedGroup.faces == null)
                        continue;
                    for (RvIndexedFace indexedFace : indexedGroup.faces) {
                        RvIndexedFace newFace = new RvIndexedFace();
                        for (int ind : indexedFace.vertexIndices) {
                            newFace.addVertexIndex(nbPtsBefore + ind);
                        }
                        if (indexedFace.normalIndices != null) {
                            for (int ind : indexedFace.normalIndices)
                                newFace.addNormalIndex(nbNormsBefore + ind);
                        }
                        fusionGroup.addFace(newFace);
                    }
                }
            }
        }
        laFusion.compile();
        // Non-mergeable primitives keep their relative order, and the merged mesh is placed last.
        lesPrimitivesQuiDoiventEtreConservees.add(laFusion);
        return lesPrimitivesQuiDoiventEtreConservees;
    }

    private static void appendIoFusion(@NotNull RvPrimIndexedMeshRvmIoManager ioManager, @NotNull List<RvIndexedGroup> indexedGroups,
                                       @NotNull RvPrimIndexedMeshRvmIoManager ioManagerFusion, @NotNull RvIndexedGroup fusionGroup) {
        // The key-to-index map is inverted into an array. This requires its values to be the
        // integers 0..n-1, each used once.
        String[] vertexKeys = new String[ioManager.io_vertexManager.nbConfigurationItems()];
        Set<Map.Entry<Object, Object>> set = ioManager.io_vertexManager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            vertexKeys[(int) entry.getValue()] = (String) entry.getKey();
        }
        String[] normalKeys = new String[ioManager.io_normalManager.nbConfigurationItems()];
        set = ioManager.io_normalManager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            normalKeys[(int) entry.getValue()] = (String) entry.getKey();
        }


        for (RvIndexedGroup indexedGroup : indexedGroups) {
            if (RvUtil.isNullOrEmpty(indexedGroup.faces))
                continue;

            for (RvIndexedFace indexedFace : indexedGroup.faces) {
                RvIndexedFace newFace = new RvIndexedFace();
                for (int ind : indexedFace.vertexIndices) {
                    String key = vertexKeys[ind];
                    int indexV = -1;
                    // Vertices with the same key share one index in the merged manager. A new key
                    // gets the next index, equal to the current item count, so the indices stay
                    // dense from 0.
                    if (ioManagerFusion.io_vertexManager.containsConfigurationItem(key)) {
                        indexV = (int) ioManagerFusion.io_vertexManager.getConfigurationItem(key);
                    } else {
                        indexV = ioManagerFusion.io_vertexManager.nbConfigurationItems();
                        ioManagerFusion.io_vertexManager.setConfigurationItem(key, indexV);
                    }
                    newFace.addVertexIndex(indexV);
                }
                if (indexedFace.normalIndices != null) {
                    for (int ind : indexedFace.normalIndices) {
                        String key = normalKeys[ind];
                        int indexN = -1;
                        if (ioManagerFusion.io_normalManager.containsConfigurationItem(key)) {
                            indexN = (int) ioManagerFusion.io_normalManager.getConfigurationItem(key);
                        } else {
                            indexN = ioManagerFusion.io_normalManager.nbConfigurationItems();
                            ioManagerFusion.io_normalManager.setConfigurationItem(key, indexN);
                        }
                        newFace.addNormalIndex(indexN);
                    }
                }
                fusionGroup.addFace(newFace);
            }
        }
    }

    @Override
    public RvPrimIndexedMesh toIndexedMesh() {
        return this;
    }

    public int getFaceCount() {
        int nTotFaces = 0;
        for (RvIndexedGroup g : indexedGroups) {
            if (g.faces != null)
                nTotFaces += g.faces.size();
        }
        return nTotFaces;
    }

    /**
     * Stream layout: an optional matrix, a face-format string, coordinate data, the group count,
     * then for each group its face count, and for each face its vertex count, an appearance string
     * and interleaved indices. Any exception is logged, and the stream may be left partially
     * written.
     */
    public void writeGeometryToFileBinary(DataOutputStream dos, boolean bWriteMatrix, boolean bDoublePrecision, String keyForError, @Nullable Map<Path,Path> pathIndirectionMap) {
        try {
            if (bWriteMatrix)
                RvMatrixTransformation.writeBinary(this.transformMatrix, dos);
            boolean bHasVertices = hasVertices();
            boolean bHasNormals = hasNormals();
            boolean bHasTCoords = hasTextureCoordinates();
            Map<String, Boolean> appearancesAlreadyDescribed = null;
            if (appearanceInfo != null) {
                appearancesAlreadyDescribed = new HashMap<>();
                for (Map.Entry<String,RvAppearanceDescriptor> entry : appearanceInfo.entrySet()) {
                    String key = entry.getKey();
                    RvAppearanceDescriptor appDesc = entry.getValue();
                    appearancesAlreadyDescribed.put(key, false);
                }
            }
            // The format letters are always in the order c, t, n. Only c, cn, ct and ctn enable
            // index output in the switch below. Any other combination writes the face headers but
            // no indices.
            String faceFormat = "";
            if (bHasVertices)
                faceFormat += "c";
            if (bHasTCoords)
                faceFormat += "t";
            if (bHasNormals)
                faceFormat += "n";

            if (faceFormat.isEmpty())
                Rvlog.logger.error("Empty face format for indexed mesh '{}'", this.getName());

            dos.writeUTF(faceFormat);
            writeCoordinateData(dos, bDoublePrecision, keyForError);

            boolean bWriteVertices = false;
            boolean bWriteNormals = false;
            boolean bWriteTCoords = false;
            switch (faceFormat) {
                case "c" :
                    bWriteVertices = true;
                    break;
                case "cn":
                    bWriteVertices = true;
                    bWriteNormals = true;
                    break;
                case "ct":
                    bWriteVertices = true;
                    bWriteTCoords = true;
                    break;
                case "ctn":
                    bWriteVertices = true;
                    bWriteTCoords = true;
                    bWriteNormals = true;
                    break;
            }

            // groups
            dos.writeInt(indexedGroups == null ? 0 : indexedGroups.size());

            boolean m_bAppearanceIsCustom = false;
            // When APP IS CUSTOM is "1", the appearance descriptions are prefixed with [CUSTOM].
            String appIsCustomStr = (String)metadataset.getMetadata("APP IS CUSTOM");
            if (appIsCustomStr != null && "1".equals(appIsCustomStr))
                m_bAppearanceIsCustom = true;
            String appCustomKey = m_bAppearanceIsCustom ? "[CUSTOM]" : "";
            if (indexedGroups != null) {
                for (RvIndexedGroup g : indexedGroups) {
                    // on boucle ici sur les groupes
                    // c'est le nombre de faces
                    dos.writeInt(g.getFaces() == null ? 0 : g.getFaces().size());
                    if (g.getFaces() != null) {
                        for (RvIndexedFace face : g.getFaces()) {
                            List<Integer> vIndices = face.vertexIndices;
                            List<Integer> nIndices = face.normalIndices;
                            List<Integer> tIndices = face.textureCoordinateIndices;


                            int nbPts = vIndices.size();
                            dos.writeInt(nbPts);
                            String appKey = face.material;
                            String appDescr = (appKey != null) ? appKey : "null";
                            //================================================
                            // appearance stuff
                            RvAppearanceDescriptor appStr = (appearanceInfo != null) ? appearanceInfo.get(appKey) : null;
                            // appearancesAlreadyDescribed is non-null whenever appStr is, since
                            // both come from appearanceInfo. A full description is written only
                            // for the first face using each key; later faces write just the key,
                            // or "null" when the face has no material.
                            if (appStr != null && appearancesAlreadyDescribed.get(appKey) == false) {
                                int test = 1;
                                Path appTexFullPath = appStr.getTextureSrcFullPath();
                                // la, on patche le filename
                                if (!RvUtil.isNullOrEmpty(pathIndirectionMap)) {
                                    for (Map.Entry<Path, Path> entry : pathIndirectionMap.entrySet()) {
                                        Path textureSrcFullPath = entry.getKey();
                                        if (Objects.equals(appTexFullPath, textureSrcFullPath)) {
                                            Path destSubPathAndName = entry.getValue();
                                            // c'est bien la même texture, on en profite pour patcher le substitueur
                                            appStr = new RvAppearanceDescriptor(appStr);
                                            appStr.changeTexturePath(null, destSubPathAndName);
                                            break;
                                        }
                                    }
                                }

                                String description = appStr.getMyDescription("&");
                                if (description != null) {
                                    appDescr += ("::" + appCustomKey + description);
                                }
                                appearancesAlreadyDescribed.put(appKey, true);
                            }
                            dos.writeUTF(appDescr);
                            //================================================
                            // indices
                            for (int k = 0; k < nbPts; k++) {
                                if (bWriteVertices)
                                    dos.writeInt(vIndices.get(k));
                                if (bWriteTCoords)
                                    dos.writeInt(RvUtil.isNullOrEmpty(tIndices) ? -1 : tIndices.get(k));
                                if (bWriteNormals)
                                    dos.writeInt(RvUtil.isNullOrEmpty(nIndices) ? -1 : nIndices.get(k));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Rvlog.logger.error(keyForError + ": unable to write to binary file => " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }
}
