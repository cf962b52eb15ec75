/*
 * Holds one clipboard operation's state for an ApplicationState session: a CUT or COPY action, two
 * PermissionChecker selections, a timestamp and a pending flag. begin checks the first selection
 * and stores it with the action and timestamp, and reset clears everything except the session.
 * isValid accepts the state only when it is pending, every part is set, neither selection is
 * expired at the stored timestamp and the second selection can read this state.
 */
package unnamed;

import java.util.Date;

public class ClipboardState {

    public PermissionChecker selectionA = null;
    public PermissionChecker selectionB = null;
    public boolean pending = false;
    public ClipAction clipAction = null;
    public Date timestamp = null;
    public ApplicationState session = null;

    public ClipboardState(ApplicationState session) {
        this.session = session;
    }

    public void reset() {
        selectionA = null;
        selectionB = null;
        pending = false;
        timestamp = null;
        clipAction = null;
    }

    public boolean isValid() {
        if (!pending)
            return false;

        if (session == null)
            return false;

        if (selectionA == null)
            return false;

        if (selectionB == null)
            return false;

        if (timestamp == null)
            return false;

        if (selectionA.isExpired(timestamp))
            return false;

        if (selectionB.isExpired(timestamp))
            return false;

        if (!selectionB.canRead(this))
            return false;

        return true;
    }

    /**
     * Pending is cleared first, so any rejected call leaves the state not pending. A null
     * selectionA fails, a null clipAction throws NullPointerException at the switch, CUT also
     * needs an enabled selection, and either action needs a read-only one before anything is
     * stored.
     */
    public boolean begin(ClipAction clipAction, PermissionChecker selectionA, Date timestamp) {
        pending = false;

        if (selectionA == null)
            return false;

        switch (clipAction) {
            case CUT:
                if (!selectionA.isEnabled())
                    return false;
                break;
            case COPY:
                break;
        }

        if (!selectionA.isReadOnly())
            return false;

        this.clipAction = clipAction;
        this.selectionA = selectionA;
        this.timestamp = timestamp;

        return true;
    }

    public boolean isExpired(Date now) {
        return false;
    }

}
