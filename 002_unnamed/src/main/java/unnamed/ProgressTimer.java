package unnamed;

public class ProgressTimer {}
