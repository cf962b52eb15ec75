package unnamed;

public enum RecordLists {
	LEGACY;
}
