package unnamed;

public enum Alignment {
    CENTER;
}
