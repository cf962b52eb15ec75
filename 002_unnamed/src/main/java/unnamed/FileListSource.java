package unnamed;

public interface FileListSource {
}
