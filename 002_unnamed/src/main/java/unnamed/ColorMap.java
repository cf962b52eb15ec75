package unnamed;

public class ColorMap {}
