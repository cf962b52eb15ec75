package unnamed;

public class ResultsPanel {}
