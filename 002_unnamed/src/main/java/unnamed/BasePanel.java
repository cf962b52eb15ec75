package unnamed;

public class BasePanel {}
