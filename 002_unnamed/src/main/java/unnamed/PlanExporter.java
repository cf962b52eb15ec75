package unnamed;

public class PlanExporter {}
