package unnamed;

public class LockedItem {}
