package unnamed;

public class PlaneFitter {}
