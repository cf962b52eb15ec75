package unnamed;

public class BaseToolPanel {}
