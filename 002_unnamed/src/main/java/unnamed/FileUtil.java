package unnamed;

public class FileUtil {
}
