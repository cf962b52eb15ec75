package unnamed;

public enum HandleMode {

	;
}
