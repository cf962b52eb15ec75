package unnamed;

public class Archive {}
