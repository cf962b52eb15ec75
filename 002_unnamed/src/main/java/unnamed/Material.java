package unnamed;

public class Material {}
