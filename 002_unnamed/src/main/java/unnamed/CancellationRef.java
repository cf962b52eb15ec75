package unnamed;

public class CancellationRef {}
