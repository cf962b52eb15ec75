package unnamed;

public class BoxShape {}
