/*
 * Defines the six axis-aligned unit directions and, for each of six faces, a frame built from an
 * outward normal plus a down vector. VignetteDirections derives its other axes from those two
 * UnitDirections and passes them, with the ZERO_D origin, to RvMatrixTransformation to build
 * look-forward and look-backward matrices.
 */
package util.geom;

import app.site.WikiCoordinates;

import tuples.Matrices;
import tuples.Vectors;

public class Directions {

    public static enum UnitDirections{
        UP		(0.0f, 1.0f, 0.0f),
        RIGHT	(-1.0f, 0.0f, 0.0f),
        FRONT	(0.0f, 0.0f, -1.0f),
        LEFT	(1.0f, 0.0f, 0.0f),
        BACK	(0.0f, 0.0f, 1.0f),
        DOWN	(0.0f, -1.0f, 0.0f);
        private final Vectors.Vector3d m_direction;
        /**
         * Hands out a new Vector3d built from the stored one on every call, and opposite() negates
         * such a new vector, so m_direction stays as constructed.
         */
        public Vectors.Vector3d direction(){ return new Vectors.Vector3d(m_direction); }
        public Vectors.Vector3d opposite(){
            Vectors.Vector3d ret=new Vectors.Vector3d(m_direction);
            ret.negate();
            return ret;
        }
        UnitDirections(float x, float y, float z){ m_direction=new Vectors.Vector3d(x,y,z); }
    }

    /**
     * Each face pairs its outward normal with a down vector: the four side faces use DOWN, while
     * UP uses FRONT and DOWN uses BACK.
     */
    public static enum VignetteDirections {
        UP(UnitDirections.UP, UnitDirections.FRONT),
        RIGHT(UnitDirections.RIGHT,UnitDirections.DOWN),
        FRONT(UnitDirections.FRONT,UnitDirections.DOWN),
        LEFT(UnitDirections.LEFT,UnitDirections.DOWN),
        BACK(UnitDirections.BACK,UnitDirections.DOWN),
        DOWN(UnitDirections.DOWN,UnitDirections.BACK);

        private final UnitDirections m_normalOut,m_downVector;

        VignetteDirections(UnitDirections normalOut, UnitDirections downVector) {
            m_normalOut=normalOut;
            m_downVector=downVector;
        }


        public Vectors.Vector3d forward(){ return m_normalOut.direction(); }
        public Vectors.Vector3d back() { return m_normalOut.opposite(); }
        public Vectors.Vector3d down(){ return m_downVector.direction(); }
        public Vectors.Vector3d up()  { return m_downVector.opposite(); }
        /**
         * right() and left() pass the same two vectors to produitVectoriel in swapped order.
         */
        public Vectors.Vector3d right(){ return RvUtilGeom.produitVectoriel(down(),forward()); }
        public Vectors.Vector3d left() { return RvUtilGeom.produitVectoriel(forward(),down()); }
        @WikiCoordinates
        public Matrices.Mat4d mtxLookBackward(){
            return RvMatrixTransformation.getTransformationMatrix(
                RvUtilGeom.ZERO_D,
                left(),
                up(),
                forward()
            );
        }
        @WikiCoordinates
        public Matrices.Mat4d mtxLookForward(){
            return RvMatrixTransformation.getTransformationMatrix(
                RvUtilGeom.ZERO_D,
                right(),
                up(),
                back()
            );
        }
    }
}
