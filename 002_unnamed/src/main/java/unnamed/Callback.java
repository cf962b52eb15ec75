package unnamed;

public class Callback {}
