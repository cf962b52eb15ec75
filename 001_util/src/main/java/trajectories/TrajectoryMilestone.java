package trajectories;

import app.site.RvTransformations;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;

import org.jogamp.vecmath.AxisAngle4d;

import planning.my4DElement.kinematics.My4DynKinematic;

import rv3D.NotNull;

import search.IJsonIO;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

/**
 * One step of a trajectory, defined by the placement matrix at its start. Compiling against a
 * neighbouring milestone turns the matrix difference into a rotation about the rotation center
 * plus a translation, and a duration.
 */
public class TrajectoryMilestone implements IJsonIO {

    /**
     * Default speeds are used only when the duration is computed automatically, and they are
     * integers, so the divisions below are not truncated.
     */
    public static final int defaultSpeedInMeterPerSec=1; // 1 m/s
    public static final int defaultAngularSpeedInDegreePerSec=30; // 30 deg/s

    private Mat4f 	m_matFromReferenceToMilestoneStart;// The transfo matrix between the reference and the Milestone Axe at the start of this milestone
    private int 	m_durationMilli=0;
    private boolean	m_durationMilliIsAutoSet;
    private boolean m_clockWise=false; // rotation sense, CWise, or !CWise

    private Vector3f 	m_rotAxis;
    private Point3f m_rotationCenter;
    private double	m_angle ;

    private Vector3f 		m_translation;

    /**
     * These flags decide what writeJSON stores; setting the matrix or the center does not set
     * them, so callers must mark them explicitly.
     */
    private	  boolean m_bMatFromReferenceIsSet;

    public boolean matFromReferenceIsSet() {
        return m_bMatFromReferenceIsSet;
    }

    public void markMatFromReferenceAsSet() {
        m_bMatFromReferenceIsSet=true;
    }


    // rotation is done around a point.
    // when trying to remake this rotation, one need to know the rotation axe and angle,
    // but also the rotation center.
    private boolean m_bRotationCenterIsSet;
    public boolean rotationCenterIsSet() {
        return m_bRotationCenterIsSet;
    }

    public void markRotationCenterAsSet() {
        m_bRotationCenterIsSet=true;
    }

    public TrajectoryMilestone(){
    }

    public TrajectoryMilestone(JsonObject from){
        readJSON(from);
    }



    public void setMatFromReferenceToMilestoneStart(@NotNull Mat4f mat) {
        this.m_matFromReferenceToMilestoneStart =new Mat4f(mat);
    }
    public Mat4f getMatFromReferenceToMilestoneStart() {
        return this.m_matFromReferenceToMilestoneStart;
    }

    public Point3f getRotationCenter() {
        return m_rotationCenter;
    }

    public void setRotationCenter(@NotNull Point3f pivot) {
        m_rotationCenter=new Point3f(pivot);
    }

    public void setRotationAxis(@NotNull Vector3f rotAxis) {
        m_rotAxis =new Vector3f(rotAxis);
    }

    public void setRotationAngle(double angle) {
        m_angle =angle;
    }

    public void setTranslation(@NotNull Vector3f translation) {
        m_translation =new Vector3f(translation);
    }

    public int getDurationMilli() {
        return m_durationMilli;
    }

    public void setDurationMilli(int durationMilli) {
        m_durationMilli=durationMilli;
    }

    public boolean isDurationMilliIsAutoSet() {
        return m_durationMilliIsAutoSet;
    }

    // rotation sense, CWise, or !CWise
    public boolean isClockWise() {
        return m_clockWise;
    }

    public void setClockWise(boolean clockWise) {
        m_clockWise = clockWise;
    }

    // rotation and translation from the previous milestone start to this milestone start
    public Pair<AxisAngle4d, Vector3f>  getRotationAndTranslation(@NotNull TrajectoryMilestone previousMilestone) {

        // the transformations matrices between the reference and this step start or end
        Mat4f matFromReferenceBefore= previousMilestone.getMatFromReferenceToMilestoneStart();

        // With no previous matrix, the previous placement is taken as the reference itself.
        if (matFromReferenceBefore==null) // first case, if no important previous transform
            matFromReferenceBefore = RvMatrixTransformation.createIdentityMatrix_4f();

        // inverse of the transformations matrices between the reference and this step start or end
        Mat4f matToReferenceBefore = RvMatrixTransformation.invert(matFromReferenceBefore);

        //now the transfo matrix from the previous step start to this step start
        Mat4f matThisMove=RvMatrixTransformation.prod(m_matFromReferenceToMilestoneStart, matToReferenceBefore);

        //we have the matrix for a transformation of this motion
        //now we have to extract useful data : angle +axis of rotation
        // and length of trajectory

        // first, find the "rotation center"
        Point3f refInPosBefore = previousMilestone.getRotationCenter();
        // its mapping by the transformation of this motion
        Point3f  refInPosAfter = new Point3f(refInPosBefore);
        // The translation is measured on the rotation center, so it is the center's displacement,
        // not the displacement of the origin.
        matThisMove.transform(refInPosAfter);

        // the translation: difference between rot center mapping and rot center orig
        Vector3f translationThisMove =  RvUtilGeom.vecteur(refInPosBefore, refInPosAfter);

        // extract the matrix' rotation-axis and angle
        AxisAngle4d axisAngleDelta = RvMatrixTransformation.getAxisAngle(matFromReferenceBefore, m_matFromReferenceToMilestoneStart);
        // Below 0.01 degree the angle counts as no rotation, so a near-zero rotation is never
        // turned into a near-full turn.
        if (m_clockWise && Math.abs(axisAngleDelta.getAngle())> RvUtilGeom.deg2rad(0.01)) { //rotation ?
            invertSenseOfRotation(axisAngleDelta);
        }
        return  new Pair<>(axisAngleDelta,translationThisMove);
    }

    // here this step will be a translation and a rotation within
    // 2 given matrices: the one from the reference to this step start,
    // then the one from the reference to the next step start
    //
    // precondition: this step must have a valid matrix from the reference too.
    public Pair<AxisAngle4d, Vector3f>  getRotationAndTranslation_NEW(@NotNull TrajectoryMilestone nextMilestone) {


        // the transformations matrices between the reference and this step end
        Mat4f matFromReferenceAfter= nextMilestone.getMatFromReferenceToMilestoneStart();

        // With no next matrix, the step ends back at the reference placement.
        if (matFromReferenceAfter==null) // first case, if no important previous transform
            matFromReferenceAfter = RvMatrixTransformation.createIdentityMatrix_4f();

        // inverse of the transformations matrices between the reference and this motion start
        Mat4f matToReferenceAtStart = RvMatrixTransformation.invert(m_matFromReferenceToMilestoneStart);

        //now the transfo matrix from this step start to the next step start
        Mat4f matThisMove=RvMatrixTransformation.prod(matFromReferenceAfter, matToReferenceAtStart);

        //we have the matrix for a transformation of this motion
        //now we have to extract useful data : angle +axis of rotation
        // and length of trajectory

        // first, find the "rotation center" and its mapping
        Point3f  rotationCenterAtStartOfThisSection =getRotationCenter();
        Point3f  rotationCenterAtEndOfThisSection =new Point3f(rotationCenterAtStartOfThisSection);
        matThisMove.transform(rotationCenterAtEndOfThisSection);

        // compute the translation
        Vector3f translationThisMove =  RvUtilGeom.vecteur(rotationCenterAtStartOfThisSection, rotationCenterAtEndOfThisSection);

        // extract the matrix' rotation-axis and angle
        AxisAngle4d axisAngleDelta = RvMatrixTransformation.getAxisAngle(m_matFromReferenceToMilestoneStart,matFromReferenceAfter);

        if (m_clockWise && Math.abs(axisAngleDelta.getAngle())> RvUtilGeom.deg2rad(0.01)) { //rotation ?
            invertSenseOfRotation(axisAngleDelta);
        }
        return  new Pair<>(axisAngleDelta,translationThisMove);
    }



    /**
     * Describes the same rotation the other way round: the axis is negated and the angle
     * complemented, e.g. 90 degrees about +z becomes 270 degrees about -z.
     */
    private void invertSenseOfRotation(@NotNull AxisAngle4d axisAngleDelta) {
        double angle=2*Math.PI-axisAngleDelta.getAngle();
        axisAngleDelta.set(-axisAngleDelta.x,-axisAngleDelta.y,-axisAngleDelta.z,angle);
    }

    // Here, compile the current step:
    //  - compute the delta with the previous milestone
    //  - should we autoset velocities?
    public void compileStep(@NotNull TrajectoryMilestone previousMilestone, boolean bComputeDuration) {

        // The flag is recorded even when bComputeDuration is false and the previous duration is
        // kept.
        m_durationMilliIsAutoSet=bComputeDuration;

        //-- first isolate rotation and translation
        Pair<AxisAngle4d, Vector3f> rotAndTrans =  getRotationAndTranslation(previousMilestone);
        AxisAngle4d axisAngleDelta = rotAndTrans.getKey();
        Vector3f translationThisMove = rotAndTrans.getValue();

        // compute speed :  angular speed //deg/s and linear speed
        if (bComputeDuration) {
            double translationLength = translationThisMove.length();
            // The duration is the slower of the two motions: 2 m and 90 degrees give max(2 s, 3 s)
            // = 3000 ms. The angle may exceed 180 degrees after a clockwise inversion, which
            // lengthens the time.
            m_durationMilli = (int) (1000 * (Math.max(translationLength / defaultSpeedInMeterPerSec, RvUtilGeom.rad2deg(axisAngleDelta.angle) / defaultAngularSpeedInDegreePerSec)));
        }
        //-- set the kinematics
        //set the rotation parameters
        Vector3d rotationAxis=new Vector3d(axisAngleDelta.x,axisAngleDelta.y,axisAngleDelta.z);
        setRotationAxis(new Vector3f(rotationAxis));
        setRotationAngle(axisAngleDelta.getAngle());

        // set the translation parameters
        setTranslation(translationThisMove);
    }

    // Here, compile the current motion/instruction :
    //  - compute the delta with the next milestone
    //  - should we autoset velocities?
    public void compileStep_NEW(@NotNull TrajectoryMilestone nextMilestone, boolean bComputeDuration) {

        m_durationMilliIsAutoSet=bComputeDuration;

        //-- first isolate rotation and translation
        Pair<AxisAngle4d, Vector3f> rotAndTrans =  getRotationAndTranslation_NEW(nextMilestone);
        AxisAngle4d axisAngleDelta = rotAndTrans.getKey();
        Vector3f translationThisMove = rotAndTrans.getValue();

        // compute speed :  angular speed //deg/s and linear speed
        if (bComputeDuration) {
            double translationLength = translationThisMove.length();
            // Same duration rule as compileStep: 0.5 m and 15 degrees give max(0.5 s, 0.5 s) = 500
            // ms.
            m_durationMilli = (int) (1000 * (Math.max(translationLength / defaultSpeedInMeterPerSec, RvUtilGeom.rad2deg(axisAngleDelta.angle) / defaultAngularSpeedInDegreePerSec)));
        }
        //-- set the kinematics
        //set the rotation parameters
        Vector3d rotationAxis=new Vector3d(axisAngleDelta.x,axisAngleDelta.y,axisAngleDelta.z);
        setRotationAxis(new Vector3f(rotationAxis));
        setRotationAngle(axisAngleDelta.getAngle());

        // set the translation parameters
        setTranslation(translationThisMove);
    }

    /**
     * Passes the stored kinematics as they are, so compileStep or compileStep_NEW must run first
     * or the rotation and translation fields are null.
     */
    public void addToKinematic(@NotNull My4DynKinematic kinematic, Point3f rotationCenterAtStart, int id) {

        kinematic.addKinematicElement(id, m_translation, m_angle, m_rotAxis, rotationCenterAtStart, m_durationMilli,
                "");
    }

    @Override
    public boolean writeJSON(JsonObjectBuilder into) {
        into.add("matFromReferenceIsSet", matFromReferenceIsSet())
            .add("rotationCenterIsSet", rotationCenterIsSet())
            .add("clockWise", isClockWise())
            .add("durationMilli", getDurationMilli())
            .add("durationMilliIsAutoSet", isDurationMilliIsAutoSet());

        if(matFromReferenceIsSet())
        {
            Mat4f matrix=getMatFromReferenceToMilestoneStart();
            // Saved data is in real coordinates; readJSON applies the reverse conversion, so both
            // conversions must stay paired.
            Mat4f mtxReal= RvTransformations.motorInOutToRealInOut(matrix);
            String matrxAsString=RvMatrixTransformation.getMatrixDescription_noMotorRealConversion(mtxReal);

            // the matrix is encoded as a String, not as a JSON array
            into.add("MatFromReferenceToMilestoneStart", matrxAsString);
        }

        if(rotationCenterIsSet())
        {
            // The center is also stored in real coordinates and converted back to motor
            // coordinates on reading.
            into.add("rotationCenter", pointToJsonArray(RvTransformations.getMotorToReal(getRotationCenter())));
        }
        return false;
    }

    public static JsonArray pointToJsonArray(Point3f point) {
        return Json.createArrayBuilder()
                .add(point.x)
                .add(point.y)
                .add(point.z)
                .build();
    }

    @Override
    public boolean readJSON(JsonObject from) {
        // All five keys are required; a missing one makes the getter throw.
        m_bMatFromReferenceIsSet =from.getBoolean("matFromReferenceIsSet");
        m_bRotationCenterIsSet =from.getBoolean("rotationCenterIsSet");
        setClockWise(from.getBoolean("clockWise"));
        setDurationMilli(from.getInt("durationMilli"));

        m_durationMilliIsAutoSet=from.getBoolean("durationMilliIsAutoSet");


        if(from.containsKey("MatFromReferenceToMilestoneStart"))
        {
            // Starts from identity, so rows absent from the string keep identity values.
            Mat4f matrix= RvMatrixTransformation.getIdentity4f();

            // the matrix is read from its String representation, one line per row
            JsonString matrixString=from.getJsonString("MatFromReferenceToMilestoneStart");
            String[] matxString=matrixString.getString().split("\n");

            for(String s : matxString){
                String[] tmp=s.split("::");
                RvMatrixTransformation.feedMatrix_noMotorToRealConversion(tmp,matrix)	;
            }

            // Without this conversion the matrix would stay in real coordinates while the rest of
            // the code works in motor coordinates.
            matrix= RvTransformations.realInOutToMotorInOut(matrix); // DO NOT FORGET THIS ONE !

            // The set flag comes from the stored boolean, not from whether the key exists.
            setMatFromReferenceToMilestoneStart(matrix);
        }
        if(from.containsKey("rotationCenter"))
        {
            JsonArray pivotArray=from.getJsonArray("rotationCenter");
            Point3f coordReal = jsonArrayToPoint(pivotArray);
            setRotationCenter(RvTransformations.getRealToMotor(coordReal));
        }
        return false;
    }


    /**
     * Accepts only arrays of exactly 3 numbers, read as floats; any other size throws
     * IllegalArgumentException.
     */
    public static Point3f jsonArrayToPoint(JsonArray jsonArray) {
        if (jsonArray.size() == 3) {
            return new Point3f(
                    jsonArray.getJsonNumber(0).bigDecimalValue().floatValue(),
                    jsonArray.getJsonNumber(1).bigDecimalValue().floatValue(),
                    jsonArray.getJsonNumber(2).bigDecimalValue().floatValue()
            );
        } else {
            throw new IllegalArgumentException("Le tableau JSON doit contenir exactement 3 éléments.");
        }
    }
}
