package unnamed;

public class ButtonAction {}
