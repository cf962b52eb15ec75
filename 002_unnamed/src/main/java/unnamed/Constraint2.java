package unnamed;

public enum Constraint2 {
    SPACING_U, SPACING_V;
}
