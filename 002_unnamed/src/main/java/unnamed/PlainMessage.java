package unnamed;

public class PlainMessage {}
