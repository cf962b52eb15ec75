package unnamed;

public class ListValue {}
