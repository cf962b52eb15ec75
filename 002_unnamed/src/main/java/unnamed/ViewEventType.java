package unnamed;

import view.gen.IRvMaskEnum;

/**
 * Types of the events of a view panel. Each type is one bit of a mask, given by its
 * position: new types go before EVT_TYPE_NULL.
 */
public enum ViewEventType implements IRvMaskEnum {
	EVT_TYPE_MOUSE_RELEASED,
	EVT_TYPE_MOUSE_PRESSED,
	EVT_TYPE_DEPTH_OK,
	EVT_TYPE_IMAGE_OK,
	EVT_TYPE_FADED_IN,
	EVT_TYPE_CALC_OK,
	EVT_TYPE_FINISHED,
	EVT_TYPE_HISTORY_CHANGE,
	EVT_TYPE_FOV_CHANGE,
	EVT_TYPE_ORIENT_CHANGE,
	EVT_TYPE_MOUSEPOS_CHANGE,
	EVT_TYPE_MOUSE_ENTER,
	EVT_TYPE_MOUSE_LEAVE,
	EVT_TYPE_PICK,
	EVT_TYPE_CLOSE,
	EVT_TYPE_OPEN,
	EVT_TYPE_NULL;

	/**
	 * The mask holding this type and the given ones.
	 */
	public int mask(ViewEventType[] others) {
		return or(others);
	}

	/**
	 * Whether the mask holds this type.
	 */
	public boolean hasFlag(int flags) {
		return match(flags);
	}
}
