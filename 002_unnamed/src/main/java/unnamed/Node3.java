package unnamed;

public class Node3 {}
