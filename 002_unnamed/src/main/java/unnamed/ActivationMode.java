package unnamed;

public enum ActivationMode {
    HOSTED, ON_PREMISE;
}
