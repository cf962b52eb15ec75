package unnamed;

public class FileSection {
}
