package unnamed;

public class BaseCompliance {}
