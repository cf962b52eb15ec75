package unnamed;

public enum DetailLevel {

	;
}
