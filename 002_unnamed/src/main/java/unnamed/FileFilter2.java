package unnamed;

public class FileFilter2 {
}
