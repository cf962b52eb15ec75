package unnamed;

public interface FileRecordSource {
}
