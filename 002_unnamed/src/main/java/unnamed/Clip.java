package unnamed;

public class Clip {}
