package unnamed;

public enum EditMode {

	;
}
