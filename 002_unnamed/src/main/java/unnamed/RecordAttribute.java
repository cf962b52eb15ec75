package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import tuples.Matrices.Mat4d;
import util.indexation.AttributePoint;
import util.indexation.AttributeStyle;
import util.indexation.RvAttribute;
import util.indexation.RvRangedPointRecordAttribute;

/**
 * One attribute of a point record format: its kind, byte size, style, depth range and name; a flag
 * attribute carries its flag value. Read and written as {@link RvRangedPointRecordAttribute}.
 */
public class RecordAttribute {

	private final RvRangedPointRecordAttribute attribute;
	private final IntRange constraint;

	public RecordAttribute(DataInputStream in) throws IOException {
		attribute = new RvRangedPointRecordAttribute(in);
		constraint = new IntRange(attribute.getRange().min(), attribute.getRange().max());
	}

	public RecordAttribute(RecordType type, int size, AttributeStyle style, IntRange range, String name) {
		attribute = new RvRangedPointRecordAttribute(AttributePoint.valueOf(type.name()), size, style,
				new util.gen.IntRange(range.getMin(), range.getMax()), name);
		constraint = new IntRange(range);
	}

	/** A flag attribute of the given flag value. */
	public RecordAttribute(byte flag, int size, AttributeStyle style, IntRange range, String name, Map<Integer, String> labels) {
		attribute = new RvRangedPointRecordAttribute(flag, size, style,
				new util.gen.IntRange(range.getMin(), range.getMax()), name, labels);
		constraint = new IntRange(range);
	}

	/** The kind of the attribute, null for a kind records don't use. */
	public RecordType getType() {
		for (RecordType t : RecordType.values()) {
			if (t.name().equals(attribute.getType().name())) return t;
		}
		return null;
	}

	/** The flag value of a flag attribute, -1 otherwise. */
	public int getValue() {
		return attribute.getFlagID();
	}

	/** Bytes per point. */
	public int getSize() {
		return attribute.getByteSize();
	}

	/** The depth levels the attribute applies to. */
	public IntRange getConstraint() {
		return constraint;
	}

	public String getName() {
		return attribute.getName();
	}

	public AttributeStyle getStyle() {
		return attribute.getStyle();
	}

	/** Writes the attribute; returns the bytes written. */
	public int write(DataOutputStream out) throws IOException {
		return attribute.write(out);
	}

	public static Mat4d readMatrix(DataInputStream in) throws IOException {
		return RvAttribute.readMatrix(in);
	}

	public static int writeMatrix(DataOutputStream out, Mat4d matrix) throws IOException {
		return RvAttribute.writeMatrix(out, matrix);
	}

	@Override
	public String toString() {
		return attribute.toString();
	}

	/** The attribute as 001 reads and writes it. */
	public RvRangedPointRecordAttribute getAttribute() {
		return attribute;
	}
}
