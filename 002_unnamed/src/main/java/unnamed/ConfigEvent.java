package unnamed;

public class ConfigEvent {}
