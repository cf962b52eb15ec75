package unnamed;

/** What a {@link ListenerEvent} tells the listeners of a selectable object about. */
public enum EventContext {
	/** The detection run on the object has finished. */
	DETECTION_FINISHED
}
