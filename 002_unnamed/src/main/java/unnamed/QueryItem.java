package unnamed;

public class QueryItem {}
