package unnamed;

public class ClipRef {}
