package unnamed;

public class AppContext {}
