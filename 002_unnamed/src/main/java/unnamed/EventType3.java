package unnamed;

public enum EventType3 {

	;
}
