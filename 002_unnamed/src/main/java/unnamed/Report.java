package unnamed;

public class Report {}
