package unnamed;

public class Profile {}
