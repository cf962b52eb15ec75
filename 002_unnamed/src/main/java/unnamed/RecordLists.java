package unnamed;

/** The record formats of the octree codecs. */
public final class RecordLists {

	/** The legacy (".oc") format: XYZ, IRGB and station id records (see {@link VertexFormats#defaultFormat}). */
	public static final RecordList LEGACY = VertexFormats.defaultFormat;

	private RecordLists() {
	}
}
