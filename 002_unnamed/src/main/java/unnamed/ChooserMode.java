package unnamed;

public enum ChooserMode {
    OPEN_ONE, OPEN_MULTIPLE, SAVE_ONE;
}
