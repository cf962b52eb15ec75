package unnamed;

public class LoadBehaviour {}
