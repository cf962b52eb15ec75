package unnamed;

public class FileChooserDialog {
}
