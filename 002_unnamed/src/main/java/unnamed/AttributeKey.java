package unnamed;

public class AttributeKey {}
