package unnamed;

public class BaseToolBar {}
