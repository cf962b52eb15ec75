/*
 * Per-cylinder list of candidate elbow junction units.
 */
package util.model.primitives;

import java.util.ArrayList;

public class RvCylinderJunctionUnitManager 
{
    public ArrayList<RvCylinderJunctionUnit> junctionUnits = new ArrayList<RvCylinderJunctionUnit>();
}
