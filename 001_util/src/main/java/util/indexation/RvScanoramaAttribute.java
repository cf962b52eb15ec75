/*
 * Describes a scan attribute: an AttributeScan kind, a storage style, a byte width and a name.
 * write emits the 2-byte type id, the 2-byte style id, the 4-byte width and then the name, and
 * read takes them back in that same order. Unlike the ranged point attribute, it carries no range,
 * flag id or label dictionary.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@Deprecated public class RvScanoramaAttribute extends RvAttribute {

	public static enum AttributeScan {
		UNDEFINED(0), SINGLE_IMAGE(100), MIMAP(101), QUADTREE(102);

		private short m_iID;

		AttributeScan(int iID) {
			m_iID = (short) iID;
		}

		public short getID() {
			return m_iID;
		}

		/**
		 * Linear search over the constants; an unknown id returns null rather than UNDEFINED.
		 */
		public static AttributeScan find(short iID) {
			for (AttributeScan val : AttributeScan.values())
				if (val.getID() == iID)
					return val;
			return null;
		}
	}

	protected AttributeScan m_type;

	public AttributeScan getType() {
		return m_type;
	}

	@Override public String toString() {
		return String.format("Attribute '%s': %d-byte %s %s", getName(), getByteSize(), getStyle(), getType());
	}

	public RvScanoramaAttribute(DataInputStream in) throws IOException {
		super(in);
	}

	public RvScanoramaAttribute(AttributeScan type, int iBytes, AttributeStyle style, String sName) {
		init(type, iBytes, style, sName);
	}

	public RvScanoramaAttribute(AttributeScan type, int iBytes, AttributeStyle style) {
		this(type, iBytes, style, null);
	}

	private void init(AttributeScan type, int iBytes, AttributeStyle style, String sName) {
		m_type = type;
		m_iByteSize = iBytes;
		m_style = style;
		m_sName = sName;
	}

	@Override public int write(DataOutputStream out) throws IOException {
		out.writeShort(m_type.getID());
		out.writeShort(m_style.getID());
		out.writeInt(m_iByteSize);

		int //
		bytesWritten = 8;
		bytesWritten += writeString(out, m_sName, true);

		return bytesWritten;
	}

	@Override protected void read(DataInputStream in) throws IOException {
		m_type = AttributeScan.find(in.readShort());
		m_style = AttributeStyle.find(in.readShort());
		m_iByteSize = in.readInt();

		m_sName = readString(in);
	}
}
