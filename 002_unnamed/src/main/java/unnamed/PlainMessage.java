package unnamed;

/** A message whose text is shown as given, without a translation lookup. */
public class PlainMessage extends LocalizedMessage {
	public PlainMessage(String text) {
		m_sKey = text;
	}

	@Override
	public String toString() {
		return m_sKey == null ? "" : m_sKey;
	}

	@Override
	public boolean hasString() {
		return true;
	}
}
