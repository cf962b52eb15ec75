package unnamed;

public class ConfigPanel {}
