package unnamed;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tuples.Points.Point3d;

/**
 * A record of a sequence (a step), of a link list or of a schedule: a version of the sequence's clip,
 * identified by key and index, named and described, with its place and measure, its links to other
 * records (see ClipVersion) and, for schedule terms, its document, detail and time span (those of the
 * version). Edits are applied, then committed to the sequence.
 */
public class DetailRecord extends ClipVersion {

	/** What a record is. */
	public enum Kind {
		STEP, LINK, TERM;

		public String getLabel() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** Where a step is. */
	public static class Place {
		private final Point3d position;

		public Place(Point3d position) {
			this.position = position == null ? new Point3d() : new Point3d(position);
		}

		public Point3d getPosition() {
			return position;
		}

		public String getDisplayName() {
			return String.format(Locale.ROOT, "%.3f %.3f %.3f", position.x, position.y, position.z);
		}
	}

	/** A value with its unit. */
	public static class Measure {
		private final String unit;
		private final double value;

		public Measure(String unit, double value) {
			this.unit = unit;
			this.value = value;
		}

		public String getUnit() {
			return unit;
		}

		public double getValue() {
			return value;
		}
	}

	private static int lastId;

	private final Sequence root;
	private final int id;
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private Kind kind = Kind.STEP;
	private String key = "";
	private String index = "";
	private String name = "";
	private String description = "";
	private String value = "";
	private String status = "";
	private String comment;
	private Place point = new Place(null);
	private Measure measure = new Measure("", 0.0);
	private Place editedPoint;
	private SceneDocument document;
	private boolean committed;

	public DetailRecord(Sequence root) {
		super(root);
		this.root = root;
		synchronized (DetailRecord.class) {
			this.id = ++lastId;
		}
	}

	@Override
	public Sequence getRoot() {
		return root;
	}

	public Sequence getGroup() {
		return root;
	}

	public int getId() {
		return id;
	}

	public Kind getType() {
		return kind;
	}

	public void setType(Kind kind) {
		this.kind = kind;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getLabel() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** The attribute as text, "" when it is not set. */
	public String getAttributeLabel(String name) {
		Object v = attributes.get(name);
		return v == null ? "" : v.toString();
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Place getPoint() {
		return point;
	}

	/** Edits the position; takes effect with apply. */
	public void setPoint(Point3d position) {
		this.editedPoint = new Place(position);
	}

	public Measure getMeasure() {
		return measure;
	}

	@Override
	public SceneDocument getDocument() {
		return document;
	}

	public void setDocument(SceneDocument document) {
		this.document = document;
	}

	/** Takes the edited values. */
	public void apply() {
		if (editedPoint != null) {
			point = editedPoint;
			editedPoint = null;
		}
	}

	/** Adds the record to its sequence, once. */
	public void commit() {
		if (!committed && root != null) {
			root.addChild(this);
			committed = true;
		}
	}
}
