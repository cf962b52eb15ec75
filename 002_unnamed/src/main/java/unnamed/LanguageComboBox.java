package unnamed;

public class LanguageComboBox {}
