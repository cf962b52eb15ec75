package unnamed;

public enum PresetSet {
	MEDIUM, POWERFUL, SMALL;
}
