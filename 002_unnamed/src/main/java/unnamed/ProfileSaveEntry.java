package unnamed;

/** The entry of the profile list that saves the current settings as a new profile; it is kept in no file. */
public class ProfileSaveEntry extends Profile {

	public ProfileSaveEntry() {
		super(null);
	}
}
