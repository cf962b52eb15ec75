package unnamed;

public class ModelNode {}
