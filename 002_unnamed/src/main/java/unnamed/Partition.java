package unnamed;

public interface Partition {

	boolean covers(long start, long stop);

	boolean isClosed();

	void setBounds(TimelineMarker start, TimelineMarker stop);
	void merge(Partition other);

	/** Told by the playback timeline as the play time moves (start and current time, ms); ignored by default. */
	default void onTimeChanged(long start, long time) {
	}

	/** Told by the playback timeline when it starts, pauses or stops; ignored by default. */
	default void onStateChanged(PlayMode oldMode, PlayMode newMode) {
	}

	/** Told by the playback timeline when another clip becomes current; ignored by default. */
	default void onClipChanged(Clip clip) {
	}
}
