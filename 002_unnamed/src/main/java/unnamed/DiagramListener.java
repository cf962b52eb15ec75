package unnamed;

public interface DiagramListener {
}
