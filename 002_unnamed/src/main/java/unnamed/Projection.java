package unnamed;

public enum Projection {
	ORTHOGRAPHIC;
}
