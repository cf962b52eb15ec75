package unnamed;

public class CsvExporter {
}
