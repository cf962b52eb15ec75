package unnamed;

/**
 * An entry of a schedule: a numbered, described time span (start and stop in milliseconds), when it
 * was made and whether it is selected.
 */
public class ScheduleEntry extends HistoryEntry {

	private final String id;
	private final String description;
	private final long created;
	private final boolean selected;

	public ScheduleEntry(String id, String description, long created, boolean selected, long start, long stop) {
		super(description, null, null, start, stop);
		this.id = id;
		this.description = description;
		this.created = created;
		this.selected = selected;
	}

	public String getId() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	public long getCreated() {
		return this.created;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public long getStop() {
		return getEnd();
	}
}
