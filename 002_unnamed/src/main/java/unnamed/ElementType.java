package unnamed;

public enum ElementType {

	;
}
