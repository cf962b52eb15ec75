/*
 * Structure notification event whose data travels as keyed entries of the generic base.
 */
package planning.my4DElement.remoteControlObject;

import app.RvGenericEvent;

public class RvMy4DRemoteControlObjectStructureEvent extends RvGenericEvent
{
}
