package unnamed;

public class ColorButton {}
