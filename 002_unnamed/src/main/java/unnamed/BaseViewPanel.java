package unnamed;

public class BaseViewPanel {}
