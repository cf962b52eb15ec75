package unnamed;

public class ComboBinding {}
