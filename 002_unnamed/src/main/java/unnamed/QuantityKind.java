package unnamed;

public enum QuantityKind {
	ANGLE, LENGTH, SURFACE, VOLUME;
}
