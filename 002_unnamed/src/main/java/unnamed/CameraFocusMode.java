package unnamed;

/**
 * How the camera moves when it is focused on an item.
 */
public enum CameraFocusMode {
	LOOKAT, NOP;
}
