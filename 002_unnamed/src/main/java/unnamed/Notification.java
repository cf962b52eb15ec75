package unnamed;

public class Notification {}
