package unnamed;

public class Batch {}
