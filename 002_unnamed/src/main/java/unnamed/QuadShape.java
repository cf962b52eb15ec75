package unnamed;

public class QuadShape {}
