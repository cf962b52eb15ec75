package unnamed;

public class Context {}
