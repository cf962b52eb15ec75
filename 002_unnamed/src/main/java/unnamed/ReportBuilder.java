package unnamed;

public class ReportBuilder {}
