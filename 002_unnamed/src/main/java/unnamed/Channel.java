package unnamed;

public class Channel {}
