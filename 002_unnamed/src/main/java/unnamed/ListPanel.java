package unnamed;

public class ListPanel {}
