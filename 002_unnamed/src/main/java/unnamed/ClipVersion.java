package unnamed;

public class ClipVersion {}
