package unnamed;

public enum DialogOption {

	;
}
