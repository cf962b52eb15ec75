package unnamed;

public class DiagramEvent {
}
