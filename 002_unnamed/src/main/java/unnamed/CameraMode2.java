package unnamed;

/**
 * How the camera moves when it is focused on an item.
 */
public enum CameraMode2 {
	LOOKAT, NOP;
}
