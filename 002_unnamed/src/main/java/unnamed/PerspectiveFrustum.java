package unnamed;

public class PerspectiveFrustum {}
