package unnamed;

public interface LoadFilter {
}
