package unnamed;

public class OptionRow {}
