package view.gen;

import java.awt.event.KeyEvent;

import tuples.Matrices;
import tuples.Vectors;

/**
 * Handle move parallel to floor and first-person rotation
 */
public class ManipulatorWalk extends ManipulatorFirstPerson {
    /**
     * create view
     * @param p the panel
     * @param bIsConstraianed true to constrain walk on the ground at eye level
     */
    public ManipulatorWalk(RvPanel p, boolean bIsConstraianed) {
        super(p, bIsConstraianed);

        // page up/down move vertically
        addAbsoluteMove(KeyEvent.VK_PAGE_UP, AXIS_UP);
        addAbsoluteMove(KeyEvent.VK_PAGE_DOWN, AXIS_DOWN);
    }

    @Override
    protected Vectors.Vector3d calcMovePerSecond(Matrices.Mat4d mtxCurrent) {
        Vectors.Vector3d v = getRawDisplacement(mtxCurrent);
        // With page up or down held, the displacement is kept unchanged so vertical motion works.
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN)) {
            return v;
        }
        // Otherwise the vertical part is dropped to keep motion parallel to the floor, then
        // normalized so looking down does not slow walking; a zero vector is left alone to avoid
        // dividing by zero.
        v.y = 0;
        if (v.lengthSquared() > 0) {
            v.normalize();
        }
        return v;
    }

}
