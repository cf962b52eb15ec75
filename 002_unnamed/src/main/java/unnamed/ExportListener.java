package unnamed;

public interface ExportListener {
}
