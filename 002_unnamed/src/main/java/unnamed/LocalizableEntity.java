package unnamed;

/** An entity that can be switched between localized and not; see {@link ToggleAction3}. */
public interface LocalizableEntity {
	/** Switches the entity to the other state. */
	void toggle();
}
