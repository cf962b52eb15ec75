package unnamed;

public class PrintAction {}
