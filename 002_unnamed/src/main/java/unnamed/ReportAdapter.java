package unnamed;

public class ReportAdapter {}
