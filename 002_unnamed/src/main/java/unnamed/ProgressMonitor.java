package unnamed;

public class ProgressMonitor {}
