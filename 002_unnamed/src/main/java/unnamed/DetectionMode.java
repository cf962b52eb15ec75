package unnamed;

public enum DetectionMode {

	;
}
