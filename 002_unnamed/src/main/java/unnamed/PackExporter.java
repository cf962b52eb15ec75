package unnamed;

public class PackExporter {}
