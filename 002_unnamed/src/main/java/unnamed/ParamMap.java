package unnamed;

public class ParamMap {}
