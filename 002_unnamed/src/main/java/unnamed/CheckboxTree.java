package unnamed;

public class CheckboxTree {}
