package unnamed;

public class ComboItem {}
