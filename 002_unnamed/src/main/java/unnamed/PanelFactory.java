package unnamed;

public class PanelFactory {}
