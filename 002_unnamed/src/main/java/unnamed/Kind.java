package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;
import util.indexation.BlockType;

/**
 * Type of a chunk of a block file: a 16-bit code written before each chunk, so a reader knows how to
 * read the chunk that follows. The codes and the encoding are those of {@link BlockType}.
 */
public enum Kind {
	UNDEFINED(BlockType.UNDEFINED), IGNORE(BlockType.IGNORE), ROOT(BlockType.ROOT),
	CHECKSUM_BEGIN(BlockType.CHECKSUM_BEGIN), CHECKSUM_END(BlockType.CHECKSUM_END), TOC(BlockType.TOC),
	VERSION(BlockType.VERSION), VERSION_SOFTWARE(BlockType.VERSION_SOFTWARE), META_DATA(BlockType.META_DATA),
	/** The header chunk that an empty file holds in place of its index. */
	HEADER(9),
	NUM_POINTS_GLOBAL(BlockType.NUM_POINTS_GLOBAL), FILE_IND_COUNT(BlockType.FILE_IND_COUNT),
	NUM_NODES_GLOBAL(BlockType.NUM_NODES_GLOBAL), POINTER(BlockType.POINTER), NAME(BlockType.NAME),
	SOURCE_TYPE(BlockType.SOURCE_TYPE), DATE_CREATED(BlockType.DATE_CREATED), ELAPSED_CREATED(BlockType.ELAPSED_CREATED),
	DATE_SURVEY(BlockType.DATE_SURVEY), DATE_MODIFIED(BlockType.DATE_MODIFIED), GRID_SIZE(BlockType.GRID_SIZE),
	MAX_GRANULARITY(BlockType.MAX_GRANULARITY), COORD_PRECISION(BlockType.COORD_PRECISION),
	BB_32F_XYZ(BlockType.BB_32F_XYZ), RANGED_META(BlockType.RANGED_META), TRANSFORMATION(BlockType.TRANSFORMATION),
	MAX_STATIONS(BlockType.MAX_STATIONS), MAX_DISTANCE(BlockType.MAX_DISTANCE),
	ALLNODE_HEAVY_DATA(BlockType.ALLNODE_HEAVY_DATA), SMALLNODE_DATA(BlockType.SMALLNODE_DATA),
	ALLNODE_INDEX(BlockType.ALLNODE_INDEX), SMALLNODE_INDEX(BlockType.SMALLNODE_INDEX),
	ALLNODE_INDEX_CHECKSUM(BlockType.ALLNODE_INDEX_CHECKSUM), LOCATOR(BlockType.LOCATOR),
	NAME_PREFIX(BlockType.NAME_PREFIX), VIEW(BlockType.VIEW), VIEW_CUBEMAP(BlockType.VIEW_CUBEMAP),
	RAW_FILE(BlockType.RAW_FILE), RAW_IMAGE(BlockType.RAW_IMAGE), LOC_TYPE(BlockType.LOC_TYPE),
	LOC_SOURCE(BlockType.LOC_SOURCE), PRODUCER_NAME(BlockType.PRODUCER_NAME), END(BlockType.END);

	private final short code;

	Kind(BlockType type) {
		this(type.getID());
	}

	Kind(int code) {
		this.code = (short) code;
	}

	public short getCode() {
		return code;
	}

	/** The kind of the given code, or UNDEFINED if none has it. */
	@NotNull
	public static Kind fromCode(short code) {
		for (Kind kind : values())
			if (kind.code == code)
				return kind;
		return UNDEFINED;
	}

	/** Reads a chunk length (Int32); a negative length throws. */
	public static int readLength(DataInputStream in) throws IOException {
		return BlockType.readSize32(in);
	}

	/** Writes a chunk length as an Int32; returns the bytes written. */
	public static int writeLength(DataOutputStream out, long length) throws IOException {
		return BlockType.writeSize32(out, length);
	}

	/** Reads an integer of the given size in bytes. */
	public static long readValue(DataInputStream in, int size) throws IOException {
		return BlockType.readIntType(in, size);
	}

	public static int writeValue(DataOutputStream out, long value, int size) throws IOException {
		return BlockType.writeIntType(out, value, size);
	}

	public static int writeValue(DataOutputStream out, double value, int size) throws IOException {
		return BlockType.writeFloatType(out, value, size);
	}

	public static String readString(DataInputStream in) throws IOException {
		return BlockType.readStringType(in);
	}

	/** Writes a UTF-16 string. */
	@Deprecated
	public static int writeString(DataOutputStream out, String value) throws IOException {
		return BlockType.writeStringType16(out, value);
	}

	public static int writeString(DataOutputStream out, String value, boolean size8bit) throws IOException {
		return BlockType.writeStringType(out, value, size8bit);
	}
}
