package unnamed;

public class ProbeItem {}
