package unnamed;

public class ListOwner {}
