package unnamed;

/**
 * Where a change of a tool setting came from, so that it updates every other place and not the
 * one that started it: a load (GUIUpdate), a slider (SpinnerUpdate) or a preset choice
 * (ComboUpdate).
 */
public enum UpdateSource {
	GUIUpdate,
	SpinnerUpdate,
	ComboUpdate
}
