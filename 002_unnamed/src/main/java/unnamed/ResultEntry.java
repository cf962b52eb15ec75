package unnamed;

public class ResultEntry {}
