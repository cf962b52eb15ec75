package unnamed;

public class PanelController {}
