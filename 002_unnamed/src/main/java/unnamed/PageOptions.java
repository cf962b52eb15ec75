package unnamed;

public class PageOptions {}
