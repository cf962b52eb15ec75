package unnamed;

public class FileParams {
}
