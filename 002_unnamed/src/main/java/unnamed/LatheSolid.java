/*
 * Models a solid built along local z from 0 up to lengthU, with a spherical part centred at (0, 0,
 * tipZ), its sizes taken from RvAlgoPortionSphereParameters. buildGeometry fills tipZ, radius and
 * boundingRadius plus the inherited bounds, and distance, contains and writeTo then read those
 * fields. Points are tested in the solid's local frame through the inverse transform, and distance
 * scales its results back by unitScale().
 */
package unnamed;

import algo.primitives.RvAlgoPortionSphereParameters;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LatheSolid extends BaseSolid {

    public static final int TYPE_ID = 3415;
    /**
     * Local z of the sphere centre, set by buildGeometry and written third by writeTo.
     */
    private float tipZ;
    /**
     * Sphere radius from the mesh parameters; setRadius can replace it until the next
     * buildGeometry.
     */
    private float radius;

    private static final String typeName;

    @Override
    public int getTypeId() {
        return TYPE_ID;
    }

    public LatheSolid() {
    }

    public LatheSolid(ApplicationState workspace, Project2 project) {
        super(workspace, project);
        this.setStateBits(0L, false);
        initialize();
    }

    @Override
    public void buildGeometry() {
        Mat4f m = getTransform();
        // Without a transform no world bounds can be computed, so every derived field keeps its
        // previous value.
        if (m == null) {
            return;
        }
        // boundingRadius is an input here and is overwritten below with the cap radius, so a
        // repeated build feeds the previous cap radius back in.
        RvAlgoPortionSphereParameters latheMesh = new RvAlgoPortionSphereParameters(boundingRadius, lengthU, 24, false);
        lengthV = latheMesh.calculatedNbTriangles();
        lengthW = latheMesh.calculatedNbPoints();
        tipZ = latheMesh.getCenterCapToCenterSphere();
        boundingRadius = latheMesh.radiusCap();
        radius = latheMesh.radiusSphere();
        latheMesh.getCalculatedPoints();
        localBounds = new SceneBox();
        // The box half-width is radius when the length exceeds it, else the cap radius; e.g.
        // lengthU 5 and radius 2 give margin 2 and a box from (-2, -2, 0) to (2, 2, 5).
        double margin = lengthU > radius ? radius : boundingRadius;
        Point3d pl = new Point3d(-margin, -margin, 0.0);
        Point3d ph = new Point3d(+margin, +margin, lengthU);
        localBounds.include(pl);
        localBounds.include(ph);
        worldBounds = Region.transformBounds(localBounds, new Mat4d(m));
        if (worldBounds.isValid()) {
            // For that box the sizes 4, 4 and 5 give min(4, max(4, 5)) = 4, so maxExtent is 4.4
            // times unitScale(); it keeps its old value when the world box is invalid.
            maxExtent = unitScale() * 1.1f * (float) Math.min(localBounds.getSizeX(), Math.max(localBounds.getSizeY(), localBounds.getSizeZ()));
        }
        refreshDerived();
    }

    @Override
    public Object collectMeshes() {
        // Rebuilds first so the mesh below uses the current boundingRadius; the list comes back
        // empty when no geometry is produced.
        buildGeometry();
        List<Object> meshes = new ArrayList<Object>();
        RvAlgoPortionSphereParameters lobelMesh = new RvAlgoPortionSphereParameters(boundingRadius, lengthU, 24, true);
        if (lobelMesh.getGeometry() != null) {
            meshes.add(lobelMesh.getGeometry());
        }
        return meshes;
    }

    public void setRadius(float r) {
        radius = r;
    }

    public void setRadiusScaled(float r, boolean adjustScale) {
        // With adjustScale false the value is divided by unitScale(), e.g. 10 with a scale of 2
        // stores 5; with true it is stored as given.
        setRadius(adjustScale ? r : r / unitScale());
    }

    public void setRadiusFromShape(Vector3d shape) {
        AxisFrame frame = new AxisFrame();
        frame.setVector((Vector3) shape, true);
        // Only the frame's matrix is passed on to applyLength; radius itself is not assigned here.
        applyLength(frame.getMatrix());
    }

    @Override
    public double distance(double x, double y, double z) {
        // The loggers are read up front because they decide below how points inside the sphere are
        // scored.
        Logger2[] loggers = SurfaceRegistry.getLoggers();
        if (!hasGeometry()) {
            return 1E10;
        }
        Point3f p1 = new Point3f((float) x, (float) y, (float) z);
        Mat4f mi = getInverseTransform();
        mi.transform(p1);
        double d = (p1.x * p1.x + p1.y * p1.y);
        // Below the base plane the distance is to the disc of radius boundingRadius at z 0: local
        // (5, 0, -3) with boundingRadius 1 gives rim 4 and sqrt(9 + 16) = 5, times unitScale().
        if (p1.z < 0.0f) {
            float rim = Math.max((float) Math.sqrt(d) - boundingRadius, 0.0f);
            d = unitScale() * Math.sqrt((p1.z * p1.z + rim * rim));
        } else {
            tuples.Point3 c = new Point3f(0.0f, 0.0f, tipZ);
            double dd = GeometryUtil.distanceBetween(c, p1);
            // Inside the sphere the result is the negative depth dd - radius when loggers exist,
            // otherwise 0; e.g. dd 1 and radius 3 give -2 or 0.
            if (dd < radius) {
                double decor = 0;
                if (loggers != null) {
                    decor = dd - radius;
                }
                d = decor;
            } else {
                d = dd - radius;
            }
            d = unitScale() * d;
        }
        return d;
    }

    @Override
    public boolean contains(double x, double y, double z) {
        if (!hasGeometry()) {
            return false;
        }
        Point3f p1 = new Point3f((float) x, (float) y, (float) z);
        Mat4f mi = getInverseTransform();
        mi.transform(p1);
        // Points below the base plane are outside; above it only the sphere counts, with its
        // surface included.
        if (p1.z < 0.0f) {
            return false;
        }
        tuples.Point3 c = new Point3f(0.0f, 0.0f, tipZ);
        // Comparing squared values avoids a square root; unlike distance, this test is not scaled
        // by unitScale().
        double dd = GeometryUtil.squaredDistanceBetween(c, p1);
        if (dd <= radius * radius) {
            return true;
        }
        return false;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public PropertyMap getBaseProperties() {
        return super.getBaseProperties();
    }

    @Override
    public PropertyMap getProperties() {
        PropertyMap properties = super.getProperties();
        // The derived entries are added to the same map the superclass returned.
        addDerivedProperties(properties);
        return properties;
    }

    @Override
    public int getSubtype() {
        return 6;
    }

    @Override
    public int getDimension() {
        return 3;
    }

    @Override
    public boolean writeTo(ByteBuffer bb) {
        // Writes 12 bytes in a fixed order that any reader must follow; ByteBuffer throws
        // BufferOverflowException if fewer remain, so true is returned only after a full write.
        bb.putFloat(boundingRadius).putFloat(radius).putFloat(tipZ);
        return true;
    }

    static {
        // XOR-decodes the string constant; a string of at most one character
        // has its first character decoded before the length is checked
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        boolean decodeNext = length <= 1;
        while (decodeNext || i < length) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 59;
                    break;
                case 4:
                    mask = 65;
                    break;
                case 5:
                    mask = 25;
                    break;
                default:
                    mask = 26;
                    break;
            }
            // Each character's key is the fixed constant XORed with the mask chosen by i modulo 7,
            // so the key pattern repeats every seven characters.
            chars[i] = (char) (chars[i] ^ (124 ^ mask));
            i++;
            decodeNext = false;
        }
        // intern() returns the pooled instance, so equal type names obtained elsewhere are the
        // same reference.
        typeName = new String(chars).intern();
    }
}
