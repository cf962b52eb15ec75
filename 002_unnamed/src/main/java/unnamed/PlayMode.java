/*
 * Five playback modes, declared as plain constants without fields.
 */
package unnamed;

public enum PlayMode {
	BACKWARD, FORWARD, PAUSE, PLAY, STOP;
}
