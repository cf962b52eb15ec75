package unnamed;

public class MainWindowLauncher {}
