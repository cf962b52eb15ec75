package unnamed;

public enum FileTypeRegistry {

	;
}
