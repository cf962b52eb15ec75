package unnamed;

/** A clip ref whose time span can be moved on the timeline. */
public interface MovableClipRef extends ClipRef {

	/** Moves the time span this many milliseconds later (earlier when negative). */
	void moveBy(long millis);

	/** Brings the time span back within the limits it may move in, after the ref above it moved. */
	void updateBounds();
}
