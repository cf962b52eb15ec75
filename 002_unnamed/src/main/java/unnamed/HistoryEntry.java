package unnamed;

import java.util.Objects;

import tuples.Points.Point3d;

/**
 * An entry of a history: a station shown by a view panel, with the position, field of
 * view and view of the visit; or an entry of a schedule, with its name, type, detail,
 * version and time span.
 */
public class HistoryEntry {

	private final PovPanel owner;
	private final BaseItem item;
	private final Double fov;
	private final ItemPath view;
	private Point3d position;

	private String name;
	private String type;
	private DetailRecord detail;
	private long start;
	private long end;
	ClipVersion version;

	public HistoryEntry(PovPanel owner, BaseItem item, Double fov, ItemPath view) {
		this.owner = owner;
		this.item = item;
		this.fov = fov;
		this.view = view;
	}

	public HistoryEntry(String name, String type, DetailRecord detail, long start, long end) {
		this(null, null, null, null);
		this.name = name;
		this.type = type;
		this.detail = detail;
		this.start = start;
		this.end = end;
	}

	/**
	 * Whether the other entry shows the same station in the same view.
	 */
	public boolean sameAs(HistoryEntry other) {
		return other != null && other.item == item && Objects.equals(other.view, view);
	}

	public PovPanel getOwner() {
		return owner;
	}

	public BaseItem getItem() {
		return item;
	}

	public Double getFov() {
		return fov;
	}

	public ItemPath getView() {
		return view;
	}

	public Point3d getPosition() {
		return position;
	}

	public void setPosition(Point3d position) {
		this.position = position;
	}

	public String getTitle() {
		return item != null ? item.getName() : name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public DetailRecord getDetail() {
		return detail;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getDuration() {
		return end - start;
	}

	/** The image type of a station entry made with one (see {@link #of}); null otherwise. */
	private pov.LocImageType imageType;

	/** An entry of a view panel's history showing the station in the given image type. */
	public static HistoryEntry of(PovPanel owner, BaseItem item, Double fov, pov.LocImageType imageType) {
		HistoryEntry entry = new HistoryEntry(owner, item, fov, (ItemPath) null);
		entry.imageType = imageType;
		return entry;
	}

	public pov.LocImageType getImageType() {
		return imageType;
	}

	/** The entry as the history point the station's representation loads (no 001 panel owns it). */
	public view.pov.RvPovHistoryPoint toHistoryPoint() {
		return new view.pov.RvPovHistoryPoint(item, position != null ? position : new Point3d(), imageType, fov, null);
	}

	/** Makes the entry one of the schedule version's. */
	public void setVersion(ClipVersion version) {
		this.version = version;
	}
}
