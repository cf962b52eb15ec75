package unnamed;

public class MessageLevel {}
