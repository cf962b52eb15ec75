package unnamed;

public class FolderNode {
}
