/*
 * States of a recording, listed alphabetically, so ordinals imply no sequence.
 */
package unnamed;

public enum RecordState {
	FINALIZING, PAUSED, READY, RECORDING, REINITIALIZING;
}
