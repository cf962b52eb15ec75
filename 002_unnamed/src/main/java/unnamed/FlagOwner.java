package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder of a flag that a {@link FlagResetScope} clears on closing.
 */
public class FlagOwner {

	final AtomicBoolean active = new AtomicBoolean();

	/**
	 * Sets the flag and returns the scope that clears it.
	 */
	public FlagResetScope activate() {
		active.set(true);
		return new FlagResetScope(this);
	}

	public boolean isActive() {
		return active.get();
	}
}
