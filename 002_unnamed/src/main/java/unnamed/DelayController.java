package unnamed;

/**
 * Receives the settings chosen in a {@link DurationFrame}: speed, time unit and mode.
 */
public interface DelayController {

	void setSpeed(int value);

	void setTimeUnit(DurationUnit unit);

	void selectFirstMode();

	void selectSecondMode();

	void selectThirdMode();

	void selectFourthMode();

	void selectFifthMode();

	/** Goes back to the start; a controller that keeps no start position just stops. */
	default void selectSixthMode() {
		selectThirdMode();
	}
}
