package unnamed;

public class ProviderListBinding {}
