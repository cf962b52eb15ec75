package unnamed;

public enum DisplayState {

	;
}
