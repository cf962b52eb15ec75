package unnamed;

public enum BuiltinTexture {
    TRANSP;
}
