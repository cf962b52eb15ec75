package unnamed;

public class PopupLauncher {}
