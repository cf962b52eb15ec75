package unnamed;

public class PointHandle {}
