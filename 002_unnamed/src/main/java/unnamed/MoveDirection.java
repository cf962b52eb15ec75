package unnamed;

import view.gen.CameraManipulator.MoveActionType;

/** A camera move of a view panel's navigation buttons: the moves of {@link MoveActionType} under this part's name. */
public enum MoveDirection {
	MOVE_RIGHT, MOVE_LEFT, MOVE_UP, MOVE_DOWN, MOVE_FORWARD, MOVE_BACKWARD;

	/** Moves the panel's camera one step in this direction. */
	public void apply(BaseViewPanel panel) {
		MoveActionType.valueOf(name()).apply(panel);
	}
}
