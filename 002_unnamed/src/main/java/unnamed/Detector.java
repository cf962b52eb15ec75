package unnamed;

public interface Detector {
}
