package unnamed;

public class ChoiceGroup {}
