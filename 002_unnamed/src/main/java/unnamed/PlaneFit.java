package unnamed;

public class PlaneFit {}
