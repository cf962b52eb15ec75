package unnamed;

/** How far a change is told: to the whole application. */
public enum ChangeScope {
	globally
}
