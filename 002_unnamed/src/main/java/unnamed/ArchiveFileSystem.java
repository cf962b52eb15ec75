package unnamed;

public class ArchiveFileSystem {}
