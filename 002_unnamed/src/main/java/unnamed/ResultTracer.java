package unnamed;

public class ResultTracer {}
