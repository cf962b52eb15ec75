package unnamed;

public enum PropertyKind {
	AREA, RADIUS;
}
