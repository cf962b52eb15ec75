package unnamed;

public class ReadContext {}
