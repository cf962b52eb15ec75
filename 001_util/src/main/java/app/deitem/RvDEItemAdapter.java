package app.deitem;

/**
 * Empty listener for Items.
 */

@Deprecated
public abstract class RvDEItemAdapter implements RvDEItemListener {

	/**
	 * Empty on purpose, so subclasses override only the events they need.
	 */
	@Override
	public void onEventItem(RvDEItemEvent ev) {
	}

}
