package unnamed;

public class AppearanceGroup {}
