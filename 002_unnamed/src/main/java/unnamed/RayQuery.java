package unnamed;

public class RayQuery {}
