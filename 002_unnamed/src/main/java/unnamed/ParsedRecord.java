package unnamed;

public class ParsedRecord {}
