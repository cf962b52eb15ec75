package unnamed;

public class ProgressAdapter {}
