package unnamed;

public class PanelListener {}
