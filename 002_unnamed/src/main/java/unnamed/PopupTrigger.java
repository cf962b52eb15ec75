package unnamed;

public class PopupTrigger {}
