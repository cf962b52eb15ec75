package unnamed;

public class ReferenceController {}
