package unnamed;

public class AbstractToolPanel {}
