package unnamed;

public class PlaneFitResult {}
