package app.site;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import object.misc.RvTrihedronItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors;

import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * This class contains all stuff relative to 3D transformations.
 */
public class RvTransformations {
    /**
     * Transformnation matrix from real to motor 
     */
    public final static Matrices.Mat4d MATRIX_REAL2MOTOR = new Matrices.Mat4d();

    public final static Matrices.Mat4f MATRIX_REAL2MOTOR_F = new Matrices.Mat4f() ;
    public final static Matrices.Mat3f MATRIX_REAL2MOTOR_3F = new Matrices.Mat3f() ;
    public final static Matrices.Mat3d MATRIX_REAL2MOTOR_3 = new Matrices.Mat3d();
    static {
        // The 4x4 and 3x3 variants must hold the same entries. An edit to one must be repeated in
        // all four, or the double, float and 3x3 paths will disagree.
        MATRIX_REAL2MOTOR.m00 = -1;
        MATRIX_REAL2MOTOR.m12 = 1;
        MATRIX_REAL2MOTOR.m21 = 1;
        MATRIX_REAL2MOTOR.m33 = 1;

        MATRIX_REAL2MOTOR_F.m00 = -1;
        MATRIX_REAL2MOTOR_F.m12 = 1;
        MATRIX_REAL2MOTOR_F.m21 = 1;
        MATRIX_REAL2MOTOR_F.m33 = 1;

        MATRIX_REAL2MOTOR_3F.m00 = -1;
        MATRIX_REAL2MOTOR_3F.m12 = 1;
        MATRIX_REAL2MOTOR_3F.m21 = 1;


        MATRIX_REAL2MOTOR_3.m00 = -1;
        MATRIX_REAL2MOTOR_3.m12 = 1;
        MATRIX_REAL2MOTOR_3.m21 = 1;
    }

    private RvTransformations() {
    }

    /**
     * Transformnation matrix from motor to real 
     */
    final static private Matrices.Mat4d MATRIX_MOTOR2REAL = new Matrices.Mat4d(MATRIX_REAL2MOTOR);

    final static private Matrices.Mat4f MATRIX_MOTOR2REAL_F = new Matrices.Mat4f(MATRIX_REAL2MOTOR_F);
    final static private Matrices.Mat3d MATRIX_MOTOR2REAL_3 = new Matrices.Mat3d(MATRIX_REAL2MOTOR_3);
    final static private Matrices.Mat3f MATRIX_MOTOR2REAL_3F = new Matrices.Mat3f(MATRIX_REAL2MOTOR_3F);

    /**
     * The getters hand out new matrices so callers cannot alter the shared constants.
     */
    public static Matrices.Mat3d getMatMotor2Real3d() {
        return new Matrices.Mat3d(MATRIX_MOTOR2REAL_3);
    }

    public static Matrices.Mat4d getMatMotor2Real() {
        return new Matrices.Mat4d(MATRIX_MOTOR2REAL);
    }

    public static Matrices.Mat4d getMatReal2Motor() {
        return new Matrices.Mat4d(MATRIX_REAL2MOTOR);
    }

    public static Matrices.Mat4f getMatMotor2RealF() {
        return new Matrices.Mat4f(MATRIX_MOTOR2REAL);
    }

    public static Matrices.Mat4f getMatReal2MotorF() {
        return new Matrices.Mat4f(MATRIX_REAL2MOTOR);
    }

    /**
     * Convert a Motor-coordinates (x,y,z) in Real coordinates
     *
     * @param x pos.x.
     * @param y pos.y.
     * @param z pos.z.
     *
     * @return the Point3D in Real coordinates
     */
    public static Points.Point3d motorToReal(double x, double y, double z) {
        Points.Point3d p = new Points.Point3d(x, y, z);
        MATRIX_MOTOR2REAL.transform(p);
        return p;
    }

    /**
     * Returns a matrix (major part only) which, applied to a mesh data, will transform it and its trihedron to display it correctly in the 3D viewer
     *
     * The problem is that mesh must be displayed in the 3D viewer with axis {X Y Z UP} and motor rotations are relative to axis {X Z UP}
     * the rotation matrix (major part only) that will transform a mesh built with {X,Y,Z UP} is Rx(-90º)
     *
     * This function transform a matrix ORIGINAL built with {X,Y,Z UP} to a matrix that transforms this mesh to be displayed correctly
     */
    public static Matrices.Mat3f motorToRealMajor(Matrices.Mat3f matInput, boolean bClone) {
        Vectors.Vector3f v1 = new Vectors.Vector3f();
        Vectors.Vector3f v2 = new Vectors.Vector3f();
        Matrices.Mat3f mat = bClone ? new Matrices.Mat3f() : matInput;
        // Both columns are read before either is written, so the in-place case does not lose the
        // original Y column.
        matInput.getColumn(1, v1); // Y fait partie de la rotation
        matInput.getColumn(2, v2); // Z fait partie de la rotation
        mat.setColumn(1, v2);
        mat.setColumn(2, v1);
        // Column 0 has not been written yet, so this still reads the input's X column even in
        // place.
        matInput.getColumn(0, v1); // X est inverse
        v1.negate();
        mat.setColumn(0, v1);
        return mat;
    }
    /**
     * Convert a Real-coordinates (x,y,z) in Motor coordinates
     *
     * @param x pos.x.
     * @param y pos.y.
     * @param z pos.z.
     *
     * @return the Point3D in Motor coordinates
     */
    public static Points.Point3d realToMotor(double x, double y, double z) {
        Points.Point3d p = new Points.Point3d(x, y, z);
        MATRIX_REAL2MOTOR.transform(p);
        return p;
    }

    /**
     * The matrix is conjugated as M·A·M⁻¹. A transform that takes real points to real points
     * becomes one that takes motor points to motor points. Compare getRealToMotor(Mat4d), which
     * only multiplies on the left.
     */
    public static Matrices.Mat4d realInOutToMotorInOut(Matrices.Mat4d matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR, matrixInOutReal, MATRIX_MOTOR2REAL);
    }

    public static Matrices.Mat4f realInOutToMotorInOut(Matrices.Mat4f matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_F, matrixInOutReal, MATRIX_MOTOR2REAL_F);
    }

    /**
     * Because the 3x3 real-to-motor matrix is its own inverse, using it on both sides is the same
     * conjugation as in the 4x4 overloads.
     */
    public static Matrices.Mat3f realInOutToMotorInOut(Matrices.Mat3f matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_3F, matrixInOutReal, MATRIX_REAL2MOTOR_3F);
    }

    public static Matrices.Mat3d realInOutToMotorInOut(Matrices.Mat3d matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_3, matrixInOutReal, MATRIX_REAL2MOTOR_3);
    }

    public static Matrices.Mat4d motorInOutToRealInOut(Matrices.Mat4d matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL, matrixInOutMotor, MATRIX_REAL2MOTOR);
    }

    public static Matrices.Mat4f motorInOutToRealInOut(Matrices.Mat4f matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL_F, matrixInOutMotor, MATRIX_REAL2MOTOR_F);
    }

    public static Matrices.Mat3f motorInOutToRealInOut(Matrices.Mat3f matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL_3F, matrixInOutMotor, MATRIX_REAL2MOTOR_3F);
    }

    /**
     * Convert a Motor-coordinates Point3D in Real coordinates.
     *
     * @param p the Point3D in Motor coordinates to convert in Real coordinates
     *
     * @return the Point3D in Real coordinates
     */
    @Nullable
    public static Points.Point3d motorToReal(@Nullable final Points.Point3d p) {
        if (p != null) {
            MATRIX_MOTOR2REAL.transform(p);
        }
        return p;
    }

    /**
     * Convert a Real coordinates Point3D in Motor-coordinates.
     *
     * @param p the Point3D in Real coordinates to convert in Motor-coordinates
     *
     * @return the Point3D in Motor-coordinates
     */
    @Nullable
    public static Points.Point3d realToMotor(@Nullable final Points.Point3d p) {
        if (p != null) {
            MATRIX_REAL2MOTOR.transform(p);
        }
        return p;
    }

    /**
     * Convert a Motor-coordinates Point3D in Real coordinates.
     *
     * @param p the Point3D in Motor coordinates to convert in Real coordinates
     *
     * @return the Point3D in Real coordinates
     */
    @Nullable
    public static Points.Point3f motorToReal(@Nullable final Points.Point3f p) {
        if (p != null) {
            MATRIX_MOTOR2REAL_F.transform(p);
        }
        return p;
    }

    /**
     * Convert a Real coordinates Point3D in Motor-coordinates.
     *
     * @param p the Point3D in Real coordinates to convert in Motor-coordinates
     *
     * @return the Point3D in Motor-coordinates
     */
    @Nullable
    public static Points.Point3f realToMotor(@Nullable final Points.Point3f p) {
        if (p != null) {
            MATRIX_REAL2MOTOR_F.transform(p);
        }
        return p;
    }

    /**
     * Convert a Motor-coordinates (x,y,z) in Real coordinates
     *
     * @param x
     * the
     * vector.x.
     * @param y
     * the
     * vector.y.
     * @param z
     * the
     * vector.z.
     *
     * @return the Vector3D in Real coordinates
     */
    public static Vectors.Vector3d motorToRealVector(double x, double y, double z) {
        Vectors.Vector3d v = new Vectors.Vector3d(x, y, z);
        MATRIX_MOTOR2REAL.transform(v);
        return v;
    }

    /**
     * Convert a Real (x,y,z) in Motor-coordinates
     *
     * @param x
     * the
     * vector.x.
     * @param y
     * the
     * vector.y.
     * @param z
     * the
     * vector.z.
     *
     * @return the Vector3D in Motor coordinates
     */
    public static Vectors.Vector3d realToMotorVector(double x, double y, double z) {
        Vectors.Vector3d v = new Vectors.Vector3d(x, y, z);
        MATRIX_REAL2MOTOR.transform(v);
        return v;
    }

    /**
     * Convert a vector Motor-coordinates in Real coordinates.
     *
     * @param v
     * the
     * vector in Motor coordinates to convert in Real coordinates
     *
     * @return the Vector3D in Real coordinates
     */
    @Nullable
    public static Vectors.Vector3d motorToReal(@Nullable final Vectors.Vector3d v) {
        if (v != null) {
            MATRIX_MOTOR2REAL.transform(v);
        }
        return v;
    }

    /**
     * Convert a vector Real-coordinates in Motor coordinates.
     *
     * @param v
     * the
     * vector in Real coordinates to convert in Motor coordinates
     *
     * @return the Vector3D in Motor coordinates
     */
    @Nullable
    public static Vectors.Vector3d realToMotor(@Nullable final Vectors.Vector3d v) {
        if (v != null) {
            MATRIX_REAL2MOTOR.transform(v);
        }
        return v;
    }

    /**
     * Convert a vector Motor-coordinates in Real coordinates.
     *
     * @param v
     * the
     * vector in Motor coordinates to convert in Real coordinates
     *
     * @return the Vector3D in Real coordinates
     */
    @Nullable
    public static Vectors.Vector3f motorToReal(@Nullable final Vectors.Vector3f v) {
        if (v != null) {
            MATRIX_MOTOR2REAL_F.transform(v);
        }
        return v;
    }

    /**
     * Convert a vector Real-coordinates in Motor coordinates.
     *
     * @param v
     * the
     * vector in Real coordinates to convert in Motor coordinates
     *
     * @return the Vector3D in Motor coordinates
     */
    @Nullable
    public static Vectors.Vector3f realToMotor(@Nullable final Vectors.Vector3f v) {
        if (v != null) {
            MATRIX_REAL2MOTOR_F.transform(v);
        }
        return v;
    }

    /**
     * Convert a Motor-coordinate point in Real-coordinate.
     *
     * @param p
     * the
     * point in Motor-coordinate
     *
     * @return the Point3D in Real-coordinate
     */
    @Nullable
    public static Points.Point3d getMotorToReal(@Nullable Points.Point3d p) {
        return (p == null) ? null : motorToReal(new Points.Point3d(p));
    }

    /**
     * Convert a Real-coordinate point in Motor-coordinate.
     *
     * @param p
     * the
     * point in Real-coordinate
     *
     * @return the Point3D in Motor-coordinate
     */
    @Nullable
    public static Points.Point3d getRealToMotor(@Nullable Points.Point3d p) {
        return (p == null) ? null : realToMotor(new Points.Point3d(p));
    }

    /**
     * Convert a Motor-coordinate point in Real-coordinate.
     *
     * @param p
     * the
     * point in Motor-coordinate
     *
     * @return the Point3D in Real-coordinate
     */
    @Nullable
    public static Points.Point3f getMotorToReal(@Nullable Points.Point3f p) {
        return (p == null) ? null : motorToReal(new Points.Point3f(p));
    }

    /**
     * Convert a Real-coordinate point in Motor-coordinate.
     *
     * @param p
     * the
     * point in Real-coordinate
     *
     * @return the Point3D in Motor-coordinate
     */
    @Nullable
    public static Points.Point3f getRealToMotor(@Nullable Points.Point3f p) {
        return (p == null) ? null : realToMotor(new Points.Point3f(p));
    }

    /**
     * Convert a Motor-coordinate vector in Real-coordinate.
     *
     * @param v
     * the
     * vector in Motor-coordinate
     *
     * @return the Vector3D in Real-coordinate
     */
    @Nullable
    public static Vectors.Vector3d getMotorToReal(@Nullable Vectors.Vector3d v) {
        return (v == null) ? null : motorToReal(new Vectors.Vector3d(v));
    }

    /**
     * Convert a Real-coordinate vector in Motor-coordinate.
     *
     * @param v
     * the
     * vector in Real-coordinate
     *
     * @return the Vector3D in Motor-coordinate
     */
    @Nullable
    public static Vectors.Vector3d getRealToMotor(@Nullable Vectors.Vector3d v) {
        return (v == null) ? null : realToMotor(new Vectors.Vector3d(v));
    }

    /**
     * Convert a Motor-coordinate vector in Real-coordinate.
     *
     * @param v
     * the
     * vector in Motor-coordinate
     *
     * @return the Vector3D in Real-coordinate
     */
    @Nullable
    public static Vectors.Vector3f getMotorToReal(@Nullable Vectors.Vector3f v) {
        return (v == null) ? null : motorToReal(new Vectors.Vector3f(v));
    }

    /**
     * Convert a Real-coordinate vector in Motor-coordinate.
     *
     * @param v
     * the
     * vector in Real-coordinate
     *
     * @return the Vector3D in Motor-coordinate
     */
    @Nullable
    public static Vectors.Vector3f getRealToMotor(@Nullable Vectors.Vector3f v) {
        return (v == null) ? null : realToMotor(new Vectors.Vector3f(v));
    }

    /**
     * Convert a matrix Real-coordinate in matrix Motor-coordinate.
     *
     * @param mtx
     * the
     * matrix in Real-coordinate
     *
     * @return the Mtx in Motor-coordinate
     */
    @Nullable
    public static Matrices.Mat4d getRealToMotor(@Nullable final Matrices.Mat4d mtx) {
        if (mtx == null) {
            return null;
        }
        Matrices.Mat4d result = new Matrices.Mat4d(MATRIX_REAL2MOTOR);
        result.mul(mtx);
        return result;
    }

    /**
     * Convert a matrix Motor-coordinate in matrix Real-coordinate.
     *
     * @param mtx
     * the
     * matrix in Motor-coordinate
     *
     * @return the Matrix in Real-coordinate
     */
    @Nullable
    public static Matrices.Mat4d getMotorToReal(@Nullable Matrices.Mat4d mtx) {
        if (mtx == null) {
            return null;
        }
        Matrices.Mat4d result = new Matrices.Mat4d(MATRIX_MOTOR2REAL);
        result.mul(mtx);
        return result;
    }

    /**
     * Convert a matrix Real-coordinate in matrix Motor-coordinate.
     *
     * @param mtx
     * the
     * matrix in Real-coordinate
     *
     * @return the Matrix in Motor-coordinate
     */
    @Nullable
    public static Matrices.Mat4f getRealToMotor(@Nullable Matrices.Mat4f mtx) {
        if (mtx == null) {
            return null;
        }
        Matrices.Mat4f result = new Matrices.Mat4f(MATRIX_REAL2MOTOR_F);
        result.mul(mtx);
        return result;
    }

    /**
     * Convert a matrix Motor-coordinate in matrix Real-coordinate.
     *
     * @param mtx
     * the
     * matrix in Motor-coordinate
     *
     * @return the Matrix in Real-coordinate.
     */
    @Nullable
    public static Matrices.Mat4f getMotorToReal(@Nullable Matrices.Mat4f mtx) {
        if (mtx == null) {
            return null;
        }
        Matrices.Mat4f result = new Matrices.Mat4f(MATRIX_MOTOR2REAL_F);
        result.mul(mtx);
        return result;
    }

    /**
     * The angles are turned into a rotation matrix, conjugated into the other frame, and read back
     * as roll, pitch and yaw. Negating or swapping the angles directly would not give the same
     * rotation.
     */
    public static Vectors.Vector3d getRollPitchYawFromRealToMotor(@NotNull Vectors.Vector3d rpyReal) {
        Matrices.Mat4d matReal = RvMatrixTransformation.getIdentity4d();
        matReal.setRotation(RvMatrixTransformation.getRotationMatrix(rpyReal));
        Matrices.Mat4d matMotor = RvTransformations.realInOutToMotorInOut(matReal);

        return RvMatrixTransformation.getRollPitchYaw(matMotor);
    }

    public static Vectors.Vector3d getRollPitchYawFromMotorToReal(Vectors.Vector3d rpyMotor) {
        Matrices.Mat4d matMotor = RvMatrixTransformation.getIdentity4d();
        matMotor.setRotation(RvMatrixTransformation.getRotationMatrix(rpyMotor));
        Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);

        return RvMatrixTransformation.getRollPitchYaw(matReal);
    }

    /**
     * Converts a tuple of project data (Motor coordinates) into the value shown in the GUI, according to the
     * property type.
     */
    public static Tuple3 providerToGUI(IProperty property, Tuple3 ptDataMotor, IRvProject projSource,
                                       IRvCoordinateSystem csDest) {
        if (ptDataMotor == null) {
            return null;
        }

        switch (property.getTypeField()) {
            case POSITION3:
                return IRvProject.fromProjectDataToDestReal(ptDataMotor.toPoint3d(), projSource, csDest);
            case DISPLACEMENT3:
            case DIRECTION3:
                return IRvProject.fromProjectDataToSystemReal(ptDataMotor.toVector3d(), projSource, csDest);
            case ANGLE3:
                return IRvProject.getRollPitchYawFromDataToSystem(ptDataMotor.toVector3d(), projSource, csDest, true);
            case POSITION3_INVARIANT:
                return RvTransformations.motorToReal(ptDataMotor.toPoint3d());

            case DISPLACEMENT3_INVARIANT:
            case DIRECTION3_INVARIANT:
                return RvTransformations.motorToReal(ptDataMotor.toVector3d());

            case ANGLE3_INVARIANT:
                return RvSiteStructure.getRollPitchYawFromMotorToReal(ptDataMotor.toVector3d());
            default:
                return ptDataMotor;
        }

    }

    /**
     * Converts a tuple entered in the GUI (Real coordinates) into project data (Motor coordinates), according to
     * the property type.
     */
    @Nullable
    public static Tuple3 realToMotor(@Nullable Tuple3 ptRealFromGUI, IRvProject projDest, final TypeField type) {
        if (ptRealFromGUI == null) {
            return null;
        }

        switch (type) {
            case POSITION3:
                return IRvProject.fromSystemRealToProjectData(ptRealFromGUI.toPoint3d(), null, projDest);

            case DISPLACEMENT3:
            case DIRECTION3:
                return IRvProject.fromSystemRealToProjectData(ptRealFromGUI.toVector3d(), null, projDest);

            case ANGLE3:
                return IRvProject.getRollPitchYawFromSystemToProjectData(ptRealFromGUI.toVector3d(), null, projDest, true);
            case POSITION3_INVARIANT:
                return realToMotor(ptRealFromGUI.toPoint3d());

            case DISPLACEMENT3_INVARIANT:
            case DIRECTION3_INVARIANT:
                return RvTransformations.realToMotor(ptRealFromGUI.toVector3d());

            case ANGLE3_INVARIANT:
                return RvSiteStructure.getRollPitchYawFromRealToMotor(ptRealFromGUI.toVector3d());

            case DISPLACEMENT3_LITERAL:
            case DISPLACEMENT2_LITERAL:
            case TUPLE2_LITERAL:
            case TUPLE2_INT:
                break;
            default:
                Rvlog.logger.debug("PointProperty.realToMotor unhandled " + type);

        }

        return ptRealFromGUI;
    }

    // STATIC UTIL FUNCTION : used to manage minor transformations after major ones
    protected static Vector3 majorRealToMotor(Vector3 vMotor, boolean bMinorToo, IRvPropertyProvider provider, TypeField type, IProperty prop) {
        Vector3 pt = (bMinorToo) ? RvTransformations.realToMotor(vMotor, RvProjectManager.getRelatedProject(provider), type).toVector3d() :
                vMotor.toVector3d();

        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);

        if (propItem == null) {
            RvTrihedronItem.TrihedronProperty propTri = prop.as(RvTrihedronItem.TrihedronProperty.class);

            if (propTri != null) {
                // change LEFT <-> RIGHT handedness
                switch (propTri) {
                    case CS_AXISX:
                        pt.negateD();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // change LEFT <-> RIGHT handedness
            switch (propItem) {
                case AXISX:
                    pt.negateD();
                    break;
                default:
                    break;
            }
        }

        return pt;
    }

    /**
     * P is copied, so the input is never modified; a null matrix yields an untransformed copy.
     */
    public static Points.Point3d getTransformedPoint(Points.Point3d P, Matrices.Mat4d mtx) {
        Points.Point3d Pstar = new Points.Point3d(P);
        if (mtx != null) {
            mtx.transform(Pstar);
        }
        return Pstar;
    }

    public static Points.Point3d getTransformedPoint(Points.Point3f P, Matrices.Mat4d mtx) {
        Points.Point3d Pstar = new Points.Point3d(P);
        if (mtx != null) {
            mtx.transform(Pstar);
        }
        return Pstar;
    }

    /**
     * Fast conversion Z -> Y, done directly in Motor coordinates: the Z component becomes Y.
     */
    public static Points.Point3d convertXZtoXY(Points.Point3d pMotorXZ) {
        return new Points.Point3d(pMotorXZ.x, pMotorXZ.z, 1);
    }

    /**
     * Fast conversion Z -> Y, done directly in Motor coordinates: the Z component becomes Y.
     */
    public static Points.Point3f convertXZtoXY(Points.Point3f pMotorXZ) {
        return new Points.Point3f(pMotorXZ.x, pMotorXZ.z, 1);
    }

    /**
     * Fast conversion Z -> Y, done directly in Motor coordinates: the Z component becomes Y.
     *
     * @param vMotorXZ the XZ vector in Motor coordinates
     *
     * @return the XY vector in Motor coordinates
     */
    public static Vectors.Vector3d convertXZtoXY(Vectors.Vector3d vMotorXZ) {
        return new Vectors.Vector3d(vMotorXZ.x, vMotorXZ.z, 0.0d);
    }

    /**
     * Fast conversion Z -> Y, done directly in Motor coordinates: the Z component becomes Y.
     *
     * @param vMotorXZ the XZ vector in Motor coordinates
     *
     * @return the XY vector in Motor coordinates
     */
    public static Vectors.Vector3f convertXZtoXY(Vectors.Vector3f vMotorXZ) {
        return new Vectors.Vector3f(vMotorXZ.x, vMotorXZ.z, 0.0f);
    }

    /**
     * Fast conversion Y -> Z, done directly in Motor coordinates: the Y component becomes Z.
     *
     * @param pMotorXY the XY position in Motor coordinates
     *
     * @return the XZ position in Motor coordinates
     */
    public static Points.Point3d convertXYtoXZ(Points.Point3d pMotorXY) {
        return new Points.Point3d(pMotorXY.x, 0.0, pMotorXY.y);
    }

    /**
     * Fast conversion Y -> Z, done directly in Motor coordinates: the Y component becomes Z.
     *
     * @param pMotorXY the XY position in Motor coordinates
     *
     * @return the XZ position in Motor coordinates
     */
    public static Points.Point3f convertXYtoXZ(Points.Point3f pMotorXY) {
        return new Points.Point3f(pMotorXY.x, 0.0f, pMotorXY.y);
    }

    /**
     * calculate the matrix that transform data in bodysourcedata. This transformation must imply data in body data
     * itself so pivot must be found in bodydata then transposed in user dimension.
     */
    public static Matrices.Mat4d calcTransformMatrix(boolean bDestination, Points.Point3d pivotReal, Vectors.Vector3d vDispReal,
                                                     Vectors.Vector3d rpyReal, Vectors.Vector3d vScale,
                                                     RvProject projGroup, IRvCoordinateSystem csSource, IRvCoordinateSystem csDest) {
        Matrices.Mat4d matResult = RvMatrixTransformation.getIdentity4d();

        /**
         * Start to rotate
         */
        matResult = RvMatrixTransformation.prod(buildRotationMatrix(realToMotorRPY(rpyReal)), matResult);

        /**
         * Apply scale
         */
        RvMatrixTransformation.applyScale(matResult, vScale);

        IRvCoordinateSystem currentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

        /**
         * apply pivot transformation on the matrix Result.
         */
        Points.Point3d pivotMotorProj = IRvProject.fromSystemRealToProjectData(pivotReal, currentCS, projGroup);
        RvMatrixTransformation.applyPivot(matResult, pivotMotorProj);

        /**
         * Apply all translations:
         * - Translate result matrix
         */
        applyTranslation(matResult, currentCS, projGroup, vDispReal, bDestination ? pivotMotorProj : null);
        applyTransition(matResult, csSource, csDest);
        return matResult;
    }

    /**
     * Gets a Matrix from source coordinate system to destination one.
     *
     * @param scaleFactorSrc the scale factor for the source CS
     * @param mtxToSrcProj the common to source matrix
     * @param mtxUserToCommon the user to common CS matrix
     * @param mtxCommonToProj the common CS matrix
     *
     * @return the matrix from source coordinate system to destination one.
     */
    public static Matrices.Mat4d getMatrixFromSourceSystemToDestProject(double scaleFactorSrc, Matrices.Mat4d mtxToSrcProj,
                                                                        Matrices.Mat4d mtxUserToCommon, Matrices.Mat4d mtxCommonToProj) {
        // A scale of exactly 1 leaves the scale matrix out. Being last in the product, it acts
        // first on column vectors, before the source-to-project matrix.
        Matrices.Mat4d matScaleSrc = null;
        if (scaleFactorSrc != 1d) {
            matScaleSrc = RvMatrixTransformation.getIdentity4d();
            matScaleSrc.setScale(scaleFactorSrc);
        }

        return RvMatrixTransformation.prod(mtxCommonToProj, mtxUserToCommon, mtxToSrcProj, matScaleSrc);

    }

    /**
     * Gets an inverted matrix.
     *
     * @param mtx the matrix to invert
     *
     * @return the inverted matrix
     */
    public static Matrices.Mat4d getInverse(Matrices.Mat4d mtx) {
        if (mtx == null) {
            return null;
        }
        Matrices.Mat4d mtxInverse = new Matrices.Mat4d(mtx);
        mtxInverse.invert();
        return mtxInverse;
    }

    /**
     * Apply transition matrix from proj1/cs1 into proj2/cs2 to matrix Result.
     *
     * @param matResult result matrix.
     * @param csSource Project source ref.
     * @param csDest Project dest ref.
     */
    public static void applyTransition(Matrices.Mat4d matResult, IRvCoordinateSystem csSource, IRvCoordinateSystem csDest) {
        matResult.set(RvMatrixTransformation.prod(IRvCoordinateSystem.calcTransitionMatrix(csSource, csDest), matResult));
    }

    /**
     * Build the transformation intermediate (rotations) from rpy vector.
     *
     * @param rollPitchYaw Rotations to apply along X, Y and Z.
     *
     * @return Rotation Matrice.
     */
    public static Matrices.Mat4d buildRotationMatrix(Vectors.Vector3d rollPitchYaw) {
        return RvMatrixTransformation.applyRotation(RvMatrixTransformation.createIdentityMatrix(), rollPitchYaw);
    }

    /**
     * Converts rpy vector from real to motor, and scale to radians.
     *
     * @param rollPitchYaw Rotations to apply along X, Y and Z.
     *
     * @return Motor rotations to apply in radians).
     */
    public static Vectors.Vector3d realToMotorRPY(Vectors.Vector3d rollPitchYaw) {
        // degrees to radians
        rollPitchYaw.scale(0.017453292519943295);
        realToMotor(rollPitchYaw);
        return rollPitchYaw;
    }

    /**
     * Apply the final translations in respect to pivot into result matrix.
     *
     * @param matResult result matrix.
     * @param currentCS Current CS ref.
     * @param projDest Project dest ref.
     */
    private static void applyTranslation(Matrices.Mat4d matResult, IRvCoordinateSystem currentCS, IRvProject projDest,
                                         Vectors.Vector3d vDispReal, Points.Point3d pivotMotorProj) {
        Vectors.Vector3d vDispMotor = new Vectors.Vector3d();
        if (pivotMotorProj != null) {
            Points.Point3d pivotDestMotor = IRvProject.fromSystemRealToProjectData(vDispReal.x, vDispReal.y, vDispReal.z, currentCS, projDest);
            vDispMotor.set(pivotDestMotor.x - pivotMotorProj.x, pivotDestMotor.y - pivotMotorProj.y, pivotDestMotor.z - pivotMotorProj.z);
        } else {
            vDispMotor = IRvProject.fromSystemRealToProjectData(vDispReal, currentCS, projDest);
        }

        Vectors.Vector3d transMat = new Vectors.Vector3d();
        matResult.get(transMat);
        transMat.add(vDispMotor);
        matResult.setTranslation(transMat);
    }

    /**
     * The check is case-insensitive. E and X map to +X, N and Y to +Y, U and Z to +Z, and W, S and
     * D are their negatives. Any other value is logged and returns null.
     */
    public static Vectors.Vector3d getDirVec(String sDir) {
        if (sDir == null) {
            return null;
        }

        switch (sDir.toUpperCase()) {
            case "X":
            case "E":
                return new Vectors.Vector3d(1,0,0);
            case "W":
                return new Vectors.Vector3d(-1,0,0);
            case "Y":
            case "N":
                return new Vectors.Vector3d(0,1,0);
            case "S":
                return new Vectors.Vector3d(0,-1,0);
            case "Z":
            case "U":
                return new Vectors.Vector3d(0,0,1);
            case "D":
                return new Vectors.Vector3d(0,0,-1);
            default:
                Rvlog.logger.error(String.format("Invalid direction for dimension: %s", sDir));
                return null;
        }
    }

    /**
     * The line is read as single-space-separated pairs of direction and length, for example "N
     * <len> E <len>". Each length is converted to metres. An axis that is not named stays 0, and a
     * repeated axis keeps its last value. An odd token count fails on vComps[i+1], and an unknown
     * direction returns null.
     */
    public static Points.Point3d parseLinePos(String sLine) {
        if (sLine == null) {
            return null;
        }

        String[] vComps = sLine.split(" ");
        Points.Point3d posReal = new Points.Point3d();

        for (int i=0;i<vComps.length;i+=2) {
            // TODO find something more generic
            double dMeters = RvMeasurement.toMeasurement(vComps[i+1]).convertTo(UnitOfLength.METRE).doubleValue();

            switch (vComps[i].toUpperCase()) {
                case "N":
                    posReal.y = dMeters;
                    break;
                case "S":
                    posReal.y = -dMeters;
                    break;
                case "E":
                    posReal.x = dMeters;
                    break;
                case "W":
                    posReal.x = -dMeters;
                    break;
                case "U":
                    posReal.z = dMeters;
                    break;
                case "D":
                    posReal.z = -dMeters;
                    break;
                default:
                    Rvlog.logger.error(String.format("Invalid direction for line: %s", sLine));
                    return null;
            }
        }

        return posReal;
    }

  /**
   * Each entry has the form "<axis> is <dir> [<deg> <dir>]...". For example, "X is N 30 E" starts
   * along N and rotates it 30 degrees toward E. Only the first two entries are read. The first becomes
   * the primary axis and the second the secondary one, and the third axis is derived from them. An
   * axis name other than X, Y or Z is treated as X. Null when fewer than two axes are given or an axis is one invalid direction.
   */
  public static Matrices.Mat3f getCompsOri(String[] vVectors) {
    Vectors.Vector3d[] vReals = new Vectors.Vector3d[2];
    RvCartesianSystem.AxisIndex[] vAxes = new RvCartesianSystem.AxisIndex[2];
    RvCartesianSystem.PrecedenceManager axes = new RvCartesianSystem.PrecedenceManager();

    for (int i = 0; i < Math.min(vVectors.length, 2); i++) {
      String[] vPairs = vVectors[i].split(" is ");
      String[] vAll = vPairs[1].split(" ");
      Vectors.Vector3d vCurrent;

      if (vAll.length != 1) {
        Vectors.Vector3d vStart = getDirVec(vAll[0]);
        vCurrent = new Vectors.Vector3d(vStart);

        // The tokens after the start direction are read as pairs of angle and direction. A
        // trailing single token is ignored.
        for (int j = 1; j < vAll.length - 1; j += 2) {
          // TODO find something more generic
          double dAngle = RvUtilGeom.deg2rad(Double.parseDouble(vAll[j]));
          Vectors.Vector3d vToward = getDirVec(vAll[j + 1]);

          vCurrent = RvMatrixTransformation.getRotatedVector(vCurrent, vToward, dAngle);
        }
      } else {
        vCurrent = getDirVec(vAll[0]);
      }

      // TODO find something more generic
      switch (vPairs[0]) {
        case "X":
          vAxes[i] = RvCartesianSystem.AxisIndex.U;
          break;
        case "Y":
          vAxes[i] = RvCartesianSystem.AxisIndex.V;
          break;
        case "Z":
          vAxes[i] = RvCartesianSystem.AxisIndex.W;
          break;
        default:
          vAxes[i] = RvCartesianSystem.AxisIndex.U;
          break;
      }
      axes.setAxisPrecedence(vAxes[i], (i == 0) ? RvCartesianSystem.AxisPrecedence.PRIMARY : RvCartesianSystem.AxisPrecedence.SECONDARY);

      vReals[i] = vCurrent;
    }
    if (vReals[0] == null || vReals[1] == null) return null;

    // The secondary axis goes in as given; setting the primary one then derives the third axis
    // and squares the secondary to the primary.
    Matrices.Mat4f mtx = new RvCartesianSystem().getTransformationMatrix();
    Vectors.Vector3f vSecondary = new Vectors.Vector3f(vReals[1]);
    switch (vAxes[1]) {
      case U: RvMatrixTransformation.setAxisX(mtx, vSecondary); break;
      case V: RvMatrixTransformation.setAxisY(mtx, vSecondary); break;
      default: RvMatrixTransformation.setAxisZ(mtx, vSecondary); break;
    }
    RvCartesianSystem.setAxis(new Vectors.Vector3f(vReals[0]), vAxes[0], axes.getPrecedences(), mtx);

    return  RvMatrixTransformation.copyRotation(new Matrices.Mat3f(), mtx);
  }

  /**
   * A null result from parseLinePos passes through, because realToMotor accepts null.
   */
  public static Points.Point3d parseLinePos(String sLine, boolean bToMotor) {
    Points.Point3d posReal = parseLinePos(sLine);

    if (bToMotor) {
      realToMotor(posReal);
    }

    return posReal;
  }

    /**
     * The line is split on " and " into the axis entries read by getCompsOri. False, mat unchanged,
     * when getCompsOri cannot read them.
     */
    public static boolean parseLineOri(final String sLine, Matrices.Mat4f mat, boolean bToMotor) {
        final String[] vVectors = sLine.split(" and ");
        Matrices.Mat3f rot = getCompsOri(vVectors);
        if (rot == null) return false;

        if (bToMotor) {
            rot = realInOutToMotorInOut(rot);
        }
        RvMatrixTransformation.copyRotation(mat, rot);
        return true;
    }

    public static @Nullable String getRotationAsString(@Nullable final Matrices.Mat4f mat, boolean bToReal) {
        return getRotationAsString(mat, bToReal, true);
    }

    public static @Nullable String getRotationAsString(@Nullable final Matrices.Mat4f mat, boolean bToReal, final boolean bAllThreeAxes) {
        if (mat == null) {
            return null;
        }
        Matrices.Mat3f rot = new Matrices.Mat3f();
        mat.getRotationScale(rot);

        return getRotationAsString(rot, bToReal, bAllThreeAxes);
    }

    public static @Nullable String getRotationAsString(@Nullable final Matrices.Mat3f rot, boolean bToReal) {
        return getRotationAsString(rot, bToReal, true);
    }

    /**
     * The output has the same "X is ... and Y is ..." form that parseLineOri reads. Each column is
     * normalised before it is described, and bAllThreeAxes = false leaves out Z.
     */
    public static String getRotationAsString(@Nullable final Matrices.Mat3f rot, boolean bToReal, final boolean bAllThreeAxes) {
        if (rot == null) {
            return null;
        }
        Matrices.Mat3f realRot = (bToReal) ? motorInOutToRealInOut(rot) : rot;
        Vectors.Vector3d rotX = RvUtilGeom.vecteurUnitaire(0.0, 0.0, 0.0, realRot.m00, realRot.m10, realRot.m20);
        Vectors.Vector3d rotY = RvUtilGeom.vecteurUnitaire(0.0, 0.0, 0.0, realRot.m01, realRot.m11, realRot.m21);
        Vectors.Vector3d rotZ = RvUtilGeom.vecteurUnitaire(0.0, 0.0, 0.0, realRot.m02, realRot.m12, realRot.m22);

      return "X is " + getRotationAsString(rotX) +
        " and Y is " + getRotationAsString(rotY) +
        (bAllThreeAxes ? (" and Z is " + getRotationAsString(rotZ)) : "");
    }

  public static String getRotationAsString(Vectors.Vector3d V) {
    if (V == null) {
      return null;
    }
    return getRotationAsString(V.x, V.y, V.z);
  }

  /**
   * When a component is within EPSILON of 0, the axis lies in a coordinate plane, and the
   * two-component form below describes it. Otherwise the first component whose tilt asin(|c|) is
   * at most 45 degrees is chosen. The other two components give a base direction, and that tilt is
   * appended toward the chosen axis. A unit vector always has some component with |c| ≤ 1/√3, so
   * the error branch is reached only by non-unit input.
   */
  public static String getRotationAsString(double ux, double uy, double uz) {
    // ux = 0
    if (Math.abs(ux) < RvAlgoSettings.EPSILON) {
      return getRotationAsString(uy, uz, "S", "N", "D", "U");
    }

    // uy = 0
    if (Math.abs(uy) < RvAlgoSettings.EPSILON) {
      return getRotationAsString(ux, uz, "W", "E", "D", "U");
    }

    // uz = 0
    if (Math.abs(uz) < RvAlgoSettings.EPSILON) {
      return getRotationAsString(ux, uy, "W", "E", "S", "N");
    }

    // Angles are rounded to 4 decimals. A tilt that rounds to 0 is dropped from the text.
    double precision = 10000;

    // find the first component whose angle is at most 45 degrees
    double rotate;
    double x3;
    int i = 0;
    do {
      x3 = (i == 0) ? ux : ((i == 1) ? uy : uz);

      rotate = Math.asin(Math.abs(x3));

      if (rotate > Math.PI / 4d) {
        i++;
      } else {
        break;
      }
    } while (i < 3);

    if (i >= 3) {
      Rvlog.logger.error("getRotationAsString : failed trying to describe rotations for axis : " + ux + " " + uy + " " + uz);
      return null;
    }

    double x1 = (i == 0) ? uy : ((i == 1) ? uz : ux);
    double x2 = (i == 0) ? uz : ((i == 1) ? ux : uy);

    String forwardX1 = (i == 0) ? "N" : (i == 1) ? "U" : "E";
    String forwardX2 = (i == 0) ? "U" : (i == 1) ? "E" : "N";

    String backwardX1 = (i == 0) ? "S" : (i == 1) ? "D" : "W";
    String backwardX2 = (i == 0) ? "D" : (i == 1) ? "W" : "S";

    String result = getRotationAsString(x1, x2, backwardX1, forwardX1, backwardX2, forwardX2);
    String forwardX3 = (i == 0) ? "E" : (i == 1) ? "N" : "U";
    String backwardX3 = (i == 0) ? "W" : (i == 1) ? "S" : "D";
    double rotateInDegrees = Math.round(RvUtilGeom.rad2deg(rotate) * precision) / precision;
    if (rotateInDegrees == 0.0) {
      return result;
    }
    result += " " + rotateInDegrees + " " + ((x3 < 0.0) ? backwardX3 : forwardX3);

    return result;
  }

  /**
   * The larger normalised component gives the base direction, and the angle is acos of its
   * magnitude toward the other. For example, (0.6, 0.8) with E/N gives "N 36.8699 E". Two zero
   * components return null.
   */
  public static String getRotationAsString(double ux, double uy, String backwardX, String forwardX, String backwardY, String forwardY) {
    double norm = Math.sqrt(ux * ux + uy * uy);
    if (norm == 0.0) {
      return null;
    }
    double x = ux / norm;
    double y = uy / norm;

    String[] dirNames = new String[]{forwardX, forwardY, backwardX, backwardY};
    int[] indices = new int[]{(x > 0.0) ? 0 : 2, (y > 0.0) ? 1 : 3};
    double[] absCoords = new double[]{Math.abs(x), Math.abs(y)};

    int closestInd = (Math.abs(y) > Math.abs(x)) ? 1 : 0;
    String source = dirNames[indices[closestInd]];
    String toward = dirNames[indices[(closestInd + 1) % 2]];

    double rotate = Math.acos(absCoords[closestInd]);

    double precision = 10000;
    double rotateInDegrees = Math.round(RvUtilGeom.rad2deg(rotate) * precision) / precision;
    if (rotateInDegrees == 0.0) {
      return source;
    }

    return ((source != null) ? source + " " : "") + rotateInDegrees + " " + toward;
  }

  /**
   * This reads each "cartesian" element of an XML file and logs its stored description, the
   * description rebuilt from its axes, and the description after a parse-and-rebuild round trip
   * through parseLineOri. External entities and DTD loading are turned off before parsing.
   */
  public static void main(String[] args) {
    final Path fileinPath = Paths.get("C:\\tmp\\TEST_MATRICES.xml");
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    Document dom = null;
    File fileIn = fileinPath.toFile();
    try {
      // no external entities or DTDs are resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      DocumentBuilder db = dbf.newDocumentBuilder();
      dom = db.parse(fileIn);

    } catch (ParserConfigurationException | SAXException | IOException e) {
      Rvlog.logger.debug(Rvlog.toString(e));
      return;
    }

    if (dom == null) {
      return;
    }

    dom.getDocumentElement().normalize();

    // get the documents
    Element docEle = dom.getDocumentElement();

    NodeList cartesianNodes = docEle.getElementsByTagName("cartesian");

    if (cartesianNodes == null || cartesianNodes.getLength() == 0) {
      return;
    }

    for (int i = 0; i < cartesianNodes.getLength(); i++) {
      Element el = (Element) cartesianNodes.item(i);
      Vectors.Vector3d axisX = null;
      Vectors.Vector3d axisY = null;
      Vectors.Vector3d axisZ = null;

      String name = RvXmlHelper.getTextAttribute(el, "name");
      String rotationStr = RvXmlHelper.getTextValue(el, "rotation");
      if (rotationStr != null) {
        String[] tmpSplit = rotationStr.split(" ");
        rotationStr = "";
        for (String str : tmpSplit) {
          if (str != "") {
            rotationStr += (rotationStr != "" && !rotationStr.endsWith(" ") ? " " : "") + str;
          }
        }
        rotationStr.trim();

        String axisXStr = RvXmlHelper.getTextValue(el, "axisX");
        if (axisXStr != null) {
          tmpSplit = axisXStr.split(" ");
          double dirx = Double.parseDouble(tmpSplit[0].trim());
          double diry = Double.parseDouble(tmpSplit[1].trim());
          double dirz = Double.parseDouble(tmpSplit[2].trim());
          axisX = new Vectors.Vector3d(dirx, diry, dirz);
          axisX.normalize();
        }

        String axisYStr = RvXmlHelper.getTextValue(el, "axisY");
        if (axisYStr != null) {
          tmpSplit = axisYStr.split(" ");
          double dirx = Double.parseDouble(tmpSplit[0].trim());
          double diry = Double.parseDouble(tmpSplit[1].trim());
          double dirz = Double.parseDouble(tmpSplit[2].trim());
          axisY = new Vectors.Vector3d(dirx, diry, dirz);
          axisY.normalize();
        }

        String axisZStr = RvXmlHelper.getTextValue(el, "axisZ");
        if (axisZStr != null) {
          tmpSplit = axisZStr.split(" ");
          double dirx = Double.parseDouble(tmpSplit[0].trim());
          double diry = Double.parseDouble(tmpSplit[1].trim());
          double dirz = Double.parseDouble(tmpSplit[2].trim());
          axisZ = new Vectors.Vector3d(dirx, diry, dirz);
          axisZ.normalize();
        }

        // A comparison is logged only when all three axes are present.
        if (axisX != null && axisY != null && axisZ != null) {
          Matrices.Mat4f matSrc = RvMatrixTransformation.getTransformationMatrix_float(new Points.Point3d(), axisX, axisY, axisZ);
          String descriptionCalculatedForExport = getRotationAsString(matSrc, false);

          Rvlog.logger.debug("MATRIX " + name);
          Rvlog.logger.debug("descriptionSrc                           : " + rotationStr);
          Rvlog.logger.debug("descriptionCalculatedForExport           : " + descriptionCalculatedForExport);

          Matrices.Mat4f matCalculatedWhenParsingDennisCode = RvMatrixTransformation.createIdentityMatrix_4f();
          parseLineOri(rotationStr, matCalculatedWhenParsingDennisCode, false);
          String descriptionCalculatedForExportDennisCode = getRotationAsString(matCalculatedWhenParsingDennisCode, false);
          Rvlog.logger.debug("descriptionCalculatedForExportDennisCode : " + descriptionCalculatedForExportDennisCode);
        }
      }
    }
  }
}
