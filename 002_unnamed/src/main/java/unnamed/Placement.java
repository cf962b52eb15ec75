/*
 * Holds one pose as a rotation matrix plus a position, and derives from a pair of poses the
 * relative rotation (axis-angle) and displacement between them. interpolateFrom and interpolateTo
 * store that difference as axis (startPos), angle (weight) and translation (endPos), optionally
 * with a duration, and render passes those stored values to a Detail step. The finished and locked
 * flags also gate JSON output: rotation is written only when finished, position only when locked.
 * JSON field names and the error text come from a keys table built once in the static block.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import rv3D.NotNull;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.jogamp.vecmath.AxisAngle4d;

public class Placement implements JsonConvertible {
    /**
     * Same value as the degrees-per-second divisor written literally in the duration formula of
     * both interpolate methods.
     */
    public static final int ANGLE_DIVISOR = 30;
    public static final int DEFAULT_MODE = 1;
    /**
     * Array of 16 slots holding JSON field names and the error message used by vectorFromJson,
     * filled by the static block.
     */
    private static final String[] keys;

    static {
        // Decodes the packed key strings.
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 19;
        int offset = 0;
        int key = 116;
        boolean secondPart = false;
        while(true) {
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] ^= key ^ (i % 7 == 0 ? 34 : (i % 7 == 1 ? 122 : (i % 7 == 2 ? 89 : (i % 7 == 3 ? 106 : (i % 7 == 4 ? 70 : (i % 7 == 5 ? 80 : 68))))));
            } while(++i < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if(offset < packedLength) {
                // The character after each chunk gives the next chunk's length; when the first
                // source runs out, a second source with its own starting length and key is read
                // before the loop stops.
                chunkLength = packed.charAt(offset++);
            } else if(secondPart) {
                break;
            } else {
                packed = "";
                packedLength = "".length();
                chunkLength = 21;
                offset = 0;
                key = 43;
                secondPart = true;
            }
        }
        keys = decoded;
    }

    private Mat4f rotation;
    private Point3f position;
    /**
     * After interpolation startPos holds the rotation axis rather than a position, weight holds
     * the angle in radians, and endPos holds the translation.
     */
    private Vector3f startPos;
    private double weight;
    private Vector3f endPos;
    private boolean reversed = false;
    /**
     * Set to 1000 times a seconds value by the interpolate methods; 0 until then.
     */
    private int duration = 0;
    private boolean animated;
    private boolean finished;
    private boolean locked;

    public boolean isFinished() {
        return this.finished;
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void lock() {
        this.locked = true;
    }

    public Placement() {
    }

    public Placement(JsonObject jsonPlacement) {
        this.readJson(jsonPlacement);
    }

    /**
     * Copies references, not values: rotation and position stay shared with other until a setter
     * replaces them, since the setters copy but this constructor does not.
     */
    public Placement(@NotNull Placement other) {
        this.rotation = other.rotation;
        this.position = other.position;
        this.startPos = other.startPos;
        this.weight = other.weight;
        this.endPos = other.endPos;
        this.reversed = other.reversed;
        this.duration = other.duration;
        this.animated = other.animated;
        this.finished = other.finished;
        this.locked = other.locked;
    }

    public void setRotation(@NotNull Mat4f rotation) {
        this.rotation = new Mat4f(rotation);
    }

    /**
     * Returns the stored matrix itself, so mutating it changes this placement; it is null until
     * setRotation or readJson sets it.
     */
    public Mat4f getRotation() {
        return this.rotation;
    }

    public Point3f getPosition() {
        return this.position;
    }

    public void setPosition(@NotNull Point3f position) {
        this.position = new Point3f(position);
    }

    public void setStartPos(@NotNull Vector3f startPos) {
        this.startPos = new Vector3f(startPos);
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setEndPos(@NotNull Vector3f endPos) {
        this.endPos = new Vector3f(endPos);
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Forms transform from this rotation and the inverse of other's rotation (in that array
     * order), applies it to a copy of other's position, and returns the rotation from other's to
     * this rotation together with the difference between the original and transformed position. A
     * missing rotation on other counts as identity; this.rotation must already be set.
     */
    public Pair<AxisAngle4d, Vector3f> computeFrom(@NotNull Placement other) {
        Mat4f otherRotation = other.getRotation();
        if(otherRotation == null) {
            otherRotation = MatUtil.identity();
        }

        Mat4f otherInv = MatUtil.invert(otherRotation);
        Mat4f transform = MatUtil.multiply(new Mat4f[]{this.rotation, otherInv});
        Point3f worldPosition = other.getPosition();
        Point3f tempPos = new Point3f(worldPosition);
        transform.transform(tempPos);
        Vector3f displacement = GeometryUtil.difference(worldPosition, tempPos);
        AxisAngle4d relativeRotation = MatUtil.rotationBetween(otherRotation, this.rotation);
        // Reversal only applies above 0.01 degrees, so a near-zero rotation is not turned into a
        // nearly full turn.
        if(this.reversed && Math.abs(relativeRotation.getAngle()) > GeometryUtil.toRadians(0.01D)) {
            this.flipAngle(relativeRotation);
        }

        return new Pair(relativeRotation, displacement);
    }

    /**
     * Mirror of computeFrom: inverts this rotation, multiplies other's rotation by it, and moves
     * this placement's own position; the rotation runs from this to other. Only other's rotation
     * may be null.
     */
    public Pair<AxisAngle4d, Vector3f> computeTo(@NotNull Placement other) {
        Mat4f otherRotation = other.getRotation();
        if(otherRotation == null) {
            otherRotation = MatUtil.identity();
        }

        Mat4f currInv = MatUtil.invert(this.rotation);
        Mat4f transform = MatUtil.multiply(new Mat4f[]{otherRotation, currInv});
        Point3f worldPosition = this.getPosition();
        Point3f tempPos = new Point3f(worldPosition);
        transform.transform(tempPos);
        Vector3f displacement = GeometryUtil.difference(worldPosition, tempPos);
        AxisAngle4d relativeRotation = MatUtil.rotationBetween(this.rotation, otherRotation);
        if(this.reversed && Math.abs(relativeRotation.getAngle()) > GeometryUtil.toRadians(0.01D)) {
            this.flipAngle(relativeRotation);
        }

        return new Pair(relativeRotation, displacement);
    }

    /**
     * Expresses the same rotation the long way round by negating the axis and using 2π minus the
     * angle; for example axis (0,0,1) at π/2 becomes axis (0,0,-1) at 3π/2. The passed object is
     * changed in place.
     */
    private void flipAngle(@NotNull AxisAngle4d rotation) {
        double flippedAngle = 6.283185307179586D - rotation.getAngle();
        rotation.set(-rotation.x, -rotation.y, -rotation.z, flippedAngle);
    }

    public void interpolateFrom(@NotNull Placement other, boolean isAnimated) {
        this.animated = isAnimated;
        Pair diff = this.computeFrom(other);
        AxisAngle4d rotationDiff = (AxisAngle4d)diff.getKey();
        Vector3f translationDiff = (Vector3f)diff.getValue();
        if(isAnimated) {
            // Duration is 1000 times the larger of translation length (one unit per second) and
            // angle in degrees over 30 (30 degrees per second). For length 2 and 90 degrees this
            // is max(2, 3) = 3, giving 3000. When not animated, the previous duration is kept.
            this.duration = (int)(1000.0D * Math.max(translationDiff.length() / 1.0D, GeometryUtil.toDegrees(rotationDiff.angle) / 30.0D));
        }

        // The axis components pass through Vector3d into a Vector3f, so startPos ends up storing
        // the rotation axis.
        Vector3d rotationAxis = new Vector3d(rotationDiff.x, rotationDiff.y, rotationDiff.z);
        this.setStartPos(new Vector3f(rotationAxis));
        this.setWeight(rotationDiff.getAngle());
        this.setEndPos(translationDiff);
    }

    public void interpolateTo(@NotNull Placement other, boolean isAnimated) {
        this.animated = isAnimated;
        Pair diff = this.computeTo(other);
        AxisAngle4d rotationDiff = (AxisAngle4d)diff.getKey();
        Vector3f translationDiff = (Vector3f)diff.getValue();
        if(isAnimated) {
            this.duration = (int)(1000.0D * Math.max(translationDiff.length() / 1.0D, GeometryUtil.toDegrees(rotationDiff.angle) / 30.0D));
        }

        Vector3d rotationAxis = new Vector3d(rotationDiff.x, rotationDiff.y, rotationDiff.z);
        this.setStartPos(new Vector3f(rotationAxis));
        this.setWeight(rotationDiff.getAngle());
        this.setEndPos(translationDiff);
    }

    public void render(@NotNull Detail detail, Point3f basePos, int mode) {
        // Passes the stored values unchanged, so call it after interpolateFrom or interpolateTo;
        // otherwise endPos and startPos are still null.
        detail.addStep(mode, this.endPos, this.weight, this.startPos, basePos, this.duration, "");
    }

    @Override
    public boolean writeJson(JsonObjectBuilder obj) {
        // The three flags, duration and the animated flag are written every time; rotation and
        // position depend on finished and locked.
        obj.add(keys[12], this.isFinished()).add(keys[13], this.isLocked()).add(keys[2], this.isReversed()).add(keys[8], this.getDuration()).add(keys[9], this.isAnimated());
        if(this.isFinished()) {
            // The rotation goes through Filters.exportRotation before MatUtil.format turns it into
            // a string.
            String rotation = MatUtil.format(Filters.exportRotation(this.getRotation()));
            obj.add(keys[1], rotation);
        }

        if(this.isLocked()) {
            Point3f floatPos = Filters.exportPosition(this.getPosition());
            obj.add(keys[10], toJsonArray(floatPos));
        }

        // Always returns false.
        return false;
    }

    /**
     * Writes x, y and z in that order, the same three-element layout vectorFromJson reads back.
     */
    public static JsonArray toJsonArray(Point3f axis) {
        return Json.createArrayBuilder().add(axis.x).add(axis.y).add(axis.z).build();
    }

    @Override
    public boolean readJson(JsonObject obj) {
        int[] guard = Route.getGuard();
        // getBoolean and getInt throw when a key is missing, so the flags and duration must all be
        // present; rotation and position are optional.
        this.finished = obj.getBoolean(keys[14]);
        this.locked = obj.getBoolean(keys[0]);
        this.setReversed(obj.getBoolean(keys[3]));
        this.setDuration(obj.getInt(keys[4]));
        this.animated = obj.getBoolean(keys[5]);
        if(obj.containsKey(keys[6])) {
            Mat4f rotation = MatUtil.emptyMatrix();
            // The rotation string is split into rows on newlines and each row into cells on a
            // keyed separator, then parsed row by row into the empty matrix.
            String[] rows = obj.getJsonString(keys[1]).getString().split("\n");

            boolean skipCheck = guard == null;
            for(int index = 0; skipCheck || index < rows.length; ++index) {
                skipCheck = false;
                String row = rows[index];
                MatUtil.parseRow(row.split(keys[11]), rotation);
            }

            // Passed through Filters.importRotation before setRotation copies it in.
            this.setRotation(Filters.importRotation(rotation));
        }

        if(obj.containsKey(keys[7])) {
            JsonArray jsonPosition = obj.getJsonArray(keys[10]);
            // The position goes through Filters.importPosition, then setPosition stores a copy.
            this.setPosition(Filters.importPosition(vectorFromJson(jsonPosition)));
        }

        return false;
    }

    /**
     * Reads each number through BigDecimal and then narrows it to float; any length other than 3
     * throws IllegalArgumentException with a message taken from keys.
     */
    public static Point3f vectorFromJson(JsonArray jsonVector) {
        if(jsonVector.size() == 3) {
            return new Point3f(jsonVector.getJsonNumber(0).bigDecimalValue().floatValue(), jsonVector.getJsonNumber(1).bigDecimalValue().floatValue(), jsonVector.getJsonNumber(2).bigDecimalValue().floatValue());
        } else {
            throw new IllegalArgumentException(keys[15]);
        }
    }
}
