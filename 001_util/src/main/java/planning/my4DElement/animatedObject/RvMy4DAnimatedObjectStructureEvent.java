/*
 * Carries the event data given to animated-object tree listeners, stored by key through the
 * inherited setEventData.
 */
package planning.my4DElement.animatedObject;

import app.RvGenericEvent;

public class RvMy4DAnimatedObjectStructureEvent extends RvGenericEvent {

}
