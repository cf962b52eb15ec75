package unnamed;

public enum PathNames {
	MANIFEST;
}
