package unnamed;

public class PlanEditor {}
