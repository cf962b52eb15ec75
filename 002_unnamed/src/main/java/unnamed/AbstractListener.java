package unnamed;

/**
 * No-op adapter implementation of {@link ProgressListener}.
 */
public abstract class AbstractListener implements ProgressListener {
	/**
	 * This default implementation does nothing.
	 *
	 * @param source the {@code OwnerRef} passed with the change.
	 * @see ProgressListener#onMessage(OwnerRef)
	 */
	@Override
	public void onMessage(OwnerRef source) {
		// Intentionally left blank.
	}
}
