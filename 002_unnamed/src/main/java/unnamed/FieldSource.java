package unnamed;

public interface FieldSource {
}
