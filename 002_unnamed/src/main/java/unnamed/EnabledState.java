package unnamed;

public enum EnabledState {

	;
}
