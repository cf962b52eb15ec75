package unnamed;

public class ClipAction {}
