package unnamed;

public interface Marker3 {
}
