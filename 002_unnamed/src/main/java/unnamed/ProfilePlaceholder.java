package unnamed;

/**
 * The first entry of the profile list: it stands for the settings as they are now (choosing it reloads
 * them into the form) and is kept in no file.
 */
public class ProfilePlaceholder extends Profile {

	public ProfilePlaceholder() {
		super(null);
	}

	/** Forgets the values the entry holds (when the program shuts down). */
	public void dispose() {
		getSettings().clear();
	}
}
