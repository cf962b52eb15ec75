package unnamed;

public class Pack {}
