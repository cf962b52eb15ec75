package unnamed;

public interface Element {
}
