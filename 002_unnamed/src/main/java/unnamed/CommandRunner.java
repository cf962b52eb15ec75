package unnamed;

public class CommandRunner {}
