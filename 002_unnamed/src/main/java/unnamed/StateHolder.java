package unnamed;

/**
 * Holds the item picked in a dialog, null when none.
 */
class StateHolder {

	Object selection;
}
