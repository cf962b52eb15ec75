package unnamed;

public class ProbeQuery {}
