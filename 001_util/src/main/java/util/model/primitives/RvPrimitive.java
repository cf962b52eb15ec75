/*
 * Holds the shared state of a geometric primitive (a type tag, uid, name, metadata set, validity
 * flag, observer link, and a 4x4 placement matrix with its cached inverse) and the static passes
 * that merge primitives before conversion. createDEItem is a fixed wrapper: subclasses build the
 * item in createDEItem_, and the wrapper then copies this primitive's metadata onto it.
 * fusionDemiSpheres replaces pairs of back-to-back half spheres with one full sphere.
 * fusionPohedron hands every mesh named like a polyhedron to RvPrimIndexedMesh.fusionMeshes and
 * puts the merged result in their place.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

public abstract class RvPrimitive {

    public String type;
    public int uid = 0;

    protected String name = "";

    public String getName() {
        return name;
    }

    public void setName(String sName) {
        name = sName;
    }

    public RvMetadataSet metadataset = new RvMetadataSet();

    public RvMessageManager messageMgr;

    public int dosStartPtr = -1;
    public DataOutputStream dos;

    private boolean m_isValid = true;

    private RvBaseOBS m_nodeOBS;

    public void setOBS(RvBaseOBS obs) {
        m_nodeOBS = obs;
    }

    public RvBaseOBS getOBS() {
        return m_nodeOBS;
    }

    public Mat4d getTransformMatrix() {
        return transformMatrix;
    }

    /**
     * Both constructors call setTransformationMatrix(null), so transformMatrix and
     * transformMatrixInverse are never null after construction and start as identity.
     */
    protected RvPrimitive(String type) {
        this.type = type;
        setTransformationMatrix(null);
    }

    protected RvPrimitive(String type, RvMessageManager mgr) {
        this.type = type;
        setTransformationMatrix(null);
        messageMgr = mgr;
    }

    protected Mat4d transformMatrix;
    protected Mat4d transformMatrixInverse;

    /**
     * A null argument leaves the identity matrix. Otherwise the values are set into a newly
     * created matrix rather than keeping the caller's reference. The inverse is recomputed on
     * every call so the two fields stay in step.
     */
    public void setTransformationMatrix(Mat4d mtx) {
        this.transformMatrix = RvMatrixTransformation.getIdentity4d();

        if (mtx != null)
            this.transformMatrix.set(mtx);

        this.transformMatrixInverse = new Mat4d(this.transformMatrix);

        // If inversion throws, the error is logged and the inverse field keeps the uninverted copy
        // made just above.
        try {
            this.transformMatrixInverse.invert();
        } catch (Exception e) {
            Rvlog.logger.error("error in setTransformationMatrix");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Convenience overload that always requests complete creation (bCompleteCreation = true).
     */
    public RvDEItem createDEItem(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bTryToOptimize) {
        return createDEItem(bKeepPrimitivePersistant, appState, project, true, bTryToOptimize);
    }

    /**
     * Declared final so every subclass goes through this wrapper. Metadata is attached only when
     * createDEItem_ returns a non-null item; a null item is passed back unchanged.
     */
    public final RvDEItem createDEItem(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project,
            boolean bCompleteCreation, boolean bTryToOptimize) {
        RvDEItem item = createDEItem_(bKeepPrimitivePersistant, appState, project, bCompleteCreation, bTryToOptimize);
        if (item != null) {
            item.addMetadata(this.metadataset, false);
            if (this.m_nodeOBS != null) {
                item.addMetadata(this.metadataset, false);
            }
        }
        return item;
    }

    protected abstract RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project,
            boolean bCompleteCreation, boolean bTryToOptimize);

    public boolean isValid() {
        return m_isValid;
    }

    public void setValid(boolean bValid) {
        m_isValid = bValid;
    }

    /**
     * Returns null unless a subclass overrides it, so callers must check the result.
     */
    public RvPrimIndexedMesh toIndexedMesh() {
        return null;
    }

    /**
     * Returns the same list object, untouched, when it has fewer than two entries or fewer than
     * two dish/portion-sphere candidates. Otherwise it returns a new list: first the
     * non-candidates in their original order, then the candidates that were not paired, then one
     * new sphere per pair.
     */
    public static List<RvPrimitive> fusionDemiSpheres(List<RvPrimitive> primitives, String pathOBS, RvMessageManager messageMgr) {
        if (primitives == null || primitives.size() <= 1)
            return primitives;

        List<RvPrimitive> lesDish = new ArrayList<RvPrimitive>();
        for (RvPrimitive prim : primitives) {
            if ((prim instanceof RvPrimDish) || (prim instanceof RvPrimPortionSphere)) {
                lesDish.add(prim);
            }
        }

        if (lesDish.size() < 2)
            return primitives;

        // Six parallel lists, all indexed by a candidate's position in lesDish (ctr). For each
        // unpaired half sphere they record its absolute base center, base radius and unit axis,
        // the index of its partner (-1 when none), and whether it stays in the output.
        List<Boolean> halfSphereFlags = new ArrayList<Boolean>();
        List<Point3d> centers = new ArrayList<Point3d>();
        List<Vector3d> axisZ = new ArrayList<Vector3d>();
        List<Double> radius = new ArrayList<Double>();
        List<Integer> linkIds = new ArrayList<Integer>();
        List<Boolean> keepFlags = new ArrayList<Boolean>();

        int ctr = 0;
        for (RvPrimitive dish : lesDish) {
            // The local origin is the centre of the base circle; transforming it, a rim point
            // (half the diameter along x) and the apex (height along z) gives world-space radius,
            // height and axis, so scaling in the matrix is taken into account.
            Point3d Cabs = new Point3d();
            dish.transformMatrix.transform(Cabs);

            double diameter = 0;
            double height = 0;

            if (dish instanceof RvPrimDish) {
                diameter = ((RvPrimDish) dish).diameter;
                height = ((RvPrimDish) dish).height;
            } else if (dish instanceof RvPrimPortionSphere) {
                diameter = ((RvPrimPortionSphere) dish).diameter;
                height = ((RvPrimPortionSphere) dish).height;
            }

            Point3d aPointOnTheBaseCircleAbs = new Point3d(0.5d * diameter, 0.0, 0.0);
            dish.transformMatrix.transform(aPointOnTheBaseCircleAbs);

            Point3d zenithPointAbs = new Point3d(0.0, 0.0, height);
            dish.transformMatrix.transform(zenithPointAbs);

            Vector3d axisZenithAbs = RvUtilGeom.vecteurUnitaire(Cabs, zenithPointAbs);
            double hAbs = RvUtilGeom.distance(Cabs, zenithPointAbs);
            double rAbs = RvUtilGeom.distance(Cabs, aPointOnTheBaseCircleAbs);

            // a half sphere has its height equal to its radius
            boolean bHalfSphere = false;
            if (hAbs > 0) {
                // Example: diameter 10 and height 5 under identity give rAbs 5 and hAbs 5, ratio
                // 1.0, so it is a half sphere; height 4 gives ratio 1.25 and it is not. A zero
                // height skips the test and avoids dividing by zero.
                double ratio = rAbs / hAbs;
                if (Math.abs(ratio - 1.0) < 0.001) {
                    bHalfSphere = true;
                }
            }

            if (bHalfSphere) {
                // look for a free half sphere with same center and radius, facing the opposite way
                int lnkId = -1;
                // Only earlier entries are scanned, and a candidate must be a half sphere that is
                // still unlinked and still kept, so each half sphere joins at most one pair.
                for (int i = 0; i < halfSphereFlags.size(); i++) {
                    if (halfSphereFlags.get(i) == true) {
                        if (linkIds.get(i).intValue() == -1) { // libre
                            if (keepFlags.get(i) == true) {
                                double linkR = radius.get(i).doubleValue();
                                double deltaC = 0;
                                try {
                                    deltaC = RvUtilGeom.distance(Cabs, centers.get(i));
                                } catch (Exception e) {
                                    // ignored
                                }
                                Vector3d axisZenith = axisZ.get(i);
                                double scal = RvUtilGeom.produitScalaire(axisZenithAbs, axisZenith);
                                double deltaR = Math.abs(rAbs - linkR);
                                // Tolerances scale with the radius: for rAbs 5, centres and radii
                                // must agree within 0.005. A dot product below -0.999 means the
                                // axes point almost exactly opposite (within about 2.6 degrees),
                                // so the two domes close into one sphere.
                                if (deltaC < 0.001 * rAbs && deltaR < 0.001 * rAbs && scal < -0.999) {
                                    lnkId = i;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (lnkId != -1) {
                    // The earlier entry stores the index of the later one and both are marked not
                    // kept. The later entry is recorded with null geometry and keep false, so no
                    // further dish can pair with it.
                    linkIds.set(lnkId, Integer.valueOf(ctr));
                    keepFlags.set(lnkId, false);

                    centers.add(null);
                    radius.add(0.0);
                    axisZ.add(null);
                    linkIds.add(Integer.valueOf(-1));
                    halfSphereFlags.add(true);
                    keepFlags.add(false);
                } else {
                    centers.add(Cabs);
                    radius.add(rAbs);
                    axisZ.add(axisZenithAbs);
                    linkIds.add(Integer.valueOf(-1));
                    halfSphereFlags.add(true);
                    keepFlags.add(true);
                }
            } else {
                centers.add(null);
                radius.add(0.0);
                axisZ.add(null);
                linkIds.add(Integer.valueOf(-1));
                halfSphereFlags.add(false);
                keepFlags.add(true);
            }

            ctr++;
        }

        List<RvPrimitive> lesSpheres = new ArrayList<RvPrimitive>();
        for (int i = 0; i < lesDish.size(); i++) {
            RvPrimitive dish = lesDish.get(i);
            int lnkId = linkIds.get(i).intValue();
            // Only the earlier member of a pair has a link, so exactly one sphere is built per
            // pair. It takes that member's uid, name, matrix and diameter; its centre is the
            // shared base centre.
            if (lnkId != -1) {
                double diameter = 0;
                if (dish instanceof RvPrimDish) {
                    diameter = ((RvPrimDish) dish).diameter;
                } else if (dish instanceof RvPrimPortionSphere) {
                    diameter = ((RvPrimPortionSphere) dish).diameter;
                }
                RvPrimSphere primSphere = new RvPrimSphere(messageMgr);
                primSphere.uid = dish.uid;
                primSphere.name = dish.name;
                primSphere.setTransformationMatrix(dish.transformMatrix);
                // The sphere receives the dish's metadata set object itself, not a copy, before
                // the primitive type entry is added.
                primSphere.metadataset = dish.metadataset;
                primSphere.metadataset.addMetadata("PRIMITIVE TYPE", Integer.valueOf(9));
                primSphere.diameter = diameter;
                lesSpheres.add(primSphere);
                if (messageMgr != null) {
                    // lnkId is an index into lesDish, so the log names the partner half sphere.
                    messageMgr.logMessage("FUSION DE DEMI-SPHERES", (pathOBS != null ? pathOBS : "") + " : fusion de " + dish.name
                            + " avec " + lesDish.get(lnkId).name);
                }
            }
        }

        List<RvPrimitive> lesPrimitivesVraimentRattacheesACetOBS = new ArrayList<RvPrimitive>();
        // Every dish and portion sphere is skipped here and re-added below only if its keep flag
        // is still true, which drops both members of each merged pair.
        for (RvPrimitive prim : primitives) {
            if ((prim instanceof RvPrimDish) || (prim instanceof RvPrimPortionSphere))
                continue;

            lesPrimitivesVraimentRattacheesACetOBS.add(prim);
        }

        ctr = 0;
        for (RvPrimitive dish : lesDish) {
            if (keepFlags.get(ctr).booleanValue() == true) {
                lesPrimitivesVraimentRattacheesACetOBS.add(dish);
            }
            ctr++;
        }

        for (RvPrimitive sphere : lesSpheres) {
            lesPrimitivesVraimentRattacheesACetOBS.add(sphere);
        }

        return lesPrimitivesVraimentRattacheesACetOBS;

    }

    /**
     * Returns the same list object when it has fewer than two entries or fewer than two matching
     * meshes. A mesh matches when its name, lower-cased and trimmed, starts with "pohedron" or
     * "polyhedron"; meshes with a null name never match.
     */
    public static List<RvPrimitive> fusionPohedron(List<RvPrimitive> primitives, String pathOBS, RvMessageManager messageMgr) {
        if (primitives == null || primitives.size() <= 1)
            return primitives;

        List<RvPrimitive> lesPohedrons = new ArrayList<RvPrimitive>();
        for (RvPrimitive prim : primitives) {
            if (prim instanceof RvPrimIndexedMesh) {
                if (prim.name == null)
                    continue;

                if (prim.name.toLowerCase().trim().startsWith("pohedron") == false
                        && prim.name.toLowerCase().trim().startsWith("polyhedron") == false)
                    continue;

                lesPohedrons.add(prim);
            }
        }

        if (lesPohedrons.size() < 2)
            return primitives;

        List<RvPrimitive> lesPrimitivesVraimentRattacheesACetOBS = new ArrayList<RvPrimitive>();
        // Uses the same name test as the selection loop, so the matching meshes are left out here
        // and everything else keeps its original order.
        for (RvPrimitive prim : primitives) {
            if (prim instanceof RvPrimIndexedMesh) {
                if (prim.name == null) {
                    lesPrimitivesVraimentRattacheesACetOBS.add(prim);
                    continue;

                }

                if (prim.name.toLowerCase().trim().startsWith("pohedron") == false
                        && prim.name.toLowerCase().trim().startsWith("polyhedron") == false) {
                    lesPrimitivesVraimentRattacheesACetOBS.add(prim);
                    continue;
                }

                continue;
            }

            lesPrimitivesVraimentRattacheesACetOBS.add(prim);
        }

        // The merged meshes go after all the other primitives, and only when fusionMeshes returns
        // a non-null list.
        List<RvPrimitive> resultatFusion = RvPrimIndexedMesh.fusionMeshes(lesPohedrons);
        if (resultatFusion != null) {
            lesPrimitivesVraimentRattacheesACetOBS.addAll(resultatFusion);
        }

        return lesPrimitivesVraimentRattacheesACetOBS;
    }

}
