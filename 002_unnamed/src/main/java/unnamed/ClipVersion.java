package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

/**
 * A version of a clip: one recording of a route on an element (the layer), with its label and note,
 * its start time, the placement it starts from, the motion detail and the session (the route's
 * properties) it was made with. Closing it ends its time span. It also keeps the history entries, the
 * records and the groups linked to it.
 */
public class ClipVersion implements ClipRef, MovableClipRef, Item8 {

	/** The element shown as preview, with its placement; null when none is. */
	private static ClipVersion preview;

	private final Clip clip;
	private String label = "";
	private String note = "";
	private final Calendar start = Calendar.getInstance();
	private Calendar end;
	private ConfigEvent layer;
	private PropertyMap session = new PropertyMap();
	private Mat4f baseMatrix;
	private Detail detail;
	private String option;
	private final List<HistoryEntry> entries = new ArrayList<>();
	private final List<ScheduledRecord> records = new ArrayList<>();
	private final List<Object> groups = new ArrayList<>();
	private final List<Item8> links = new ArrayList<>();
	private final List<Item8> backlinks = new ArrayList<>();

	public ClipVersion(Clip clip) {
		this.clip = clip;
	}

	public Clip getClip() {
		return this.clip;
	}

	/** The clip (the sequence) the version belongs to. */
	public Clip getRoot() {
		return this.clip;
	}

	public ClipRef getClipRef() {
		return this.clip;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** The name shown for the version: the clip's name and the version's label. */
	public String getName() {
		return this.clip != null && !this.clip.getName().isEmpty() ? this.clip.getName() + " " + this.label : this.label;
	}

	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTimestamp(long millis) {
		this.start.setTimeInMillis(millis);
	}

	public Calendar getCalendar() {
		return this.start;
	}

	@Override
	public Calendar getStart() {
		return this.start;
	}

	/** The end of the version's time span; null until it is closed. */
	@Override
	public Calendar getEnd() {
		return this.end;
	}

	/** Ends the version's time span now. */
	public void close() {
		this.end = Calendar.getInstance();
	}

	@Override
	public void setDuration(long millis) {
		this.end = (Calendar) this.start.clone();
		this.end.setTimeInMillis(this.start.getTimeInMillis() + millis);
	}

	/** Marks the clip of the version as modified. */
	@Override
	public void setModified(boolean modified) {
		if (this.clip != null) {
			this.clip.setModified(modified);
		}
	}

	@Override
	public Clip getItemList() {
		return this.clip;
	}

	public void setLayer(ConfigEvent layer) {
		this.layer = layer;
	}

	/** The element the version was recorded on. */
	public Object getContent() {
		return this.layer;
	}

	public SceneDocument getDocument() {
		return this.layer instanceof SceneDocument ? (SceneDocument) this.layer : null;
	}

	public SceneDocument getItem() {
		return getDocument();
	}

	public void setSession(PropertyMap session) {
		this.session = session;
	}

	public PropertyMap getSession() {
		return this.session;
	}

	public void setBaseMatrix(Mat4f matrix) {
		this.baseMatrix = matrix;
	}

	/** The placement the version starts from. */
	public Mat4f getPositionMatrix() {
		return this.baseMatrix;
	}

	/** The starting placement relative to the element's own placement. */
	public Mat4f getOffsetMatrix() {
		if (this.baseMatrix == null) {
			return null;
		}
		Mat4f offset = new Mat4f(this.baseMatrix);
		if (this.layer != null && this.layer.getMatrix() != null) {
			Mat4f inverse = new Mat4f(this.layer.getMatrix());
			inverse.invert();
			offset.mul(inverse, this.baseMatrix);
		}
		return offset;
	}

	public Detail getDetail() {
		return this.detail;
	}

	public void setDetail(Detail detail) {
		this.detail = detail;
	}

	public boolean hasOption() {
		return this.option != null;
	}

	public String getSelectedOption() {
		return this.option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public List<HistoryEntry> getEntries() {
		return this.entries;
	}

	public List<ScheduledRecord> getRecords() {
		return this.records;
	}

	public List<Object> getGroups() {
		return this.groups;
	}

	/** The records this one links to. */
	public List<Item8> getLinks() {
		return this.links;
	}

	/** The records linking to this one. */
	public List<Item8> getBacklinks() {
		return this.backlinks;
	}

	public void addLink(Item8 other) {
		if (other != null && !this.links.contains(other)) {
			this.links.add(other);
		}
	}

	/** Brings the motion detail up to date. */
	public void refresh() {
		if (this.detail != null) {
			this.detail.refresh();
		}
	}

	/** The placement of the item kept from its own transform (its rotation and scale, its position). */
	public static Mat4f computeMatrix(PropertyMap values, SceneDocument item) {
		Mat4f m = new Mat4f();
		if (item != null && item.getTransform() != null) {
			m.set(item.getTransform());
		} else {
			m.setIdentity();
		}
		return m;
	}

	/**
	 * Shows the element as preview at the placement, with the session's properties; a null placement
	 * ends the preview. The element is refreshed either way.
	 */
	public static void showPreview(ConfigEvent element, Mat4d matrix, PropertyMap session) {
		if (matrix == null) {
			preview = null;
		} else {
			ClipVersion v = new ClipVersion(null);
			v.setLayer(element);
			v.setSession(session);
			v.setBaseMatrix(new Mat4f(matrix));
			preview = v;
		}
		if (element != null) {
			element.refresh();
		}
	}

	/**
	 * Takes the edits of the version: its length, label, motion detail, element (when the document is
	 * one), properties, starting placement given relative to the element, and linked groups (none when null).
	 */
	public void update(long duration, String label, Detail detail, SceneDocument item, PropertyMap values, Mat4d offset,
			List<?> linkedGroups) {
		setDuration(duration);
		this.label = label;
		this.detail = detail;
		if (item instanceof ConfigEvent) {
			this.layer = (ConfigEvent) item;
		}
		if (values != null) {
			this.session = values;
		}
		if (offset != null) {
			Mat4f base = new Mat4f(offset);
			if (this.layer != null && this.layer.getMatrix() != null) {
				base.mul(this.layer.getMatrix(), base);
			}
			this.baseMatrix = base;
		}
		this.groups.clear();
		if (linkedGroups != null) {
			this.groups.addAll(linkedGroups);
		}
	}

	/** The name of the version and its note. */
	@Override
	public String describe() {
		return this.note == null || this.note.isEmpty() ? getName() : getName() + " - " + this.note;
	}

	/** Sets the starting placement, given relative to the element's own placement (see getOffsetMatrix). */
	public void setOffsetMatrix(Mat4d offset) {
		Mat4f base = new Mat4f(offset);
		if (this.layer != null && this.layer.getMatrix() != null) {
			base.mul(this.layer.getMatrix(), base);
		}
		this.baseMatrix = base;
	}

	/** Moves the start (and the end, once set) of the version. */
	@Override
	public void moveBy(long millis) {
		this.start.setTimeInMillis(this.start.getTimeInMillis() + millis);
		if (this.end != null) {
			this.end.setTimeInMillis(this.end.getTimeInMillis() + millis);
		}
	}

	/** A version spans part of its clip: the clip, moved with it, is brought back within its limits. */
	@Override
	public void updateBounds() {
		if (this.clip != null) {
			this.clip.updateBounds();
		}
	}
}
