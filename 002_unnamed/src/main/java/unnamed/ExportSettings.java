package unnamed;

public class ExportSettings {
}
