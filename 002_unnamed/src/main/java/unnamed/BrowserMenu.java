package unnamed;

public class BrowserMenu {}
