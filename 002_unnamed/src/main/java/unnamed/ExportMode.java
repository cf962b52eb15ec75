package unnamed;

public enum ExportMode {

	;
}
