package unnamed;

public enum RenderStyle2 {
	ORIG;
}
