package unnamed;

public enum Preferences {
	DEBUG, TEXTURES;
}
