package unnamed;

public class ProgressStop {}
