package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import tuples.Matrices.Mat4f;

/**
 * A recorded clip: its versions (the recordings of a route, see Route), or, for a collection, the clips
 * it holds. Once sealed it takes no more versions. A clip may also keep an entry (mode 1). Selecting it
 * on the timeline highlights the elements its versions were recorded on. On the timeline it is a
 * partition: the span of its versions, closed once sealed.
 */
public class Clip implements ClipRef, Partition, MovableClipRef {

	private final Clip parent;
	private String name = "";
	private final List<ClipVersion> versions = new ArrayList<>();
	private final List<ClipRef> items = new ArrayList<>();
	private boolean sealed;
	private boolean selected;
	private boolean modified;
	private Date timestamp = new Date();
	private Entry entry;
	private TimelineMarker startMarker;
	private TimelineMarker stopMarker;

	public Clip(Clip parent) {
		this.parent = parent;
		if (parent != null) {
			parent.items.add(this);
		}
	}

	public Clip getParent() {
		return this.parent;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addVersion(ClipVersion version) {
		if (this.sealed) {
			throw new IllegalStateException("sealed clip");
		}
		this.versions.add(version);
	}

	public List<ClipVersion> getVersions() {
		return this.versions;
	}

	/** The versions, as placed on the timeline. */
	public List<ClipRef> getRefs() {
		return new ArrayList<>(this.versions);
	}

	/** The clips a collection holds. */
	public List<ClipRef> getItems() {
		return this.items;
	}

	public boolean isCollection() {
		return !this.items.isEmpty();
	}

	/** Closes the clip to new versions. */
	public void seal() {
		this.sealed = true;
	}

	/** Takes the edits made to the clip: its time is now. */
	public void commit() {
		this.timestamp = new Date();
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void onSelected() {
		highlight(true);
	}

	public void onDeselected() {
		highlight(false);
	}

	private void highlight(boolean on) {
		for (ClipVersion v : this.versions) {
			if (v.getContent() instanceof ConfigEvent) {
				((ConfigEvent) v.getContent()).setHighlighted(on);
			}
		}
	}

	/** The placement the clip starts at: the base matrix of its first version. */
	public Mat4f getOriginMatrix() {
		return this.versions.isEmpty() ? null : this.versions.get(0).getPositionMatrix();
	}

	/** The element the clip was recorded on: that of its first version. */
	public Object getTarget() {
		return this.versions.isEmpty() ? null : this.versions.get(0).getContent();
	}

	@Override
	public Calendar getStart() {
		Calendar start = null;
		for (ClipVersion v : this.versions) {
			if (v.getStart() != null && (start == null || v.getStart().before(start))) {
				start = v.getStart();
			}
		}
		return start;
	}

	@Override
	public Calendar getEnd() {
		Calendar end = null;
		for (ClipVersion v : this.versions) {
			if (v.getEnd() != null && (end == null || v.getEnd().after(end))) {
				end = v.getEnd();
			}
		}
		return end;
	}

	/** The other clips whose time span meets this one's. */
	public Collection<Clip> getOverlapping(List<Clip> others) {
		List<Clip> overlapping = new ArrayList<>();
		Calendar start = getStart(), end = getEnd();
		if (start == null || end == null) {
			return overlapping;
		}
		for (Clip c : others) {
			Calendar s = c.getStart(), e = c.getEnd();
			if (c != this && s != null && e != null && !s.after(end) && !e.before(start)) {
				overlapping.add(c);
			}
		}
		return overlapping;
	}

	/** Stretches the last version so that the clip spans this long from its start. */
	@Override
	public void setDuration(long millis) {
		Calendar start = getStart();
		if (start == null || this.versions.isEmpty()) {
			return;
		}
		ClipVersion last = this.versions.get(this.versions.size() - 1);
		last.setDuration(start.getTimeInMillis() + millis - last.getStart().getTimeInMillis());
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return this.modified;
	}

	@Override
	public Clip getItemList() {
		return this;
	}

	@Override
	public List<? extends ClipRef> getChildren() {
		return this.items;
	}

	/** The record among the versions with that index label or name, or null. */
	public DetailRecord findRecord(String name) {
		for (ClipVersion v : this.versions) {
			if (v instanceof DetailRecord && (java.util.Objects.equals(v.getLabel(), name) || java.util.Objects.equals(v.getName(), name))) {
				return (DetailRecord) v;
			}
		}
		return null;
	}

	/** 1 when the clip keeps an entry, else 0. */
	public int getMode() {
		return this.entry != null ? 1 : 0;
	}

	public Object getItem() {
		return this.entry;
	}

	public void save(Entry entry) {
		this.entry = entry;
		commit();
	}

	@Override
	public String describe() {
		return this.name;
	}

	/** Whether the span of the clip holds the times (milliseconds) from start to stop. */
	@Override
	public boolean covers(long start, long stop) {
		Calendar s = getStart(), e = getEnd();
		return s != null && e != null && s.getTimeInMillis() <= start && stop <= e.getTimeInMillis();
	}

	@Override
	public boolean isClosed() {
		return this.sealed;
	}

	/** The markers the clip is shown between on the timeline. */
	@Override
	public void setBounds(TimelineMarker start, TimelineMarker stop) {
		this.startMarker = start;
		this.stopMarker = stop;
	}

	/** Takes the versions of the other clip. */
	@Override
	public void merge(Partition other) {
		if (other instanceof Clip && other != this) {
			for (ClipVersion v : ((Clip) other).versions) {
				if (!this.versions.contains(v)) {
					this.versions.add(v);
				}
			}
		}
	}

	/** The span a clip of a collection may be moved within: that of the collection (null for a clip of its own). */
	public TimeRange getLimits() {
		Calendar s = this.parent != null ? this.parent.getStart() : null, e = this.parent != null ? this.parent.getEnd() : null;
		return s != null && e != null ? new TimeRange(s, e) : null;
	}

	/** 0: the clip is moved only within its limits; 1: it moves freely (a clip of its own). */
	public int getMoveMode() {
		return this.parent != null ? 0 : 1;
	}

	/** Moves all versions of the clip. */
	@Override
	public void moveBy(long millis) {
		for (ClipVersion v : this.versions) {
			v.moveBy(millis);
		}
	}

	/** Moves the clip back inside its limits when it left them. */
	@Override
	public void updateBounds() {
		TimeRange limits = getLimits();
		Calendar s = getStart(), e = getEnd();
		if (limits == null || s == null || e == null) {
			return;
		}
		if (s.before(limits.getFrom())) {
			moveBy(limits.getFrom().getTimeInMillis() - s.getTimeInMillis());
		} else if (e.after(limits.getTo())) {
			moveBy(limits.getTo().getTimeInMillis() - e.getTimeInMillis());
		}
	}

	/** Takes the values of an edit: the clip counts as modified until committed. */
	public void apply(ItemChange change) {
		if (change != null && !change.isEmpty()) {
			this.modified = true;
		}
	}

	/**
	 * Writes the clip with a header (001 My4DynElement.exportBinary): the format version when it is
	 * v1.2 to v1.4, the application version and an empty string; then the name and, per version, its
	 * label, note, start and end (milliseconds, -1 while open). Format and directory are not used.
	 */
	public void export(StreamExporter out, String appVersion, String formatVersion, String format, boolean copyData,
			java.nio.file.Path directory) throws java.io.IOException {
		appVersion = (appVersion != null ? appVersion : "V1.0").trim().toLowerCase();
		formatVersion = (formatVersion != null ? formatVersion : "V1.0").trim().toLowerCase();
		if (formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4")) {
			out.writeUTF(formatVersion);
		}
		out.writeUTF(appVersion);
		out.writeUTF("");
		out.writeUTF(this.name);
		out.writeInt(this.versions.size());
		for (ClipVersion v : this.versions) {
			out.writeUTF(v.getLabel());
			out.writeUTF(v.getNote());
			out.writeLong(v.getStart().getTimeInMillis());
			out.writeLong(v.getEnd() != null ? v.getEnd().getTimeInMillis() : -1L);
		}
	}
}
