package unnamed;

/**
 * No-op adapter implementation of {@link ProgressListener}.
 */
public abstract class AbstractListener implements ProgressListener {
	/**
	 * This default implementation does nothing.
	 *
	 * @param source the {@code OwnerRef} passed with the change.
	 * @see ProgressListener#onChange(OwnerRef)
	 */
	@Override
	public void onChange(OwnerRef source) {
		// Intentionally left blank.
	}
}
