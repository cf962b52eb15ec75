package unnamed;

public class EmbeddedPanel {
}
