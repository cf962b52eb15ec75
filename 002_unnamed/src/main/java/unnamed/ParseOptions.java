package unnamed;

public enum ParseOptions {
	XYZ;
}
