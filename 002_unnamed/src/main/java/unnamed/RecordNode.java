package unnamed;

/** A row of a diagram tree standing for one version of a clip. */
public class RecordNode implements Exportable {

	private final ClipVersion record;

	public RecordNode(ClipVersion record) {
		this.record = record;
	}

	public ClipVersion getRecord() {
		return record;
	}

	@Override
	public String toString() {
		return String.valueOf(record);
	}
}
