package unnamed;

public class FileList {
}
