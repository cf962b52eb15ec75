package unnamed;

public class ChangeObserver {}
