package unnamed;

public class PlaneSurface {}
