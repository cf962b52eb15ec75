/*
 * Free-flight first-person camera that adds Page Up/Down vertical movement and normalizes the
 * combined key direction, so diagonals move no faster.
 */
package view.gen;

import java.awt.event.KeyEvent;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

public class ManipulatorFly extends ManipulatorFirstPerson
{

	public ManipulatorFly(RvPanel canvas, boolean bIsConstrained)
	{
		super(canvas, bIsConstrained);
		addRelativeMove(KeyEvent.VK_PAGE_UP, AXIS_UP);
		addRelativeMove(KeyEvent.VK_PAGE_DOWN, AXIS_DOWN);
		
	}

	@Override
	protected Vector3d calcMovePerSecond(Mat4d mtxCurrentCanvasLookat)
	{
		Vector3d movePerSecond = getRawDisplacement(mtxCurrentCanvasLookat);
		Vector3d rs = movePerSecond;
		// A zero vector is left as is, since it cannot be normalized.
		if (rs.lengthSquared() != 0.0)
		{
			rs.normalize();
		}
		return rs;
	}

}
