package unnamed;

public class ResultTable {}
