package unnamed;

/**
 * Marks a setting that stays editable whatever the lock of the items it applies to: a selection hands its value
 * to the setting's own Handler.
 */
public interface LockMarker {
}
