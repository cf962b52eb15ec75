/*
 * Listener base whose group-event callback does nothing, meant for overriding.
 */
package app.group;

public abstract class RvGroupStructureAdapter implements RvGroupStructureListener {

    @Override
    public void onEventGroup(RvGroupStructureEvent event) {
        // no default behaviour
    }
}
