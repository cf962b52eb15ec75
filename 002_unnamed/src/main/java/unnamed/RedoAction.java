package unnamed;

public class RedoAction {}
