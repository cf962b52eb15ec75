package unnamed;

/** How a render pass of the point renderer ended, or the step it stands at. */
public enum RenderStatus {
	UNPREPARED, CREATE_BUFFERS, DL_BUFFERS, PROJECTION, MASK, SUCCESS, SKIPPED, ABORT, COMPILE_FAILED,
	OCL_KERNEL_ERROR, EXCEPTION
}
