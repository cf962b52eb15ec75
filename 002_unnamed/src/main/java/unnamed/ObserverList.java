package unnamed;

public class ObserverList {}
