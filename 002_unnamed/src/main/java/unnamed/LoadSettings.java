package unnamed;

public interface LoadSettings {
}
