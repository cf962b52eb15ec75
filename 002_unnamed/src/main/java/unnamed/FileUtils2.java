package unnamed;

public class FileUtils2 {
}
