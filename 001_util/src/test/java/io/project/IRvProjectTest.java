package io.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Matrices;
import tuples.Vectors.Vector3d;
import util.geom.IRvCoordinateSystem.CoordinateSystemType;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;

class IRvProjectTest
{
  @Test
  void rollPitchYawBackFromDataGivesTheAnglesEntered()
  {
    // a user system turned about two axes and moved away from the common origin
    Matrices.Mat4d innerToParent = RvMatrixTransformation.getIdentity4d();
    innerToParent.setRotation(RvMatrixTransformation.getRotationMatrix(new Vector3d(0.1, 0, 0.5)));
    innerToParent.setTranslation(new Vector3d(5, 2, 1));
    RvCoordinateSystem cs = new RvCoordinateSystem(new RvCartesianSystem(innerToParent), null,
        CoordinateSystemType.USER_DEFINED, "user", null);

    // angles typed in that system (real axes), stored, then shown again in the same system
    Vector3d entered = new Vector3d(0.3, -0.2, 0.4);
    Vector3d stored = IRvProject.getRollPitchYawFromSystemToProjectData(entered, cs, null, true);
    Vector3d shown = IRvProject.getRollPitchYawFromDataToSystem(stored, null, cs, true);
    assertEquals(entered.x, shown.x, 1e-9);
    assertEquals(entered.y, shown.y, 1e-9);
    assertEquals(entered.z, shown.z, 1e-9);
  }
}
