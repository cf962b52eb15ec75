package unnamed;

public class ClickableComponent {}
