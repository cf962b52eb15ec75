package unnamed;

public class DiagramContext {
}
