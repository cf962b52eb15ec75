package unnamed;

import java.util.Date;

import tuples.Points.Point3d;

/** A surveyed point record of a project: its key, position, unit, notes, link and named fields, and the section it is filed in. */
public class PointRecord extends ProjectItem {

	private String key = "";
	private Point3d point;
	private Object pointFrame;
	private String notes = "";
	private Explorer uri;
	private String unit = "";
	private Date created;
	private Date modified;
	private ProjectDocument document;
	private String section;

	public PointRecord() {
	}

	public PointRecord(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key, boolean notify) {
		this.key = key;
		changed(notify);
	}

	public Point3d getPoint() {
		return point;
	}

	/** Sets the position, given in the frame named (null for the project's frame). */
	public void setPoint(Point3d point, Object frame, boolean notify) {
		this.point = point;
		this.pointFrame = frame;
		changed(notify);
	}

	public String getNotes() {
		return notes;
	}

	/** Sets the notes, or appends them to the notes already held. */
	public void setNotes(String notes, boolean append, boolean notify) {
		this.notes = append && this.notes != null ? this.notes + notes : notes;
		changed(notify);
	}

	public Explorer getUri() {
		return uri;
	}

	public void setUri(Explorer uri, boolean notify) {
		this.uri = uri;
		changed(notify);
	}

	public String getUnit() {
		return unit;
	}

	/** Sets the unit; an empty one is kept only when allowed. */
	public void setUnit(String unit, boolean notify, boolean allowEmpty) {
		if (!allowEmpty && (unit == null || unit.isEmpty())) return;
		this.unit = unit;
		changed(notify);
	}

	public Object getField(String name) {
		return getAttribute(name);
	}

	public void setField(String name, Object value, boolean notify) {
		setAttribute(name, value, notify);
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public ProjectDocument getDocument() {
		return document;
	}

	/** Files the record in the document, under the named section (null for the document itself). */
	public void setDocument(ProjectDocument document, String section) {
		this.document = document;
		this.section = section;
	}

	public String getSection() {
		return section;
	}

	/** A record offers no menu entries of its own. */
	@Override
	public java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new java.util.ArrayList<>();
	}

	private void changed(boolean notify) {
		if (notify) setDirty(true);
	}
}
