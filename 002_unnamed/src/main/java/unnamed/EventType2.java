package unnamed;

public enum EventType2 {

	;
}
