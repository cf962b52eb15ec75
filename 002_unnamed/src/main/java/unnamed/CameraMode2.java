package unnamed;

public enum CameraMode2 {
    LOOKAT, NOP;
}
