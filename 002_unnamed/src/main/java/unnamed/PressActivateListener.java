package unnamed;

public class PressActivateListener {}
