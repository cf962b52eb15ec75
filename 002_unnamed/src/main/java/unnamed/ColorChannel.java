package unnamed;

public enum ColorChannel {
    BLUE;
}
