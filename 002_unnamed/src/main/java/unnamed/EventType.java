package unnamed;

public enum EventType {

	;
}
