package unnamed;

public class MenuNode {}
