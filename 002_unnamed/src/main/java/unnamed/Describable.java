package unnamed;

public interface Describable {
}
