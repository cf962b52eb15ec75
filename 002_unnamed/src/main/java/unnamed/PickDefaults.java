package unnamed;

public enum PickDefaults {
	MAX_RANGE;
}
