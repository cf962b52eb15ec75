package unnamed;

public interface TimelineMarker {
}
