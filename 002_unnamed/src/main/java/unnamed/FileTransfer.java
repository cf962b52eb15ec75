package unnamed;

public class FileTransfer {
}
