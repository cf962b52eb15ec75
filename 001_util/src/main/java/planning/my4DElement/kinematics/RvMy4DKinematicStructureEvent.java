/*
 * Event type that the kinematic structure sends to its own listeners, with its data set by key.
 */
package planning.my4DElement.kinematics;

import app.RvGenericEvent;

public class RvMy4DKinematicStructureEvent extends RvGenericEvent {

}
