package unnamed;

public class MetaValue {}
