package unnamed;

public class ProgressUpdate {}
