package unnamed;

public class FileItem {
}
