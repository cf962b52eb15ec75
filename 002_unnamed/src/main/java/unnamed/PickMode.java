package unnamed;

public enum PickMode {
	PICK_PRECISE;
}
