package unnamed;

public class FileGroupNode {
}
