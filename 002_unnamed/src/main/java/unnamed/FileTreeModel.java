package unnamed;

public class FileTreeModel {
}
