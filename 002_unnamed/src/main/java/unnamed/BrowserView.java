package unnamed;

public class BrowserView {}
