package unnamed;

public class ReferenceProvider {}
