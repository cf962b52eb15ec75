package unnamed;

public class FolderTableModel {
}
