package unnamed;

public class Cancellation {}
