package unnamed;

public enum Feature2 {

	;
}
