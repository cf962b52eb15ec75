package unnamed;

public class ResetListener {}
