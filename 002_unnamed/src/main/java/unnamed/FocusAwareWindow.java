package unnamed;

public interface FocusAwareWindow {
}
