package unnamed;

import tuples.Matrices.Mat4f;

/** A scheduled record: its id and text, the pose it keeps, when it was made and the time span it covers. */
public class ScheduledRecord {
	private final String id;
	private final String text;
	private final Mat4f matrix;
	private final long created;
	private final boolean selected;
	private final long start;
	private final long end;

	public ScheduledRecord(String id, String text, Mat4f matrix, long created, boolean selected, long start, long end) {
		this.id = id;
		this.text = text;
		this.matrix = matrix;
		this.created = created;
		this.selected = selected;
		this.start = start;
		this.end = end;
	}

	public String getId() { return id; }
	public String getText() { return text; }
	public Mat4f getMatrix() { return matrix; }
	public long getCreated() { return created; }
	public boolean isSelected() { return selected; }
	public long getStart() { return start; }
	public long getEnd() { return end; }
	/** Length of the span in milliseconds. */
	public long getDuration() { return end - start; }
}
