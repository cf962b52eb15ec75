package unnamed;

public class ProfileKey {}
