package unnamed;

public class DirectoryNode {
}
