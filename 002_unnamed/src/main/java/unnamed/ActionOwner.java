package unnamed;

public class ActionOwner {}
